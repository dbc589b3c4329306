// Stand-in for the native SinoVoice jtTTS engine's Java binding LongInt: an out-parameter that
// receives the engine handle from TTSEngine.jtTTSInit.
package com.sinovoice.ejtts;

public class LongInt
{
	public long nValue;

	public LongInt()
	{
	}
}
