// Stand-in for the ksoap2-android library's SoapSerializationEnvelope: writes a SoapObject body
// with xsi:type attributes (String as xsd:string, byte[] as xsd:base64Binary once MarshalBase64 is
// registered) and hands back the reply text. Only what com.caldara.terminal.ksoap2.zKSoap2 uses.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	MarshalBase64 base64;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	/** The text of the first child of the first element in the reply Body, or null if none. */
	public Object getResponse()
	{
		return bodyIn;
	}

	@Override
	protected void writeBody(StringBuilder out) throws IOException
	{
		if (!(bodyOut instanceof SoapObject))
		{
			throw new IOException("bodyOut must be a SoapObject");
		}
		SoapObject body = (SoapObject) bodyOut;
		String tag = body.name;
		out.append('<');
		if (body.namespace != null && body.namespace.length() > 0)
		{
			tag = "n0:" + tag;
			out.append(tag).append(" xmlns:n0=\"").append(escape(body.namespace)).append('"');
		}
		else
		{
			out.append(tag);
		}
		out.append(" id=\"o0\" c:root=\"1\">");
		for (int i = 0; i < body.names.size(); i++)
		{
			String name = body.names.get(i);
			Object value = body.values.get(i);
			out.append('<').append(name);
			if (value == null)
			{
				out.append(" i:nil=\"true\" />");
				continue;
			}
			if (value instanceof byte[])
			{
				if (base64 == null)
				{
					throw new IOException("byte[] property '" + name + "' needs MarshalBase64");
				}
				out.append(" i:type=\"d:base64Binary\">").append(escape(base64.write((byte[]) value)));
			}
			else
			{
				out.append(" i:type=\"d:string\">").append(escape(value.toString()));
			}
			out.append("</").append(name).append('>');
		}
		out.append("</").append(tag).append('>');
	}
}
