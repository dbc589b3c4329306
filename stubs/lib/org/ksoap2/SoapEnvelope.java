// Stand-in for the ksoap2-android library's SoapEnvelope: a SOAP 1.1 envelope that writes the
// request and reads the reply. Only what com.caldara.terminal.ksoap2.zKSoap2 uses.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SoapEnvelope
{
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The request body (a SoapObject). */
	public Object bodyOut;

	/** The reply: text of the first child of the first element in Body, or null. */
	protected Object bodyIn;

	protected SoapEnvelope(int version)
	{
		if (version != VER11)
		{
			throw new IllegalArgumentException("only SOAP 1.1 (VER11) is supported");
		}
	}

	/** Writes the content of the Body element; the prefixes i, d, c, v are declared. */
	protected abstract void writeBody(StringBuilder out) throws IOException;

	/** The whole request document, UTF-8 encoded. */
	public byte[] createRequest() throws IOException
	{
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
			.append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
		out.append("<v:Header /><v:Body>");
		writeBody(out);
		out.append("</v:Body></v:Envelope>");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Reads a reply document; a SOAP Fault becomes an IOException. */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, null);
		bodyIn = null;
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (p.nextTag() == XmlPullParser.START_TAG && !"Body".equals(p.getName()))
		{
			skip(p);
		}
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		if (p.nextTag() != XmlPullParser.START_TAG)
		{
			return;
		}
		boolean fault = "Fault".equals(p.getName()) && ENV.equals(p.getNamespace());
		while (p.nextTag() == XmlPullParser.START_TAG)
		{
			if (!fault)
			{
				bodyIn = p.nextText();
				return;
			}
			if ("faultstring".equals(p.getName()))
			{
				throw new IOException("SOAP fault: " + p.nextText());
			}
			skip(p);
		}
		if (fault)
		{
			throw new IOException("SOAP fault");
		}
	}

	/** Skips the element whose start tag is current, up to and including its end tag. */
	private static void skip(XmlPullParser p) throws IOException, XmlPullParserException
	{
		for (int depth = 1; depth > 0; )
		{
			int type = p.next();
			if (type == XmlPullParser.START_TAG)
			{
				depth++;
			}
			else if (type == XmlPullParser.END_TAG)
			{
				depth--;
			}
			else if (type == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlPullParserException("unexpected end of document", p, null);
			}
		}
	}

	protected static String escape(String s)
	{
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\r':
				out.append("&#13;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
