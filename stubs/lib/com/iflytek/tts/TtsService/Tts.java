// Stand-in for the native iFlytek (Aisound) engine's JNI glue Tts: no speech, but a short tone
// per character as 16 kHz 16-bit mono little-endian PCM, handed synchronously, one chunk per
// character, to the static callBackProc of the wrapper thread that called zJniSpeak
// (com.melritix.iflytek.zTtsIflytek or com.melritix.iflytek0.zTtsIflytek0).
package com.iflytek.tts.TtsService;

import com.evsalio.stubtts.ZTone;
import com.melritix.iflytek.zTtsIflytek;
import com.melritix.iflytek0.zTtsIflytek0;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Tts
{
	private static final int ERR_FAILED = -1;
	private static final int PARAM_VOICE_SPEED = 1282;

	private static volatile boolean sCreated = false;
	private static volatile String sResPath = null;
	private static volatile boolean sStop = false;
	private static final Map<Integer, Integer> sParams = new HashMap<Integer, Integer>();

	public static boolean JniIsCreated()
	{
		return sCreated;
	}

	/** 0 if resPath names an existing file, otherwise non-zero (the engine stays uncreated). */
	public static int JniCreate(String resPath)
	{
		if (resPath == null || !new File(resPath).isFile())
		{
			return ERR_FAILED;
		}
		synchronized (sParams)
		{
			sParams.clear();
		}
		sResPath = resPath;
		sCreated = true;
		return 0;
	}

	public static int JniSetParam(int id, int value)
	{
		if (!sCreated)
		{
			return ERR_FAILED;
		}
		synchronized (sParams)
		{
			sParams.put(id, value);
		}
		return 0;
	}

	/** Ends the text being spoken after the current chunk. */
	public static int JniStop()
	{
		sStop = true;
		return 0;
	}

	/** Speaks text synchronously; [pNNN]-style tags are skipped, whitespace is left out. */
	public static int zJniSpeak(String text)
	{
		if (!sCreated || text == null)
		{
			return ERR_FAILED;
		}
		sStop = false;
		ZTone.zSpeak(text, () -> sStop || !sCreated, Tts::charMs, pcm -> {
			Thread t = Thread.currentThread();
			if (t instanceof zTtsIflytek0)
			{
				zTtsIflytek0.callBackProc(pcm, pcm.length);
			}
			else if (t instanceof zTtsIflytek)
			{
				zTtsIflytek.callBackProc(pcm, pcm.length);
			}
			else
			{
				zTtsIflytek0.callBackProc(pcm, pcm.length);
				zTtsIflytek.callBackProc(pcm, pcm.length);
			}
		});
		return 0;
	}

	public static int JniDestory()
	{
		sCreated = false;
		sResPath = null;
		return 0;
	}

	private static int charMs()
	{
		Integer speed;
		synchronized (sParams)
		{
			speed = sParams.get(PARAM_VOICE_SPEED);
		}
		return ZTone.charMs(speed == null ? 0 : speed);
	}
}
