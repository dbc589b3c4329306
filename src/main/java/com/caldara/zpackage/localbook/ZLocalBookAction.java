/*
 * Queues book strings on the client and forwards them in batches through a MYStation built around
 * a ZLocalBook_V1 package. zAddBook appends to the ZLocalBookClick list and pokes the station's
 * handler. The handler snapshots all queued books, loads them into the package and calls
 * zSendPackage. While a batch is in flight, marked by a non-null msgwaitsend, it re-checks every
 * second. A zOK callback removes the sent strings from the list, and any other result triggers
 * another send; after zClose, queued books stay in the list.
 */
package com.caldara.zpackage.localbook;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

import java.io.Serializable;
import java.util.ArrayList;

public class ZLocalBookAction{

	private final ZLocalBookClick mZLocalBookClick;	
	class MYStation extends zCommStation{
		private volatile String[] msgwaitsend = null; 
		private boolean mIsExit = false;
		public MYStation(Context context) {
			super(context, new ZLocalBook_V1());
			mSendHandler.sendEmptyMessage(0);
		}
		
		@Override
		public void zRelease() {
			mIsExit = true;
			super.zRelease();
		};
		final Handler mSendHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				if(mIsExit) removeMessages(0);
				else{
					// A batch is still waiting for its callback, so this polls again one second
					// later instead of sending an overlapping batch.
					if(msgwaitsend!=null) sendEmptyMessageDelayed(0, 1000);
					else{
						msgwaitsend = mZLocalBookClick.zGetBooks();
						if(msgwaitsend!=null&&msgwaitsend.length>0){
							mPack.zClientSetBook(msgwaitsend);
							zSendPackage();
						}else msgwaitsend = null;
					}
				}
			};
		};

		private final ZLocalBook_V1 mPack = (ZLocalBook_V1)mPackage; 

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zCallBack(PackageID, ErrId);
			// Once msgwaitsend is cleared here, the next handler pass takes a fresh snapshot
			// rather than continuing to wait.
			msgwaitsend = null;
		}
		
		protected void zCallBack(int PackageID, int ErrId){
			if(ErrId!=zPackageDef.zOK){
				if(!mIsExit) mSendHandler.sendEmptyMessage(0); //send error ,send again
				return;
			}
			mZLocalBookClick.zRemoveBooks(msgwaitsend);
			if(msgwaitsend!=null){
				for(String v:msgwaitsend){
					ZLog.info("local book:"+v);
				}
			}
			msgwaitsend = null;
		}
	}
	
	public ZLocalBookAction(Context context) {
		// Starts from the list zLoad returns if it returns one, otherwise from an empty list.
		ZLocalBookClick lbc =(ZLocalBookClick)zObject2.zLoad(ZLocalBookClick.class,null);
		if(lbc==null) lbc = new ZLocalBookClick();
		mZLocalBookClick = lbc;
		mMYStation = new MYStation(context);
	}
	
	private MYStation mMYStation = null;

	public void zClose(){
		if(mMYStation != null){
			mMYStation.zRelease();
			mMYStation = null;
		}
	}
	
	public static class ZLocalBookClick implements Serializable{
		private final ArrayList<String> mBooks = new ArrayList<String>();
		
		//add book
		public void zAddBook(String str){
			if(str == null) return;
			synchronized (mBooks) {
				mBooks.add(str);
				zObject2.zSave(this, null);
			}
		}
		
		public void zRemoveBooks(String[] v){
			if(v==null||v.length<=0) return;
			synchronized (mBooks) {
				for(String str:v){
					// remove drops only the first equal entry. With list [a, a], the snapshot is
					// [a, a], so both are removed; an a added after the snapshot survives.
					mBooks.remove(str);
				}
				zObject2.zSave(this, null);
			}
		}
		
		public String[] zGetBooks(){
			synchronized (mBooks) {
				return mBooks.toArray(new String[mBooks.size()]);
			}
		}
		
		public int zSize(){
			synchronized (mBooks) {
				return mBooks.size();
			}
		}
		
		private static final long serialVersionUID = 7183468591603396842L;
	}
	
	public void zAddBook(String v){
		mZLocalBookClick.zAddBook(v);
		if(mMYStation != null) mMYStation.mSendHandler.sendEmptyMessage(0);
	}
}
