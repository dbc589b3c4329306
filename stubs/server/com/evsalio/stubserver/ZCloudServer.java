// Stand-in for the app's cloud server. One small HTTP server on 127.0.0.1 that also acts as an
// HTTP proxy (it answers absolute-form request URIs for any host), serving the SOAP operation
// commV1 of module ZComm and plain file downloads (TTS packs, published files). Requests are
// decrypted, unframed and answered with the project's own package classes.
//
//	ZCloudServer server = ZCloudServer.start();	// data from stubs/server under the working dir
//	server.useAsProxy();				// http.proxyHost / http.proxyPort -> this server
//	...
//	server.stop();
package com.evsalio.stubserver;

import com.caldara.zpackage.advertisement.v2.ZAdv_V1;
import com.caldara.zpackage.base.zCommEncrypt;
import com.caldara.zpackage.base.zPackage;
import com.caldara.zpackage.base.zPackageDef;
import com.caldara.zpackage.book.zBooksRead_V2;
import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.caldara.zpackage.exit.zExit_V1;
import com.caldara.zpackage.localbook.ZLocalBook_V1;
import com.caldara.zpackage.login.ZLogin_V3;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.resourcedown.zResource_V1;
import com.caldara.zpackage.user.ZUserInfo_V2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class ZCloudServer
{
	/** Scheme and host of the app's SERVICE_URL; used for published files. */
	public static final String SERVICE_BASE = "http://www.soap-host.example:2225";
	/** Path of the SOAP module the app posts to. */
	public static final String SOAP_PATH = "/axis2/services/ZComm";
	static final String FILES_DIR = "/files/";

	private final File mRoot;
	private final HttpServer mHttp;
	private final ExecutorService mThreads;
	private final ZCloudLibrary mLibrary;
	private final ZCloudPacks mPacks;
	private volatile int mPackDelayMs = 0;
	private final ZCloudAccounts mAccounts = new ZCloudAccounts();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final Map<String, Integer> mRequests = new HashMap<String, Integer>();
	private final List<String> mLocalBooks = new ArrayList<String>();
	private final List<String> mFailNext = new ArrayList<String>();
	private int mExits = 0;
	private final List<Integer> mTransModes = new ArrayList<Integer>();
	private String mUpdateText = null;
	private String mUpdateUrl = null;
	private boolean mUpdateWifiOnly = true;

	private ZCloudServer(File root) throws IOException
	{
		mRoot = root;
		mLibrary = new ZCloudLibrary(new File(root, "data"));
		mPacks = new ZCloudPacks(new File(root, "packs"));
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mThreads = Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "ZCloudServer");
			t.setDaemon(true);
			return t;
		});
		mHttp.setExecutor(mThreads);
		mHttp.createContext("/", this::zHandle);
	}

	// ---------------------------------------------------------------- public API

	/** Starts on an ephemeral loopback port with the data of {@link #defaultRoot()}. */
	public static ZCloudServer start() throws IOException
	{
		return start(defaultRoot());
	}

	/** Starts with the data under root (root/data = channel tree, root/packs = TTS packs). */
	public static ZCloudServer start(File root) throws IOException
	{
		ZCloudServer s = new ZCloudServer(root);
		s.mHttp.start();
		return s;
	}

	/**
	 * System property "stubserver.root" if set, else the first "stubs/server" holding a data folder
	 * in the working directory or one of its parents.
	 */
	public static File defaultRoot()
	{
		String prop = System.getProperty("stubserver.root");
		if (prop != null && prop.length() > 0)
		{
			return new File(prop);
		}
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		for (File d = dir; d != null; d = d.getParentFile())
		{
			File root = new File(d, "stubs/server");
			if (new File(root, "data").isDirectory())
			{
				return root;
			}
		}
		return new File(dir, "stubs/server");
	}

	/** Sets http.proxyHost=127.0.0.1 and http.proxyPort=port. */
	public static void setProxyProperties(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** Makes this server the HTTP proxy of the JVM (see {@link #setProxyProperties(int)}). */
	public void useAsProxy()
	{
		setProxyProperties(port());
	}

	public int port()
	{
		return mHttp.getAddress().getPort();
	}

	public File root()
	{
		return mRoot;
	}

	public void stop()
	{
		mHttp.stop(0);
		mThreads.shutdownNow();
	}

	/**
	 * Announces an app update at every later login: non-empty text with the APK URL ("" = none),
	 * downloaded only on Wi-Fi when wifiOnly. Null text switches the announcement off (default).
	 */
	public synchronized void setUpdate(String text, String apkUrl, boolean wifiOnly)
	{
		mUpdateText = text;
		mUpdateUrl = apkUrl;
		mUpdateWifiOnly = wifiOnly;
	}

	/** Slows the voice-pack downloads down, as over a slow link: delayMs after each 256 bytes. */
	public void setPackDelay(int delayMs)
	{
		mPackDelayMs = delayMs;
	}

	/** Serves data as a download (Content-Length set) and returns its URL on the service host. */
	public synchronized String publish(String name, byte[] data)
	{
		mFiles.put(name, data.clone());
		return SERVICE_BASE + FILES_DIR + name;
	}

	public ZCloudAccounts accounts()
	{
		return mAccounts;
	}

	/** Number of Exit_V1 packages received. */
	public synchronized int exits()
	{
		return mExits;
	}

	/** Every path reported by ZLocalBook_V1, in arrival order. */
	public synchronized List<String> localBooks()
	{
		return Collections.unmodifiableList(new ArrayList<String>(mLocalBooks));
	}

	/** Answers the next request entry with this package name with an error id, as a failed exchange. */
	public synchronized void failNext(String packageName)
	{
		mFailNext.add(packageName);
	}

	/** Number of request entries received with this package name (e.g. "zBR_V2"). */
	public synchronized int requests(String packageName)
	{
		Integer n = mRequests.get(packageName);
		return n == null ? 0 : n;
	}

	/** The translator reading mode of every zBR_V2 request entry, in arrival order. */
	public synchronized List<Integer> transModes()
	{
		return new ArrayList<Integer>(mTransModes);
	}

	// ---------------------------------------------------------------- HTTP

	private void zHandle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			path = path == null ? "" : path;
			if ("POST".equals(method) && path.equals(SOAP_PATH))
			{
				zSoap(ex);
			}
			else if ("GET".equals(method) && path.startsWith(ZCloudPacks.URL_DIR) && path.endsWith(ZCloudPacks.FORMAT))
			{
				String name = path.substring(ZCloudPacks.URL_DIR.length(), path.length() - ZCloudPacks.FORMAT.length());
				zSend(ex, 200, "application/zip", mPacks.zZip(name), mPackDelayMs);
			}
			else if ("GET".equals(method) && path.startsWith(FILES_DIR))
			{
				byte[] data;
				synchronized (this)
				{
					data = mFiles.get(path.substring(FILES_DIR.length()));
				}
				zSend(ex, 200, "application/octet-stream", data);
			}
			else
			{
				zSend(ex, 404, "text/plain", null);
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			zSend(ex, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private static void zSend(HttpExchange ex, int code, String type, byte[] data) throws IOException
	{
		zSend(ex, code, type, data, 0);
	}

	/** Sends data with a Content-Length, pausing delayMs after each 256 bytes; null data gives 404. */
	private static void zSend(HttpExchange ex, int code, String type, byte[] data, int delayMs) throws IOException
	{
		if (data == null)
		{
			code = code == 200 ? 404 : code;
			data = (code + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (data.length == 0)
		{
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		for (int i = 0; i < data.length; i += 256)
		{
			out.write(data, i, Math.min(256, data.length - i));
			out.flush();
			if (delayMs > 0)
			{
				try
				{
					Thread.sleep(delayMs);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		out.close();
	}

	// ---------------------------------------------------------------- SOAP

	private void zSoap(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		String[] call;
		try
		{
			call = zParseEnvelope(body);
		}
		catch (XMLStreamException e)
		{
			call = null;
		}
		if (call == null || call[2] == null)
		{
			zSendXml(ex, 500, zFault("soapenv:Client", "expected commV1 with ids and data"));
			return;
		}
		byte[] request;
		try
		{
			request = zCommEncrypt.zDecryptV1(Base64.getMimeDecoder().decode(call[2]));
		}
		catch (IllegalArgumentException e)
		{
			zSendXml(ex, 500, zFault("soapenv:Client", "data is not base64"));
			return;
		}
		byte[] reply = zCommEncrypt.zEncryptV1(zAnswerBatch(request, call[1], zBaseUrl(ex)));
		String ns = call[0] == null || call[0].length() == 0 ? "http://comm.example" : call[0];
		zSendXml(ex, 200, "<?xml version='1.0' encoding='utf-8'?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:commV1Response xmlns:ns=\"" + zEscape(ns) + "\"><ns:return>"
				+ Base64.getEncoder().encodeToString(reply)
				+ "</ns:return></ns:commV1Response></soapenv:Body></soapenv:Envelope>");
	}

	/** {namespace of commV1, ids, data} by local names; null when the body is not commV1. */
	private static String[] zParseEnvelope(byte[] body) throws XMLStreamException
	{
		XMLInputFactory f = XMLInputFactory.newDefaultFactory();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(body));
		String[] out = new String[3];
		boolean inBody = false;
		boolean inCall = false;
		while (r.hasNext())
		{
			if (r.next() != XMLStreamConstants.START_ELEMENT)
			{
				continue;
			}
			String name = r.getLocalName();
			if (!inBody)
			{
				inBody = "Body".equals(name);
			}
			else if (!inCall)
			{
				if (!"commV1".equals(name))
				{
					return null;
				}
				inCall = true;
				out[0] = r.getNamespaceURI();
				out[1] = "";
			}
			else if ("ids".equals(name) && "".equals(out[1]))
			{
				out[1] = r.getElementText().trim();
			}
			else if ("data".equals(name) && out[2] == null)
			{
				out[2] = r.getElementText();
			}
		}
		return inCall ? out : null;
	}

	/** scheme://host:port the client used (the absolute request URI or Host), for pack URLs. */
	private static String zBaseUrl(HttpExchange ex)
	{
		URI uri = ex.getRequestURI();
		if (uri.isAbsolute() && uri.getRawAuthority() != null)
		{
			return uri.getScheme() + "://" + uri.getRawAuthority();
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null && host.length() > 0 ? "http://" + host : SERVICE_BASE;
	}

	private static String zFault(String code, String text)
	{
		return "<?xml version='1.0' encoding='utf-8'?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + zEscape(text)
				+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	private static void zSendXml(HttpExchange ex, int code, String xml) throws IOException
	{
		zSend(ex, code, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String zEscape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- framing

	/**
	 * Request: int N, then up to N x {UTF name, int len, body}. Reply: one entry per request entry
	 * read, in order: {UTF name, int errId, [int len, body] when errId is 0}.
	 */
	private byte[] zAnswerBatch(byte[] request, String ids, String base) throws IOException
	{
		List<String> names = new ArrayList<String>();
		List<byte[]> bodies = new ArrayList<byte[]>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		try
		{
			for (int n = in.readInt(); n > 0; n--)
			{
				String name = in.readUTF();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				names.add(name);
				bodies.add(body);
			}
		}
		catch (EOFException | NegativeArraySizeException e)
		{
			// Entries the client could not serialize are left out; answer those read.
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++)
		{
			boolean fail;
			synchronized (this)
			{
				Integer n = mRequests.get(names.get(i));
				mRequests.put(names.get(i), n == null ? 1 : n + 1);
				fail = mFailNext.remove(names.get(i));
			}
			byte[] reply = fail ? null : zAnswer(names.get(i), bodies.get(i), ids, base);
			out.writeUTF(names.get(i));
			if (reply == null)
			{
				out.writeInt(zPackageDef.zErrID_NULL);
			}
			else
			{
				out.writeInt(zPackageDef.zOK);
				out.writeInt(reply.length);
				out.write(reply);
			}
		}
		out.close();
		return bytes.toByteArray();
	}

	/** The serialized reply body for one request entry, or null (errId zErrID_NULL). */
	private byte[] zAnswer(String name, byte[] body, String ids, String base)
	{
		ZCloudAccounts.Account user = mAccounts.byToken(ids);
		switch (name)
		{
			case ZLogin_V3.NAME:
				return zLogin(body);
			case zExit_V1.NAME:
			{
				zExit_V1 pack = new zExit_V1();
				synchronized (this)
				{
					mExits++;
				}
				return zReply(pack);
			}
			case ZAdv_V1.NAME:
			{
				ZAdv_V1 pack = new ZAdv_V1();
				if (!zRead(pack, body))
				{
					return null;
				}
				pack.zServerSetInput(null, -1, null, -1, -1, null);
				return zReply(pack);
			}
			case zBooksRead_V2.NAME:
			{
				zBooksRead_V2 pack = new zBooksRead_V2();
				if (!zRead(pack, body))
				{
					return null;
				}
				synchronized (this)
				{
					mTransModes.add(pack.zServerModeTrans());
				}
				mLibrary.zReadBook(pack, user != null);
				return zReply(pack);
			}
			case ZBooksBrower_V3.NAME:
			{
				ZBooksBrower_V3 pack = new ZBooksBrower_V3();
				if (!zRead(pack, body))
				{
					return null;
				}
				mLibrary.zBrowse(pack);
				return zReply(pack);
			}
			case zMessage_V1.NAME:
			{
				zMessage_V1 pack = new zMessage_V1();
				// The class's reader reports false even when it has read the list, so only the
				// list it fills is used.
				zRead(pack, body);
				pack.zServerSetMessage(mAccounts.zExchange(user, pack.zServerGetMessage()));
				return zReply(pack);
			}
			case ZUserInfo_V2.NAME:
			{
				ZUserInfo_V2 pack = new ZUserInfo_V2();
				if (user == null || !zRead(pack, body))
				{
					return null;
				}
				pack.zServerSetUserName(user.name());
				pack.zServerSetLoginTime(user.lastLogin());
				pack.zServerSetIntegration(user.points());
				pack.zServerSetMoneyJiao(user.balanceJiao());
				return zReply(pack);
			}
			case zResource_V1.NAME:
			{
				zResource_V1 pack = new zResource_V1();
				pack.zSetData(mPacks.zList(base));
				return zReply(pack);
			}
			case ZLocalBook_V1.NAME:
			{
				ZLocalBook_V1 pack = new ZLocalBook_V1();
				if (!zRead(pack, body))
				{
					return null;
				}
				synchronized (this)
				{
					Collections.addAll(mLocalBooks, pack.zServerGetBook());
				}
				return zReply(pack);
			}
			default:
				return null;
		}
	}

	private byte[] zLogin(byte[] body)
	{
		ZLogin_V3 pack = new ZLogin_V3();
		if (!zRead(pack, body))
		{
			return null;
		}
		ZCloudAccounts.Account a = mAccounts.zLogin(pack.zServerGetUser(), pack.zServerGetIMEI());
		pack.zServerSetLoginState(ZLogin_V3.RLOGIN_OK);
		pack.zServerSetUserName(a.name());
		pack.zServerSetIds(a.token());
		String text;
		String url;
		boolean wifiOnly;
		synchronized (this)
		{
			text = mUpdateText;
			url = mUpdateUrl;
			wifiOnly = mUpdateWifiOnly;
		}
		pack.zServerSetVersionLatest(text, "", url, wifiOnly);
		return zReply(pack);
	}

	private static boolean zRead(zPackage pack, byte[] body)
	{
		return pack.zGetRequestPackage().zDeserialize(body);
	}

	private static byte[] zReply(zPackage pack)
	{
		return pack.zGetResponsePackage().zSerialize();
	}
}
