/*
 * Keeps a locally stored user record and refreshes it from a server exchange, saving each
 * successful reply. The constructor loads the stored record and then starts a sync. zSync marks
 * the cached record as updating and asks the station to send; the station sends only when no
 * request is pending. Start and end notices are posted through a Handler before reaching the
 * listener. zClose drops the listener and releases the station.
 */
package com.caldara.zpackage.user;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

public class ZMyUserInfo {
	
	private static final int EVENT_START = 1; 
	private static final int EVENT_END = 2; 
	
	private zUserCommStation mCommStation = null;
	/**
	 * zClose sets this to null, and every use checks it first; handleMessage checks again, so
	 * messages already queued after zClose are dropped.
	 */
	private volatile zMyUserInfoEvent mMyUserInfoEvent = null;
	/**
	 * May be null when nothing was stored. A successful reply replaces it with a new object
	 * instead of updating it in place.
	 */
	private ZUserInfo mZUserInfo = null;
	
	public ZMyUserInfo(Context context, zMyUserInfoEvent event) {
		mCommStation = new zUserCommStation(context);
		mMyUserInfoEvent = event;
		mZUserInfo = (ZUserInfo) zObject2.zLoad(ZUserInfo.class, null);
		zSync();
	}
	
	public interface zMyUserInfoEvent {
		public void zMyUserInfoEventOnSyncStart();
		public void zMyUserInfoEventOnSyncEnd();
	}
	
	
	public void zClose() {
		mMyUserInfoEvent = null;
		if (mCommStation != null) {
			mCommStation.zRelease();
			mCommStation = null;
		}
	}
	
	public void zSync() {
		if (mZUserInfo != null) {
			mZUserInfo.setUpdating(true);
		}
		if (mCommStation != null) {
			mCommStation.zSendPackage();
		}
	}
	
	public ZUserInfo zGetUserInfo() {
		return mZUserInfo; 
	}
	
	class zUserCommStation extends zCommStation {
		/**
		 * Set when a send starts and cleared only after OnCallBack, so zSync calls made while a
		 * request is pending return -1 without sending.
		 */
		volatile boolean IsUpate = false;
		public zUserCommStation(Context context) {
			super(context, new ZUserInfo_V2());
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			callback(PackageID, ErrId);
			// Cleared on error too, so a later zSync can send again.
			IsUpate = false;
		}
		
		private void callback(int PackageID, int ErrId) {
			// On failure the cached record keeps isUpdating true and nothing is saved; only the
			// end notice is posted.
			if (ErrId != zPackageDef.zOK) {
				Log.e("zUserCommStation", "ErrId=" + ErrId);
				if (mMyUserInfoEvent != null) {
					mHandler.sendEmptyMessage(EVENT_END);
				}
				return;
			}
			ZUserInfo_V2 pck = (ZUserInfo_V2) zGetPackage();
			synchronized (this) {
				mZUserInfo = new ZUserInfo(pck.zClientGetUserName(), pck.zClientGetLoginTime(), 
						                   pck.zClientGetIntegration(), pck.zClientGetMoneyJiao());
				mZUserInfo.setUpdating(false);
				zObject2.zSave(mZUserInfo, null);
			}
			
			if (mMyUserInfoEvent != null) {
				mHandler.sendEmptyMessage(EVENT_END);
			}
		}

		@Override
		public int zSendPackage() {
			// A null mCommStation means zClose has already run.
			if (false == IsUpate && mCommStation != null) {
				IsUpate = true;
				if (mMyUserInfoEvent != null) {
					mHandler.sendEmptyMessage(EVENT_START);
				}
				return super.zSendPackage();
			}
			return -1;
		}
		
		private final Handler mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if (mMyUserInfoEvent == null) {
					return;
				} else if (EVENT_START == msg.what) {
					mMyUserInfoEvent.zMyUserInfoEventOnSyncStart();
				} else if (EVENT_END == msg.what) {
					mMyUserInfoEvent.zMyUserInfoEventOnSyncEnd();
				}
			}
		};
	}
	
	/**
	 * Reads the stored copy without any network exchange and without creating a station.
	 */
	public static ZUserInfo zGetZUserInfoOffline() {
    	return (ZUserInfo) zObject2.zLoad(ZUserInfo.class, null);
    }

}
