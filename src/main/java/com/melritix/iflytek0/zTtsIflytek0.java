/*
 * Runs text synthesis on its own thread and plays out the resulting buffers to a callback on a
 * second thread. The buffers reach the static callBackProc, which finds the live instance through
 * mCurTtsIflytek. Public calls only set volatile fields. run() reads them between utterances, and
 * callBackProc reads them while it handles a buffer. callBackProc copies each buffer into the
 * output thread's queue and holds back while that queue has more than two packets or playback is
 * paused. Setting mIsExit ends both threads.
 */
package com.melritix.iflytek0;

import android.util.Log;

import com.iflytek.tts.TtsService.Tts;
import com.melritix.zTtsStd;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsIflytek0 extends Thread {
	private final static String tag = "zTtsIflytek0";

	static class zAudioPacket {
		byte[] pVoiceData;
		long iOutputFormat;
	};

	class TTSOutputVoice extends Thread {
		public TTSOutputVoice() {
			start();
		}

		/**
		 * Filled by callBackProc and drained by run(); both sides lock on the queue object itself.
		 */
		private volatile Queue<zAudioPacket> mPCMPackets = new LinkedList<zAudioPacket>();
		private zTtsStd.zTtsStdCallBack.zAudioInfo mAudioInfo = new  zTtsStd.zTtsStdCallBack.zAudioInfo();

		public void run() {
			while (!mIsExit) {
				zAudioPacket pack;
				synchronized (mPCMPackets) {
					pack = mPCMPackets.poll();
				}
				if (pack != null) {
					if (mTtsStdCallBack != null) {
						mTtsStdCallBack.zAudioOutPcm(mAudioInfo, pack.pVoiceData,
								pack.pVoiceData.length);
					}
				} else {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Packets still queued at exit are discarded rather than played.
			synchronized (mPCMPackets) {
				mPCMPackets.clear();
			}
			mPCMPackets = null;

			Log.i(tag, "TTSOutputVoice end run " + getName());
		}
	}

	/**
	 * Points at the most recently constructed instance; callBackProc reads it and clears it once
	 * mIsExit is seen.
	 */
	private static volatile zTtsIflytek0 mCurTtsIflytek = null;
	private final String mResPath;
	private zTtsStd.zTtsStdCallBack mTtsStdCallBack = null;

	public zTtsIflytek0(String ResPath, zTtsStd.zTtsStdCallBack mTtsStdCallBack) {
		mResPath = ResPath;
		this.mTtsStdCallBack = mTtsStdCallBack;

		mCurTtsIflytek = this;

		start();
	}

	/**
	 * Blocks until both threads finish. The loop ends only once run() has destroyed the engine, one
	 * still starting included, and cleared mHandler.
	 */
	public void zClose() {
		mIsExit = true;
		if (mHandler != null || isAlive()) {

			while (isAlive()) {
				try {
					if (mITTSOutputVoiceProc != null) {
						mITTSOutputVoiceProc.join();
					}

					join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mHandler = null;
			mITTSOutputVoiceProc = null;
		}
	}

	class TtsHandler {
	};

	private volatile TtsHandler mHandler = null;
	private volatile String mInputText = null;
	private volatile boolean mIsExit = false;
	private volatile boolean mIsPause = false;
	volatile private boolean mIsStop = false;
	private volatile boolean mIsSetSpeed = false;
	private volatile int mSpeedValue = 0;
	private volatile boolean mIsSetRole = false;
	private volatile int mRoleValue = 0;

	// Maps speed 0..9 onto the engine range -32768..32767
	public void zSetSpeed(int iSpeed) {
		if (iSpeed < 0) {
			iSpeed = 0;
		} else if (iSpeed > 9) {
			iSpeed = 9;
		}
		int iMax = 32767, iMin = -32768;

		// (32767 - -32768)/9 is 7281 in integer division, so 0 gives -32768, 5 gives 3637 and 9
		// gives 32761; run() or callBackProc applies the value later.
		int step = (iMax-iMin)/9;
		iSpeed = iMin + step*iSpeed;

		mSpeedValue = iSpeed;
		mIsSetSpeed = true;
	}

	public void zSetRole(int role) {
		mRoleValue = role;
		mIsSetRole = true;
	}

	public void zStop() {
		mIsStop = true;

		// mIsStop stays true until run() starts its next loop pass, so this waits for the current
		// utterance to end; it also returns if the engine exits or the output thread has ended.
		while (mIsStop && !mIsExit && mITTSOutputVoiceProc.isAlive()) {
			try {
				sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void zPause() {
		mIsPause = true;
	}

	public void zResume() {
		mIsPause = false;
	}

	private Object mLockSay = new Object();

	public boolean zSayText(String t) {
		
		synchronized (mLockSay) {
			mInputText = t;
			// The text is handed to run() through mInputText, with every [vpause= rewritten to [p
			// first.
			if (t != null && t.indexOf("[vpause=") >= 0) {
				mInputText = t.replace("[vpause=", "[p");
			}
			 
			// run() clears mInputText only after Tts.zJniSpeak returns, so this blocks until the
			// text is spoken; mLockSay keeps a second caller from overwriting pending text.
			while (mInputText != null && !mIsExit && mITTSOutputVoiceProc.isAlive()) {
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return true;
		}
	}

	/**
	 * Field initializers run before the constructor body, so this output thread is started before
	 * start() launches the engine thread.
	 */
	private TTSOutputVoice mITTSOutputVoiceProc = new TTSOutputVoice();

	private TtsHandler init() {
		// A nonzero status leaves the engine uncreated; run() then sets mIsExit, which also ends
		// the output thread.
		int status = Tts.JniCreate(mResPath);
		if (status != 0) {
			Log.e(tag, "err Tts.JniCreate " + status + mResPath);
			return null;
		}

		Tts.JniSetParam(256, 1);
		Tts.JniSetParam(1280, 20);

		return new TtsHandler();
	}

	public static void callBackProc(byte[] pVoiceData, long iVoiceSize) {
		if (mCurTtsIflytek == null) {
			return;
		}

		// On exit or stop the engine is told to stop, and the buffer is dropped instead of queued.
		if (mCurTtsIflytek.mIsExit == true || mCurTtsIflytek.mIsStop == true) {
			if (mCurTtsIflytek.mHandler != null) {
				Tts.JniStop();
			}
			if (mCurTtsIflytek.mIsExit == true) {
				mCurTtsIflytek = null;
			}
			return;
		}

		zAudioPacket pack = new zAudioPacket();
		byte[] data= new byte[(int) iVoiceSize];
		if (data == null) {
			return;
		}
		System.arraycopy(pVoiceData, 0, data, 0, (int) iVoiceSize);
		pack.pVoiceData = data;

		if (mCurTtsIflytek.mITTSOutputVoiceProc != null) {

			// While paused the packet is held back; isAdd records whether it still has to be
			// queued after resuming.
			boolean isAdd = false;
			if (false == mCurTtsIflytek.mIsPause) {
				synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
					mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets.offer(pack);
				}
				isAdd = true;
			}

			// Throttle the synthesizer until the output queue drains
			while (true) {
				// Pending speed and role changes are applied here as well, since run() only
				// applies them between utterances.
				if (mCurTtsIflytek.mIsSetSpeed && mCurTtsIflytek.mHandler != null) {
					int status = Tts.JniSetParam(1282,
							mCurTtsIflytek.mSpeedValue);
					if (status != 0) {
						Log.e(tag, "err");
					}
					mCurTtsIflytek.mIsSetSpeed = false;
				}
				
				if (mCurTtsIflytek.mIsSetRole && mCurTtsIflytek.mHandler != null) {
					int status = Tts.JniSetParam(1280,
							mCurTtsIflytek.mRoleValue);
					if (status != 0) {
						Log.e(tag, "err Role");
					}
					mCurTtsIflytek.mIsSetRole = false;
				}
				

				if (mCurTtsIflytek.mIsExit || mCurTtsIflytek.mIsStop) {
					if (mCurTtsIflytek.mHandler != null) {
						Tts.JniStop();
					}
					return;
				}

				if (mCurTtsIflytek.mITTSOutputVoiceProc == null) {
					return;
				}


				int iCount = 0;
				synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
					iCount = mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets
							.size();
				}

				// Three queued packets, the new one included, or a pause means wait 1 ms and check
				// again.
				if (iCount > 2 || true == mCurTtsIflytek.mIsPause) {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}
				
				if (false == isAdd) {
					synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
						mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets.offer(pack);
					}
				}

				break;
			}
		}
	}

	public void run() {
		mHandler = init();
		if (mHandler == null) {
			Log.e(tag, "err " + getClass());
			mIsExit = true;
			return;
		}

		while (!mIsExit) {
			// Resetting mIsStop on each pass is what releases a waiting zStop.
			mIsStop = false;
			if (mInputText == null) {
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (mIsSetSpeed && mHandler != null) {
				int status = Tts.JniSetParam(1282,
						mSpeedValue);
				if (status != 0) {
					Log.e(tag, "err SPEED");
				}
				mIsSetSpeed = false;
			}
			
			if (mIsSetRole && mHandler != null) {
				int status = Tts.JniSetParam(1280,
						mRoleValue);
				if (status != 0) {
					Log.e(tag, "err Role");
				}
				mIsSetRole = false;
			}

			if (mInputText == null) {
				continue;
			}

			String pText = mInputText;

			mIsStop = false;
			Tts.zJniSpeak(pText);

			// Clearing mInputText only after speaking returns is what releases a waiting zSayText.
			mInputText = null;
		}

		Tts.JniDestory();
		mHandler = null;
		Log.i(tag, "end run " + getClass());
	}

}
