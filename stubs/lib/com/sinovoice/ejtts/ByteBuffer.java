// Stand-in for the native SinoVoice jtTTS engine's Java binding ByteBuffer (not java.nio): the
// PCM chunk handed to ITTSOutputVoiceProc.callBackProc.
package com.sinovoice.ejtts;

public class ByteBuffer
{
	public byte[] arrBytes;
}
