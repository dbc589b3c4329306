/*
 * Runs the background ZSystem inside an Android service. onCreate builds the ZSystem with a
 * ZProxyService tied to the ZCommFromService binder, moves it to ZStateInit, then takes a partial
 * wake lock. onBind hands that same binder to clients. onDestroy tears down in reverse order: the
 * system, then the proxy service, then the wake lock.
 */
package com.evsalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.dravono.ZLog;
import com.zallavik.android.ZCommFromService;
import com.zallavik.android.ZProxyService;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZSystem;
import com.evsalio.background.state.init.ZStateInit;

public class ZXReaderService_d extends Service implements ZCommFromService.ZEventOnStartConnect {
	private ZSystem mZSystem = null;
	private PowerManager.WakeLock wakeLock = null;//电源锁
	private final ZCommFromService mIBinder = new ZCommFromService(this);
	@Override
	public synchronized void zOnStartConnect() {
	}
	@Override
	public IBinder onBind(Intent i) {
		ZLog.info("onBind:" + i);
		return mIBinder;
	}
	
	@Override
	public boolean onUnbind(Intent i) {
		ZLog.info("onUnbind:" + i);
		return super.onUnbind(i);
	}

	@Override
	public void onCreate() {
		ZLog.info("onCreate:");
		super.onCreate();
		
		// If construction or the first state change throws, mZSystem stays null. The service keeps
		// running without a system, and the wake lock is still taken.
		if (mZSystem == null) {
			try {
				mZSystem = new ZSystem(this, ZProxyService.zCreate(ZXReaderService_d.class.getSimpleName(), mIBinder));
				mZSystem.zSetState(ZStateInit.class);
			} catch (ZBackException e) {
				mZSystem = null;
				e.printStackTrace();
			}
		}
		
		acquireWakeLock();
	}
	
	@Override
	public void onStart(Intent i, int startid) {
		super.onStart(i, startid);
		ZLog.info(i + "" + startid);
	}
	
	@Override
	public void onDestroy() {
		ZLog.info("onDestroy:");
		if (mZSystem != null) {
			mZSystem.zClose();
			mZSystem = null;
		}
		// The proxy service is closed even when no ZSystem was created.
		ZProxyService.zClose();
		releaseWakeLock();
		super.onDestroy();
	}


	private void acquireWakeLock() {
		// The null check keeps at most one wake lock, even if onCreate ran again.
		if (null == wakeLock) {
			try {
				PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
				wakeLock.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseWakeLock() {
		try {
			// The field is reset only after a held lock is released; a lock that is not held stays
			// referenced.
			if (null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
