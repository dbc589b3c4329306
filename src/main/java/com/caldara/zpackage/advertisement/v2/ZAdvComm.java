/*
 * Exchanges advertisement data with a server on a one-second polling tick, using a ZAdv_V1 package
 * sent through the inherited zCommStation methods. zStart creates a MYStation whose handler checks
 * on each tick whether enough time has passed since the last good reply. If so, it packs client
 * state gathered from the ZAdCEvent callbacks and sends it. A successful callback records the
 * reply time and hands each non-empty part of the response back to ZAdCEvent. zClose stops the
 * tick and releases the station, and zCommImmediately forces a send on the next tick.
 */
package com.caldara.zpackage.advertisement.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldara.terminal.ksoap2.zKSoap2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

/**
 * 广告通信
 * 
 */
public class ZAdvComm {

	final private Context mContext;
	/**构造函数
	 * @param context
	 * @param cEvent
	 */
	public ZAdvComm(Context context, ZAdCEvent cEvent){
		mContext = context;
		mZAdCEvent = cEvent;
	}
	
	/**非WIFI时的通信间隔(秒)
	 * 
	 */
	private static final int ZCOMMTIMES = 2 * 60;
	/**WIFI时的通信间隔(秒)
	 * 
	 */
	private static final int ZCOMMTIMES_WIFI = 20;
	
	/**广告完成事件
	 * 
	 */
	public interface ZAdCEvent{
	/**最后一次广告播放结束时间
	 * @return time
	 */
	public long zAdcLastTimeAdPlay();
	
	/**总体状态
	 * @return 名表数据
	 */
	public int[] zAdcMyIdds();
	
	/**正在下载
	 * @return dd
	 */
	public int zAdcddDowning();
	
	/**获取暂存广告播放情况
	 * @return ad
	 */
	public ZAdv_V1.ZADVBack[] zAdcAdsPlayed();
	
	/**下载dd数据事件 
	 * @param zadd
	 */
	public void zOnAdcDownIdd(ZAdv_V1.ZADDOWN zadd);
	
	/**广告回放反馈
	 * @param Advs
	 */
	public void zOnAdcAdvBack(ZAdv_V1.ZADVBack[] Advs);
	
	/**默认语
	 * @param title
	 */
	public void zOnAdcDefaultTitle(int title);
	
	/**默认非下载Ad长度
	 * @param unNetAdLen
	 */
	public void zOnAdcDefautlMinUnNetAd(int unNetAdLen);

	/**删除广告
	 * @param iddsToDel
	 */
	public void zOnAdcDeleteAds(int[] iddsToDel);
	
	/**播放dd
	 * @param ddwillplay
	 */
	public void zOnAdcPlayIdd(int ddwillplay);
	
	}
	
	private final ZAdCEvent mZAdCEvent;
	/**
	 * Returned as the last-contact time while no station is running.
	 */
	private final long ZTimeCreate = System.currentTimeMillis();

	private MYStation mMYStation = null;
	
	/**结束
	 * 
	 */
	public synchronized void zClose(){
		if(mMYStation != null){
			mMYStation.zClose();
			mMYStation = null;
		}
	}
	
	/**启动
	 * 
	 */
	public synchronized void zStart(){
		// myHandler binds to the Looper of the calling thread, so zStart must run on a thread that
		// has one.
		mMYStation = new MYStation(mContext);
	}
	
	/**最后一次通信时间
	 * @return time
	 */
	public synchronized long zGetTimeLastConnected(){
		if(mMYStation == null){
			return ZTimeCreate;
		}else{
			synchronized (mMYStation) {
				return mMYStation.mTimeLastReceive;
			}
		}
	}
	
	/**立即通信
	 * 
	 */
	public void zCommImmediately(){
		// The reference is read under this lock but used outside it, so the station's own lock is
		// never taken while this one is held.
		MYStation ss;
		synchronized (this) {
			ss = mMYStation;
		}
		
		if(ss != null){
			ss.zSetImSend();
		}
	}
	
	class MYStation extends zCommStation{
		long mTimeLastReceive = System.currentTimeMillis();
		boolean mIsExit = false;
		boolean mIsSending = false;
		/**
		 * Starts true so the first tick sends at once.
		 */
		boolean mSendImmediately = true;
		
		final myHandler mmyHandler = new myHandler();
		
		public MYStation(Context context) {
			super(context, new ZAdv_V1());
			mmyHandler.sendEmptyMessage(0);
		}
		
		/**
		 * Cast once so the response getters of ZAdv_V1 can be called.
		 */
		public final ZAdv_V1 mPack = (ZAdv_V1)mPackage;
		
		public synchronized void zClose(){
			mIsExit = true;
			zRelease();
		}

		public synchronized void zSetImSend(){
			mSendImmediately = true;
			mmyHandler.sendEmptyMessage(0);
		}
		
		
		class myHandler extends Handler{
			@Override
			public void handleMessage(Message msg) {
				boolean issend = false;
				//服务器保持发送周期判断
				boolean iswifi = zKSoap2.zIsWifiConnected(ZAdvComm.this.mContext);
				// Clearing pending ticks first keeps an immediate request and the regular tick
				// from piling up.
				removeMessages(0);
				synchronized (MYStation.this) {
					if(mIsExit){
						return;
					}
					// The next tick is queued before the busy check, so polling continues while a
					// send is in flight; only mIsExit stops it.
					sendEmptyMessageDelayed(0, 1000);//1秒
					if(mIsSending){
						return;//发送中
					}
					long time = ZCOMMTIMES;
					if(iswifi){
						time = ZCOMMTIMES_WIFI;
					}
					if(mSendImmediately){
						mSendImmediately = false;
						time = 0;
					}
					// Example: on Wi-Fi with the last reply 25 seconds ago, 25 >= 20, so it sends;
					// off Wi-Fi after 60 seconds, 60 < 120, so it waits.
					int times = (int)((System.currentTimeMillis() - mTimeLastReceive) / 1000);
					if(times >= time){
						mIsSending = true;
						issend = true;
					}
					if(!issend){
						return;
					}
				}
				
				// Packing and sending run outside the lock; mIsSending keeps other ticks out until
				// zProcCallBack clears it.
				zPack();
				zSendPackage();
			}
		}

		/**封包
		 * 
		 */
		void zPack(){
			mPack.zClientReset();
			mPack.zClientSetInput(zKSoap2.zIsWifiConnected(ZAdvComm.this.mContext),
					mZAdCEvent.zAdcLastTimeAdPlay(),
					mZAdCEvent.zAdcMyIdds(),
					mZAdCEvent.zAdcddDowning(),
					mZAdCEvent.zAdcAdsPlayed());
		}
		
		@Override
		public boolean OnSendMsg(int PackageID, String PackageName) {
			// Returns false when a send is already in flight; otherwise it claims the send and
			// packs the current state.
			synchronized (this) {
				if(mIsSending){
					return false;
				}else{
					mSendImmediately = false;
					mIsSending = true;
				}
			}
			zPack();
			return true;
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zProcCallBack(ErrId);
		}
		
		synchronized void zProcCallBack(int ErrId){
			// Every outcome clears mIsSending, but only a successful reply while the station is
			// still open updates mTimeLastReceive, so after a failure the interval is already past
			// and the next tick tries again.
			if((mIsExit) || (ErrId != zPackageDef.zOK)){
				mIsSending = false;
				return;
			}
			
			mTimeLastReceive = System.currentTimeMillis();
			zProcResponse();
			mIsSending = false;
		}
				
		void zProcResponse(){
			ZAdv_V1.ZADDOWN iddinfo = mPack.zClientGetADDown();
			//Dd的广告信息、回放反馈
			if(iddinfo != null){
				mZAdCEvent.zOnAdcDownIdd(iddinfo);
			}
			
			//删除广告
			int[] idds = mPack.zClientGetIddsDel();
			if((idds != null) && (idds.length > 0)){
				mZAdCEvent.zOnAdcDeleteAds(idds);
			}
			
			int idd = mPack.zClientGetTitle();
			// A title of 0 is passed on, while the ad length and the playing id must be positive
			// to be passed on.
			if(idd >= 0){
				mZAdCEvent.zOnAdcDefaultTitle(idd);
			}
			
			int min = mPack.zClientGetMinAdUnNet();
			if(min > 0){
				mZAdCEvent.zOnAdcDefautlMinUnNetAd(min);
			}
			
			ZAdv_V1.ZADVBack adbs[] = mPack.zClientGetAdsBack();
			if((adbs != null) && (adbs.length > 0)){
				mZAdCEvent.zOnAdcAdvBack(adbs);
			}
			
			idd = mPack.zClientGetIddPlaying();
			if(idd > 0){
				mZAdCEvent.zOnAdcPlayIdd(idd);
			}
		}
	}
}
