/*
 * Runs a playback thread, started by its own constructor, that takes PCM packets queued by
 * zTtsManager callbacks and writes them to a streaming AudioTrack. It keeps doing so until
 * zRelease is called, then releases the track.
 */
package com.melritix;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

//本模块由zTtsManager提供输出pcm数据
//本模块实现硬件流 播放
public class zTtsPcmOutHardWare extends Thread {
	private static final String tag = "zTtsPcmOutHardWare";

	// buffer
	private final BlockingQueue<PackagePCM> mBuffer = new ArrayBlockingQueue<PackagePCM>(3);

	private volatile boolean isExit = false;

	public zTtsPcmOutHardWare(Context context) {
		this.start();
	}

	/**
	 * Packets are dropped when data is null, size is not positive, or the thread has been told to
	 * exit. Otherwise put blocks while three packets are already waiting, which throttles the
	 * engine to playback speed.
	 */
	public void zAddPackagePcmData(zTtsManager sender,zTtsStd.zTtsStdCallBack.zAudioInfo info, byte[] data, long size) {
		if (info != null && data != null && size > 0 && this.isExit == false) {
			PackagePCM pack = new PackagePCM();
			pack.audio = info;
			pack.size = size;
			pack.pcm = data;

			try {
				this.mBuffer.put(pack);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void zRelease() {
		this.isExit = true;
	}

	@Override
	public void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// The track format is fixed at 16 kHz mono 16-bit, matching the only values zAudioInfo
		// offers, so each packet's audio info is never consulted.
		int bufsize = AudioTrack.getMinBufferSize(16000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);

		boolean zIsPlay = false;
		while (this.isExit == false) {
			PackagePCM pck = null;
			if (this.mBuffer.size() > 0) {
				pck = this.mBuffer.poll();
			}
			//能等到是事件敏感的音频设备 有数据就write
			if (pck == null) {
				// An empty queue is polled again after sleeping about one millisecond.
				try {
					// 1ms
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			// 数据处理
			mAudioTrack.write(pck.pcm, 0, (int) pck.size);

			//第一次write 后play
			if (zIsPlay == false) {
				// play starts only after the first write, so the track already holds data; if play
				// throws, the next packet retries it.
				try {
					mAudioTrack.play();
					zIsPlay = true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		if (mAudioTrack != null) {
			try {
				mAudioTrack.flush();
				mAudioTrack.stop();
				mAudioTrack.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Packets still queued at exit are discarded.
		this.mBuffer.clear();

		Log.i(tag, "run...exit");

	}

	// 包装PCM
	class PackagePCM {
		zTtsStd.zTtsStdCallBack.zAudioInfo audio = null;
		byte[] pcm = null;
		long size = 0;// pcm数据大小
	}
}
