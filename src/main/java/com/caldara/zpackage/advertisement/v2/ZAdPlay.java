package com.caldara.zpackage.advertisement.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 广告播放调度：服务器要求立即播放的广告，以及长时间未联网时的默认广告
 */
public class ZAdPlay {
	public interface ZADPlayEvent {
		/**
		 * @return the ad played while offline, -1 for none
		 */
		public int zAdpGetADUnconnect();

		public long zAdpGetTimeLastAdPlay();

		public long zAdpGetTimeLastConnect();

		public boolean zAdpPlay(int idd);
	}

	private static final int ZMSG_PLAY = 1;
	private static final int ZMSG_CHECK = 2;
	private static final int ZPLAY_TRIES = 10;
	private static final long ZCHECK_MS = 60 * 1000;
	private final ZADPlayEvent mEvent;
	private final Handler mHandler;
	private volatile int mMinUnconnect = -1;
	private volatile boolean mIsClosed = false;

	public ZAdPlay(Context context, ZADPlayEvent event) {
		mEvent = event;
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mIsClosed)
					return;
				switch (msg.what) {
				case ZMSG_PLAY:
					// no player may be registered yet: try again a little later
					if (!mEvent.zAdpPlay(msg.arg1) && msg.arg2 > 1)
						sendMessageDelayed(obtainMessage(ZMSG_PLAY, msg.arg1, msg.arg2 - 1), 1000);
					break;
				case ZMSG_CHECK:
					zCheckUnconnect();
					sendEmptyMessageDelayed(ZMSG_CHECK, ZCHECK_MS);
					break;
				}
			}
		};
		mHandler.sendEmptyMessageDelayed(ZMSG_CHECK, ZCHECK_MS);
	}

	private void zCheckUnconnect() {
		if (mMinUnconnect <= 0)
			return;
		long now = System.currentTimeMillis();
		long min = mMinUnconnect * 60L * 1000;
		if (now - mEvent.zAdpGetTimeLastConnect() > min && now - mEvent.zAdpGetTimeLastAdPlay() > min) {
			int idd = mEvent.zAdpGetADUnconnect();
			if (idd >= 0)
				mEvent.zAdpPlay(idd);
		}
	}

	/**
	 * Default interval, in minutes, of the ad played while the server cannot be reached.
	 */
	public void zSetMinDefaultUnconnetAD(int min) {
		mMinUnconnect = min;
	}

	/**
	 * Plays the ad now; called from the network thread.
	 */
	public void zSetPlayIdd(int idd) {
		mHandler.sendMessage(mHandler.obtainMessage(ZMSG_PLAY, idd, ZPLAY_TRIES));
	}

	public void zClose() {
		mIsClosed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
