// The voice of the TTS engine stand-ins (Tts, TTSEngine): a short tone per character as 16 kHz
// 16-bit mono little-endian PCM, in place of real speech.
package com.evsalio.stubtts;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

public final class ZTone
{
	/**
	 * Speaks text synchronously, a chunk a character, until stop holds: [pNNN]-style tags are
	 * skipped, whitespace is left out.
	 */
	public static void zSpeak(String text, BooleanSupplier stop, IntSupplier charMs, Consumer<byte[]> out)
	{
		for (int i = 0; i < text.length() && !stop.getAsBoolean(); )
		{
			char c = text.charAt(i);
			int end = tagEnd(text, i);
			if (end > i)
			{
				i = end;
				continue;
			}
			i++;
			if (!Character.isWhitespace(c))
			{
				out.accept(pcm(c, charMs.getAsInt()));
			}
		}
	}

	/** 30 ms at speed 0, 60 ms at -32768, 15 ms at 32767. */
	public static int charMs(long speed)
	{
		long v = Math.max(-32768, Math.min(32767, speed));
		return (int) Math.round(30 * Math.pow(2, -v / 32768.0));
	}

	/** End index of a tag such as [p500] or [=chong] starting at i, or i if there is none. */
	private static int tagEnd(String text, int i)
	{
		if (text.charAt(i) != '[')
		{
			return i;
		}
		for (int j = i + 1; j < text.length() && j <= i + 17; j++)
		{
			char c = text.charAt(j);
			if (c == ']')
			{
				return j + 1;
			}
			if (!(c == '=' || (c < 128 && Character.isLetterOrDigit(c))))
			{
				break;
			}
		}
		return i;
	}

	/** ms of tone (letters, digits) or silence (other characters), 16 kHz 16-bit mono LE. */
	private static byte[] pcm(char c, int ms)
	{
		int samples = 16 * ms;
		byte[] out = new byte[samples * 2];
		if (Character.isLetterOrDigit(c))
		{
			double step = 2 * Math.PI * (220 + (c % 16) * 30) / 16000.0;
			for (int n = 0; n < samples; n++)
			{
				int fade = Math.min(160, Math.min(n, samples - 1 - n));
				int s = (int) (6000 * Math.sin(step * n) * fade / 160);
				out[2 * n] = (byte) s;
				out[2 * n + 1] = (byte) (s >> 8);
			}
		}
		return out;
	}
}
