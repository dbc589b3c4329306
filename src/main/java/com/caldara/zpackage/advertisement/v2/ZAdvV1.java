/*
 * Connects ZAdvManager storage and downloads, ZAdvComm exchange callbacks (ZAdCEvent) and ZAdPlay
 * playback callbacks (ZADPlayEvent) into one ZAdv. A persisted ZAdvPlayed list records each play,
 * is saved under ZPACKNAME on every change, and loses records once ZAdvComm hands them back
 * through zOnAdcAdvBack. The registered ZAdvEvent is guarded by this object's lock and is read
 * under it before use.
 */
package com.caldara.zpackage.advertisement.v2;

import android.content.Context;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.advertisement.v2.ZAdPlay.ZADPlayEvent;
import com.caldara.zpackage.advertisement.v2.ZAdvComm.ZAdCEvent;
import com.caldara.zpackage.advertisement.v2.ZAdv_V1.ZADDOWN;
import com.caldara.zpackage.advertisement.v2.ZAdv_V1.ZADVBack;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @see ZAdvComm
 * @see ZAdvManager
 * 
 */
public class ZAdvV1 implements ZAdv,ZAdCEvent,ZADPlayEvent {
	public static final String ZPACKNAME = "zadv1";
	
	static class ZAdvPlayed implements Serializable{
		private static final long serialVersionUID = -1651157878034239474L;
		private final ArrayList<ZADVBack> mItems = new ArrayList<ZADVBack>();
		/**
		 * Transient, so after zObject2.zLoad restores the list it reads 0 until the next zAdd; the
		 * initializer does not run during deserialization.
		 */
		private transient long mLastTimeAdd =System.currentTimeMillis(); 
		public ZAdvPlayed() {}
		public synchronized long zGetLastTimeAdd(){ return mLastTimeAdd;}
		public synchronized void zAdd(ZADVBack adb){
			if(adb==null ) return;
			mItems.add(adb);
			mLastTimeAdd = System.currentTimeMillis();
			zObject2.zSave(this, ZPACKNAME);
		}
		public synchronized ZADVBack[] zGet(){
			return mItems.toArray(new ZADVBack[mItems.size()]);
		}
		public synchronized void zDel(ZADVBack[] adbs){
			if(adbs==null || adbs.length<=0)return;
			// Each given record removes at most one matching entry; the list is saved even when
			// nothing matched.
			for(ZADVBack adb:adbs) mItems.remove(adb);
			zObject2.zSave(this, ZPACKNAME);
		}
	}
	
	private final ZAdvManager mZAdvManager;
	private final ZAdvComm mZAdvComm;
	private final ZAdPlay mZAdPlay;
	private final ZAdvPlayed mZAdvPlayed;
	private ZAdvEvent mZAdvEvent =null;

	public ZAdvV1(Context context) {
		ZAdvPlayed am = (ZAdvPlayed)zObject2.zLoad(ZAdvPlayed.class, ZPACKNAME);
		if(am==null) am = new ZAdvPlayed();
		mZAdvPlayed = am;
		mZAdvManager = new ZAdvManager();
		mZAdPlay = new ZAdPlay(context,this);
		mZAdvComm = new ZAdvComm(context, this);
	}
	@Override
	public void zClose(){
		// The listener is cleared first so playback callbacks arriving during shutdown find none
		// and do not play.
		synchronized (this) {
			mZAdvEvent =null;
		}
		mZAdvComm.zClose();
		mZAdPlay.zClose();
		mZAdvManager.zClose();
	}

	@Override
	public void zStart(){
		mZAdvComm.zStart();
	}

	@Override
	public ZAdvT zGetTitleAndPlaying(String remak) {
		// A title advertisement is recorded as played and reported at once; when none exists
		// nothing is recorded and null is returned.
		ZAdvT adv = mZAdvManager.mZAdvM.zGetAdTitle();
		if(adv !=null){
			ZADVBack adb = new ZADVBack(System.currentTimeMillis(), adv.mIdd,remak);
			mZAdvPlayed.zAdd(adb);
			mZAdvComm.zCommImmediately();
		}
		return adv;
	}
	@Override
	public ZAdvT zGetTitle() {
		return mZAdvManager.mZAdvM.zGetAdTitle();
	}

	@Override
	public synchronized void zRegister(ZAdvEvent event) {
		mZAdvEvent =event;
	}

	@Override
	public synchronized void zUnRegister(ZAdvEvent event) {
		if(mZAdvEvent==event) mZAdvEvent = null;
	}
	@Override
	public ZADVBack[] zAdcAdsPlayed() {
		return mZAdvPlayed.zGet();
	}
	@Override
	public long zAdcLastTimeAdPlay() {
		synchronized (this) {
			// Reports -1 while no listener is registered, otherwise the time of the last recorded
			// play.
			if(mZAdvEvent==null) return -1;
		}
		return mZAdvPlayed.zGetLastTimeAdd();
	}
	@Override
	public int[] zAdcMyIdds() {
		return mZAdvManager.mZAdvM.zGetMyIdds();
	}
	@Override
	public int zAdcddDowning() {
		return mZAdvManager.zGetIddDowning();
	}
	@Override
	public void zOnAdcAdvBack(ZADVBack[] adbs) {
		mZAdvPlayed.zDel(adbs);
	}
	@Override
	public void zOnAdcDefaultTitle(int idd) {
		mZAdvManager.mZAdvM.zSetNewIddTitle(idd);
	}
	@Override
	public void zOnAdcDefautlMinUnNetAd(int min) {
		mZAdPlay.zSetMinDefaultUnconnetAD(min);
	}
	@Override
	public void zOnAdcDeleteAds(int[] idds) {
		mZAdvManager.mZAdvM.zDeleteIdds(idds);
	}
	@Override
	public void zOnAdcDownIdd(ZADDOWN iddinfo) {
		mZAdvManager.zStartDownIdd(iddinfo);
	}
	@Override
	public void zOnAdcPlayIdd(int idd) {
		mZAdPlay.zSetPlayIdd(idd);
	}
	@Override
	public int zAdpGetADUnconnect() {
		// The advertisement for the unconnected case is the title one, -1 when there is none.
		ZAdvT adv = mZAdvManager.mZAdvM.zGetAdTitle();
		return (adv !=null) ? adv.mIdd : -1;
	}
	
	@Override
	public long zAdpGetTimeLastAdPlay() {
		return zAdcLastTimeAdPlay();
	}
	@Override
	public long zAdpGetTimeLastConnect() {
		return mZAdvComm.zGetTimeLastConnected();
	}
	@Override
	public boolean zAdpPlay(int idd) {
		if(idd<0) return false;
		ZAdvEvent event;
		synchronized (this) {
			// The listener is copied under the lock but called outside it, so zOnAdvPlay can
			// register or unregister without blocking.
			event =mZAdvEvent;
		}
		ZAdvT adv = mZAdvManager.mZAdvM.zGetAd(idd);
		if(event ==null || adv ==null) return false;
		// A play is recorded and reported only when the listener accepts the advertisement.
		if(event.zOnAdvPlay(adv)){
			mZAdvPlayed.zAdd(new ZADVBack(System.currentTimeMillis(),idd,event.zGetRemark()));
			mZAdvComm.zCommImmediately();
			return true;
		}else{
			return false;
		}
	}
}
