// Stand-in for the ksoap2-android library's MarshalBase64: lets an envelope write byte[] values
// as xsd:base64Binary. Only what com.caldara.terminal.ksoap2.zKSoap2 uses.
package org.ksoap2.serialization;

import org.kobjects.base64.Base64;

public class MarshalBase64
{
	public void register(SoapSerializationEnvelope envelope)
	{
		envelope.base64 = this;
	}

	String write(byte[] value)
	{
		return Base64.encode(value);
	}
}
