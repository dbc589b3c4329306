/*
 * Runs a second text-to-speech engine on its own thread, using a posted text field, a PCM queue
 * and a playback thread. Audio reaches the static callBackProc, which finds its instance through
 * mCurTtsIflytek. callBackProc copies each chunk into the output thread's queue and holds the
 * engine while more than two packets wait or while paused. Speed and role changes are flagged by
 * their setters and applied by run between texts and by callBackProc between chunks. zStop and
 * zSayText both wait for run to act.
 */
package com.melritix.iflytek;

import android.util.Log;

import com.iflytek.tts.TtsService.Tts;
import com.melritix.zTtsStd;

import java.util.LinkedList;
import java.util.Queue;

public class zTtsIflytek extends Thread {
    private static final String tag = "zTtsIflytek";
    private final String mResPath;

    private zTtsStd.zTtsStdCallBack mTtsStdCallBack = null;
    private volatile TtsHandler mHandler = null;
    private volatile String mInputText = null;
    private volatile boolean mIsExit = false;
    private volatile boolean mIsPause = false;
    private volatile boolean mIsStop = false;
    private volatile boolean mIsSetSpeed = false;
    private volatile int mSpeedValue = 0;
    private volatile boolean mIsSetRole = false;
    private volatile int mRoleValue = 0;

    private Object mLockSay = new Object();

    /**
     * Being static, this reaches only the most recently constructed instance. Each constructor
     * replaces it, and callBackProc clears it once that instance is exiting.
     */
    private static volatile zTtsIflytek mCurTtsIflytek = null;



    private TTSOutputVoice mITTSOutputVoiceProc = new TTSOutputVoice();

    class TTSOutputVoice extends Thread {
        private volatile Queue<zAudioPacket> mPCMPackets = new LinkedList<zAudioPacket>();
        private zTtsStd.zTtsStdCallBack.zAudioInfo mAudioInfo = new zTtsStd.zTtsStdCallBack.zAudioInfo();

        public TTSOutputVoice() {
            start();
        }

        /**
         * callBackProc fills mPCMPackets directly through the instance, and this loop drains it
         * every millisecond until mIsExit.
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
    }

    /**
     * Joins the output thread first, then this thread, one still starting the engine included. Both
     * loops end on mIsExit.
     */
    public void zClose() {
        mIsExit = true;
        // Skipped when the engine thread has ended with mHandler null, as after a failed init or
        // an earlier zClose.
        if(mHandler != null || isAlive()) {
            while (isAlive()) {
                try {
                    // The output thread is joined first. The loop repeats if an interrupt cut a
                    // join short.
                    if(mITTSOutputVoiceProc != null) mITTSOutputVoiceProc.join();
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler = null;
            mITTSOutputVoiceProc = null;
        }
    }

    public void zSetSpeed(int speed) {
        if(speed < 0)  speed = 0;
        else if(speed > 9) speed = 9;

        // Map 0..9 onto the engine's signed 16-bit speed range
        int aspeed = -32768;
        // Example: the step is 65535 / 9 = 7281, so 0 gives -32768 and 9 gives 32761. The value is
        // later sent as parameter 1282.
        int sv     = (32767 - aspeed)/9;
        aspeed += sv * speed;

        mSpeedValue = aspeed;
        mIsSetSpeed = true;
    }

    public void zSetRole(int role) {
        // role is not checked here. It is sent as parameter 1280, which init sets to 20, when run
        // or callBackProc next sees mIsSetRole.
        mRoleValue = role;
        mIsSetRole = true;
    }

    public void zStop() {
        mIsStop = true;

        // Waits until run clears mIsStop on its next loop pass, which comes only after the current
        // speak call returns, or until exit or the output thread ends.
        while(mIsStop && !mIsExit && mITTSOutputVoiceProc.isAlive()) {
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

    public boolean zSayText(String text) {
        // Callers post text one at a time, with every "[vpause=" rewritten to "[p". Each caller
        // waits until run clears mInputText, or until exit or the end of the output thread, and
        // always gets true.
        synchronized (mLockSay) {
            mInputText = text;
            if(mInputText != null && mInputText.indexOf("[vpause=") >= 0) mInputText = mInputText.replace("[vpause=","[p");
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

    public zTtsIflytek(String resPath, zTtsStd.zTtsStdCallBack cb) {
        mResPath = resPath;
        mTtsStdCallBack = cb;
        mCurTtsIflytek = this;
        start();
    }

    private TtsHandler init() {
        // The native engine is created only if it does not exist yet, so a later instance reuses
        // it and its own mResPath is not loaded. The two parameters are set on every init.
        if(!Tts.JniIsCreated()) {
            int err = Tts.JniCreate(mResPath);
            if (err != 0) {
                Log.e(tag, "err Tts.JniCreate " + err + mResPath);
                return null;
            }
        }
        Tts.JniSetParam(256, 0x1);
        Tts.JniSetParam(1280, 20);
        return new TtsHandler();
    }

    public static void callBackProc(byte[] pVoiceData,  long iVoiceSize) {
        boolean isOffered = false;
        if(mCurTtsIflytek == null) return;
        // On stop or exit the engine is asked to stop and the chunk is dropped.
        if(mCurTtsIflytek.mIsExit || mCurTtsIflytek.mIsStop) {
            if(mCurTtsIflytek.mHandler != null) Tts.JniStop();
            if(mCurTtsIflytek.mIsExit) mCurTtsIflytek = null;
            return;
        }

        zAudioPacket pack = new zAudioPacket();

        byte[] data = new byte[(int) iVoiceSize];
        if(data == null) return;

        System.arraycopy(pVoiceData, 0, data, 0, (int) iVoiceSize);
        pack.pVoiceData = data;

        if(mCurTtsIflytek.mITTSOutputVoiceProc == null) return;
        // While paused the chunk is held back and isOffered stays false. It is queued below after
        // resume, unless a stop or exit comes first.
        if(!mCurTtsIflytek.mIsPause) {
            synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
                mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets.offer(pack);
                isOffered = true;
            }
        }
        // Block the engine while more than two packets are queued or while paused
        while(true) {
            if(mCurTtsIflytek.mIsSetSpeed && mCurTtsIflytek.mHandler != null) {
                int err = Tts.JniSetParam(1282, mCurTtsIflytek.mSpeedValue);
                if(err != 0) Log.e(tag, "err");
                mCurTtsIflytek.mIsSetSpeed = false;
            }
            if(mCurTtsIflytek.mIsSetRole && mCurTtsIflytek.mHandler != null) {
                int err = Tts.JniSetParam(1280, mCurTtsIflytek.mRoleValue);
                if(err != 0) Log.e(tag, "err Role");
                mCurTtsIflytek.mIsSetRole = false;
            }

            if(mCurTtsIflytek.mIsExit || mCurTtsIflytek.mIsStop) {
                if(mCurTtsIflytek.mHandler != null) Tts.JniStop();
                break;
            }
            if(mCurTtsIflytek.mITTSOutputVoiceProc == null) break;
            int size = 0;
            synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
                size = mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets.size();
            }
            // Example: if this packet made the queue three long, the engine waits until the output
            // thread has taken one.
            if(size > 2 || mCurTtsIflytek.mIsPause) {
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if(!isOffered) {
                synchronized (mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets) {
                    mCurTtsIflytek.mITTSOutputVoiceProc.mPCMPackets.offer(pack);
                }
            }
            break;
        }
    }

    public void run() {
        mHandler = init();
        if(mHandler == null) {
            Log.e(tag,"err " + getClass());
            mIsExit = true;
            return;
        }

        while(!mIsExit) {
            // Clearing mIsStop on every pass is what releases a waiting zStop, so a stop lasts
            // only until the current speak call returns.
            mIsStop = false;

            if(mInputText == null) {
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(mIsSetSpeed && mHandler != null) {
                int err = Tts.JniSetParam(1282, mSpeedValue);
                if(err != 0) Log.e(tag, "err SPEED");
                mIsSetSpeed = false;
            }

            if(mIsSetRole && mHandler != null) {
                int err = Tts.JniSetParam(1280, mRoleValue);
                if(err != 0) Log.e(tag, "err Role");
                mIsSetRole = false;
            }


            if(mInputText == null) continue;
            String text = mInputText;

            mIsStop = false;

            // mInputText is cleared only after zJniSpeak returns, and that releases the waiting
            // zSayText.
            Tts.zJniSpeak(text);
            mInputText = null;

        }
        // The native engine is not destroyed here, so a later instance's init finds it already
        // created.
        mHandler = null;

        Log.i(tag, "end run " + getClass());
    }

    /**
     * Carries no data; only whether mHandler is null matters.
     */
    class TtsHandler {
    }

    static class zAudioPacket {
        long iOutputFormat;
        byte[] pVoiceData;
    };

}
