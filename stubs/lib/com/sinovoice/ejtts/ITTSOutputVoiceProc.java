// Stand-in for the native SinoVoice jtTTS engine's Java binding ITTSOutputVoiceProc: receives
// PCM (16 kHz 16-bit mono little-endian) on the thread that called jtTTSSynthesizeText.
package com.sinovoice.ejtts;

public interface ITTSOutputVoiceProc
{
	int callBackProc(long iOutputFormat, ByteBuffer pVoiceData, long iVoiceSize);
}
