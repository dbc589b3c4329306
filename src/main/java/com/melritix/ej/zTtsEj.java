/*
 * Runs a text-to-speech engine on its own thread and plays its audio on a second thread. The
 * constructor starts the engine thread. Its run initializes the engine from the three library
 * paths and then polls mInputText. zSayText posts text there and waits until run has synthesized
 * it and cleared the field. During synthesis the engine hands PCM chunks to callBackProc, which
 * copies each one into a queue and holds the engine until the output thread has taken it. The
 * control methods only set volatile flags that run and callBackProc read.
 */
package com.melritix.ej;

import android.util.Log;

import com.sinovoice.ejtts.ByteBuffer;
import com.sinovoice.ejtts.ITTSOutputVoiceProc;
import com.sinovoice.ejtts.LongInt;
import com.sinovoice.ejtts.TTSEngine;
import com.melritix.zTtsStd;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsEj extends Thread {
    private static final String tag = "zTtsEj";
    private final String mCnlib ;
    private final String mEnlib ;
    private final String mDmlib ;

    private zTtsStd.zTtsStdCallBack mTtsStdCallBack = null;
    private volatile LongInt mHandler = null;
    private volatile String mInputText = null;
    private volatile boolean mIsExit = false;
    private volatile boolean mIsPause = false;
    private volatile boolean mIsStop = false;
    private volatile boolean mIsSetSpeed = false;
    private volatile int mSpeedValue = 0;

    /**
     * This is created with the instance, before the constructor body runs, so the output thread is
     * already polling when the engine thread starts. init registers this same object as the
     * engine's voice callback.
     */
    private TTSOutputVoice mITTSOutputVoiceProc = new TTSOutputVoice();

    class TTSOutputVoice extends Thread implements ITTSOutputVoiceProc {
        private volatile Queue<zAudioPacket> mPCMPackets = new LinkedList<zAudioPacket>();
        private zTtsStd.zTtsStdCallBack.zAudioInfo   mAudioInfo = new zTtsStd.zTtsStdCallBack.zAudioInfo();

        public TTSOutputVoice() {
            start();
        }

        /**
         * Polls the queue every millisecond and passes each packet to zAudioOutPcm with the one
         * shared zAudioInfo. It leaves only on mIsExit, then empties and drops the queue.
         */
        public void run() {
            for(; !mIsExit; ) {
                zAudioPacket pack = null;
                synchronized (mPCMPackets) {
                    pack = mPCMPackets.poll();
                }
                if(pack == null) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if(mTtsStdCallBack != null) {
                    mTtsStdCallBack.zAudioOutPcm(mAudioInfo, pack.pVoiceData, pack.pVoiceData.length);
                }
            }
            synchronized (mPCMPackets) {
                mPCMPackets.clear();
            }
            mPCMPackets = null;
            Log.i(tag, "TTSOutputVoice end run " + this.getName());
        }

        @Override
        public int callBackProc(long iOutputFormat, ByteBuffer pVoiceData, long iVoiceSize) {
            // run may end and drop the queue meanwhile: this call keeps the one it began with.
            Queue<zAudioPacket> packets = mPCMPackets;
            // Once stopped or exiting, further chunks of the current text are discarded without
            // being queued.
            if(mIsExit || mIsStop || packets == null) return 0;

            zAudioPacket pack = new zAudioPacket();
            pack.iOutputFormat = iOutputFormat;

            // Copies the first iVoiceSize bytes of the engine's buffer into a fresh array, so the
            // queued packet does not depend on that buffer after this call returns.
            byte[] data = new byte[(int) iVoiceSize];
            if(data == null) return 0;

            System.arraycopy(pVoiceData.arrBytes, 0, data, 0, (int) iVoiceSize);
            pack.pVoiceData = data;

            synchronized (packets) {
                packets.offer(pack);
            }
            // Block the engine until the queued audio has been played (or while paused)
            while(true) {
                // Speed is applied here as well as in run, so a zSetSpeed takes effect between
                // chunks of a text already being synthesized.
                if(mIsSetSpeed && mHandler != null) {
                    int err = TTSEngine.jtTTSSetParam(mHandler.nValue, 1, mSpeedValue);
                    if(err != 0) Log.e(tag, "err");
                    mIsSetSpeed = false;
                }
                // Packets already queued are not removed here; the output thread still delivers
                // them unless mIsExit is set.
                if(mIsExit || mIsStop) {
                    if(mHandler != null) TTSEngine.jtTTSSynthStop(mHandler.nValue);
                    break;
                }
                int size = 0;
                synchronized (packets) {
                    size = packets.size();
                }
                // size reaches zero once the output thread has polled the packet, which can be
                // before zAudioOutPcm returns. While mIsPause is set, the engine waits even with
                // an empty queue, and this is how pausing works.
                if(size > 0 || mIsPause) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            return 0;
        }
    }

    /**
     * Returns at once if the engine has already ended. Otherwise it waits until run has ended the
     * engine, one still starting included, and cleared mHandler. mIsExit also ends the output thread.
     */
    public void zClose() {
        mIsExit = true;
        // The join is repeated while the thread lives, so an interrupt of the caller does not end
        // the wait early.
        while (isAlive()) {
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void zSetSpeed(int speed) {
        if(speed < 0)  speed = 0;
        else if(speed > 9) speed = 9;

        // Map 0..9 onto the engine's signed 16-bit speed range
        int aspeed = 0xFFFF8000;
        // Example: the step is 65535 / 9 = 7281 in integer division, so speed 0 gives -32768, 5
        // gives 3637 and 9 gives 32761.
        int sv     = (0x7FFF - aspeed)/9;
        aspeed += sv * speed;

        // The value reaches the engine only when run or callBackProc next sees mIsSetSpeed.
        mSpeedValue = aspeed;
        mIsSetSpeed = true;
    }

    public void zStop() {
        // run clears this flag before each new text, so a stop issued while idle does not affect
        // the next text.
        mIsStop = true;
    }

    public void zPause() {
        mIsPause = true;
    }

    public void zResume() {
        mIsPause = false;
    }

    /**
     * Synchronized, so callers take turns. Each caller blocks until run clears mInputText or
     * mIsExit is set. text must not be null, and the result is true even if the engine failed to
     * start.
     */
    public synchronized boolean zSayText(String text) {
        mInputText = new String(text);
        while(mInputText != null && !mIsExit) {
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public zTtsEj(String cnlib, String enlib, String dmlib, zTtsStd.zTtsStdCallBack cb) {
        mCnlib = cnlib;
        mEnlib = enlib;
        mDmlib = dmlib;
        mTtsStdCallBack = cb;
        start();
    }

    /**
     * Returns null on any nonzero status and ends the engine again for each failure after
     * jtTTSInit succeeded.
     */
    private LongInt init() {
        LongInt engine = new LongInt();
        int nRet = TTSEngine.jtTTSInit(mCnlib, mEnlib, mDmlib, engine);
        if(nRet != 0) return null;
        if(TTSEngine.jtTTSSetParam(engine.nValue, 3, 65001) != 0) {
            TTSEngine.jtTTSEnd(engine.nValue);
            return null;
        }
        if(TTSEngine.jtTTSSetParam(engine.nValue, 9, 0) != 0) {
            TTSEngine.jtTTSEnd(engine.nValue);
            return null;
        }
        if(TTSEngine.jtTTSSetOutputVoiceCB(engine.nValue,mITTSOutputVoiceProc) != 0) {
            TTSEngine.jtTTSEnd(engine.nValue);
            return null;
        }
        return engine;
    }
    public void run() {
        mHandler = init();
        if(mHandler == null) {
            Log.e(tag,"err " + this);
            mIsExit = true;
            return;
        }

        // An idle pass sleeps 1 ms, then applies a pending speed change before checking for text.
        while(!mIsExit) {
            if(mInputText == null) {
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(mIsSetSpeed && mHandler != null) {
                int err = TTSEngine.jtTTSSetParam(mHandler.nValue, 1, mSpeedValue);
                if(err != 0) {
                    Log.e(tag, "err TTSEngine.jtTTS_PARAM_SPEED");
                }
                mIsSetSpeed = false;
            }
            if(mInputText == null) continue;
            String text = new String(mInputText);

            // Clearing mIsStop here lets a new text play after an earlier zStop.
            mIsStop = false;

            // The length passed is the byte count in the platform default charset, not the char
            // count. mInputText is cleared only after this call returns, and that releases the
            // waiting zSayText.
            TTSEngine.jtTTSSynthesizeText(mHandler.nValue, text, text.getBytes().length);
            mInputText = null;
        }

        // The engine is ended on this thread once mIsExit is seen. Clearing mHandler keeps
        // callBackProc from using it.
        TTSEngine.jtTTSEnd(mHandler.nValue);
        mHandler = null;
        Log.i(tag, "end run " + this);
    }
    /**
     * Holds one copied PCM chunk on its way from callBackProc to the output thread.
     */
    static class zAudioPacket {
        long iOutputFormat;
        byte[] pVoiceData;
    };

}
