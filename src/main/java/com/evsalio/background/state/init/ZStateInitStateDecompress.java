/*
 * Runs the unpack on a new thread and then posts the end callback to the main looper. zOnClose
 * only sets a flag that is checked there, so a closed step reports no end, but an unpack already
 * under way is not stopped.
 */
package com.evsalio.background.state.init;

import android.os.Handler;
import android.os.Looper;

import com.caldara.terminal.io.zIO;
import com.evsalio.common.module.ZRemoteInit;

/**
 * Unpacks the TTS roles from the SD card or the assets, then ends whatever the result.
 */
public class ZStateInitStateDecompress extends ZStateInitState {
	private volatile boolean mIsClosed = false;

	public ZStateInitStateDecompress(ZStateInit parent, ZStateInitState.ZOnStateInitEndState endfun) {
		super(parent, endfun);
	}

	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS;
	}

	@Override
	public void zOnStart() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				zIO.zFileDirXReader(mParent.zGetSystem().zGetContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread after the work. A close that lands before the
						// post runs suppresses the callback, and the step ends whatever the unpack
						// returned.
						if (!mIsClosed && mEndFun != null) {
							mEndFun.zOnZStateInitEndState(ZStateInitStateDecompress.this);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void zOnClose() {
		mIsClosed = true;
	}
}
