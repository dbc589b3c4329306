// Stand-in for the ksoap2-android library's HttpTransportSE: POSTs a SOAP 1.1 envelope with
// java.net.HttpURLConnection (directly, or through the given proxy) and parses the reply into it.
// Only what com.caldara.terminal.ksoap2.zKSoap2 uses.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 20000;

	private final Proxy proxy;
	private final String url;

	public HttpTransportSE(String url)
	{
		this(null, url);
	}

	public HttpTransportSE(Proxy proxy, String url)
	{
		this.proxy = proxy;
		this.url = url;
	}

	/** Sends the envelope's request and reads the reply into it; an HTTP error status is an IOException. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		byte[] request = envelope.createRequest();
		URL u = new URL(url);
		HttpURLConnection c = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		try
		{
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			c.setUseCaches(false);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			c.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			c.setFixedLengthStreamingMode(request.length);
			OutputStream out = c.getOutputStream();
			try
			{
				out.write(request);
			}
			finally
			{
				out.close();
			}
			int status = c.getResponseCode();
			if (status / 100 != 2)
			{
				throw new IOException("HTTP " + status + " " + c.getResponseMessage() + " from " + url);
			}
			InputStream in = c.getInputStream();
			try
			{
				envelope.parseResponse(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			c.disconnect();
		}
	}
}
