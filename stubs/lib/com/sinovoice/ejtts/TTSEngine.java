// Stand-in for the native SinoVoice jtTTS engine (TTSEngine JNI binding): no speech, but a short
// tone per character as 16 kHz 16-bit mono little-endian PCM, handed synchronously, one chunk
// per character, to the registered ITTSOutputVoiceProc.
package com.sinovoice.ejtts;

import com.evsalio.stubtts.ZTone;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TTSEngine
{
	private static final int ERR_FAILED = -1;
	private static final int PARAM_SPEED = 1;

	private static final class Engine
	{
		final String[] libs;
		final Map<Integer, Long> params = new HashMap<Integer, Long>();
		volatile ITTSOutputVoiceProc cb = null;
		volatile boolean stop = false;

		Engine(String[] libs)
		{
			this.libs = libs;
		}
	}

	private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<Long, Engine>();
	private static long sNextHandle = 1;

	/** 0 and a handle in out if cnLib exists and enLib/dmLib, when given, exist; else non-zero. */
	public static int jtTTSInit(String cnLib, String enLib, String dmLib, LongInt out)
	{
		if (out == null || cnLib == null || !new File(cnLib).isFile()
			|| (enLib != null && !new File(enLib).isFile()) || (dmLib != null && !new File(dmLib).isFile()))
		{
			return ERR_FAILED;
		}
		synchronized (sEngines)
		{
			out.nValue = sNextHandle++;
		}
		sEngines.put(out.nValue, new Engine(new String[] { cnLib, enLib, dmLib }));
		return 0;
	}

	public static int jtTTSSetParam(long h, int id, long value)
	{
		Engine e = sEngines.get(h);
		if (e == null)
		{
			return ERR_FAILED;
		}
		synchronized (e.params)
		{
			e.params.put(id, value);
		}
		return 0;
	}

	public static int jtTTSSetOutputVoiceCB(long h, ITTSOutputVoiceProc cb)
	{
		Engine e = sEngines.get(h);
		if (e == null)
		{
			return ERR_FAILED;
		}
		e.cb = cb;
		return 0;
	}

	/**
	 * Speaks text synchronously; [pNNN]-style tags are skipped, whitespace is left out.
	 * byteLen is not used: the whole Java string is spoken.
	 */
	public static int jtTTSSynthesizeText(long h, String text, long byteLen)
	{
		Engine e = sEngines.get(h);
		if (e == null || e.cb == null || text == null)
		{
			return ERR_FAILED;
		}
		e.stop = false;
		ByteBuffer buffer = new ByteBuffer();
		ZTone.zSpeak(text, () -> e.stop, () -> charMs(e), pcm -> {
			buffer.arrBytes = pcm;
			e.cb.callBackProc(0, buffer, pcm.length);
		});
		return 0;
	}

	/** Ends the text being spoken after the current chunk. */
	public static int jtTTSSynthStop(long h)
	{
		Engine e = sEngines.get(h);
		if (e == null)
		{
			return ERR_FAILED;
		}
		e.stop = true;
		return 0;
	}

	public static int jtTTSEnd(long h)
	{
		Engine e = sEngines.remove(h);
		if (e == null)
		{
			return ERR_FAILED;
		}
		e.stop = true;
		return 0;
	}

	private static int charMs(Engine e)
	{
		Long speed;
		synchronized (e.params)
		{
			speed = e.params.get(PARAM_SPEED);
		}
		return ZTone.charMs(speed == null ? 0 : speed);
	}
}
