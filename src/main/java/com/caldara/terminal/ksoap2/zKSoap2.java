/*
 * Sends SOAP 1.1 calls to a web service made from a fixed base URL plus a module name. On each
 * failed attempt it switches between a direct connection and an HTTP proxy, and it keeps retrying
 * until a time budget runs out. Callers queue named parameters with zAddParameter and then call
 * zGetResponse. response builds the transport, envelope and body from the shared module, namespace
 * and parameter queue. The static helpers report Wi-Fi state and the active network from the
 * system connectivity service.
 */
package com.caldara.terminal.ksoap2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**通信
 * 
 */
public class zKSoap2 {
	private class Param{
		public String Name;
		public Object Value;
		public Param(String n, Object v){
			Name = n;
			Value = v;
		}
	}
	
	private static final String SERVICE_URL = "http://www.soap-host.example:2225/axis2/services/";
	private  String SERVICE_NS = "http://login.app.example";
	private  String SERVICE_MODULE = "ZLogin";
	/**
	 * Parameters stay queued across calls to zGetResponse until zReset clears them, and they are
	 * sent in insertion order; duplicate names are all sent.
	 */
	private Queue<Param> mParams = new LinkedList<Param>();
	/**
	 * Total time budget in milliseconds for the retry loop in zGetResponse, not a per-request
	 * socket timeout.
	 */
	private long TimeOutMs = 30000;// 30 seconds
	private final Context mContext;

    /**构造函数
     * @param context
     * @param name_module
     * @param namespace
     */
    public zKSoap2(Context context,  String name_module, String namespace){
    	mContext = context;
    	SERVICE_MODULE = name_module;
    	SERVICE_NS = namespace;
    	mParams.clear();
    }

    /**设置名称空间
     * @param ns
     */
    public void zSetNameSpace(String ns) {
        SERVICE_NS = ns;
    }

    public void zSetModuleName(String name) {
        SERVICE_MODULE = name;
    }
	
    /**添加参数
     * @param name
     * @param Val
     */
    public void zAddParameter(String name, Object Val){
		mParams.add(new Param(name, Val));
	}
	
    /**重置参数
     * 
     */
    public void zReset(){
		mParams.clear();
	}
		
	public enum NET {
		NONE, WAP, WIFI;
	}
    /**发送数据
     * @param methodName
     * @return response
     * @throws zKSoap2TimeOutException
     */
    public Object zGetResponse(String methodName) throws zKSoap2TimeOutException {
		NET net = getnet();
		long st = System.currentTimeMillis();
		// The budget is checked only before each attempt, so a slow last attempt can finish after
		// the 30 seconds are up.
		while(System.currentTimeMillis() - st < TimeOutMs){
			try{
				return	response(methodName, net);
			}catch (SocketException e) {
				e.printStackTrace();
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs after every attempt, a successful return included, and flips the route: a
				// failed Wi-Fi attempt retries through the proxy, and a failed proxy attempt
				// retries directly.
				if(NET.WIFI == net){
		        	net = NET.WAP;
		        }else{
		        	net = NET.WIFI;
		        }
			}
			
		}
		// Reached only when no attempt within the budget returned; the last exception is not
		// passed on.
		throw new zKSoap2TimeOutException();
	}

    /**解base64
     * @param str
     * @return byte[] 
     */
    public byte[] zBase64Decode(String str){
		return Base64.decode(str);
	}
	private Object response(String methodName, NET net) throws IOException, XmlPullParserException {
		
		String url = SERVICE_URL + SERVICE_MODULE;
		HttpTransportSE ht; 
		if(NET.WIFI == net){
			ht = new HttpTransportSE(url);
		}else{
			// The WAP route uses the system default proxy; when that has no host or its port is
			// -1, a fixed address on port 80 is used instead.
			String host = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			if((host == null)||(-1 == port)){
				Log.i("ERR:" + android.net.Proxy.getDefaultHost(), "" + android.net.Proxy.getDefaultPort());
				host =  "10.0.0.172";
				port = 80;
			}
			Log.i("" + host, "" + port);
			final SocketAddress saddr = new InetSocketAddress(host, port);
			final java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, saddr);
			ht = new HttpTransportSE(proxy, url);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		SoapObject soapobject = new SoapObject(SERVICE_NS, methodName);
		// Each queued parameter becomes a child property of the request element, which is named
		// after methodName in SERVICE_NS.
		for(Param param: mParams){
			soapobject.addProperty(param.Name, param.Value);
		}
		envelope.bodyOut = soapobject;
		// Registering MarshalBase64 lets byte[] parameter values be written as base64 text.
		MarshalBase64 marshal = new MarshalBase64();
		marshal.register(envelope);
		// The SOAP action is passed as null; getResponse returns the parsed result of the response
		// body.
		ht.call(null, envelope);
		return envelope.getResponse();
	}
		
	/**
	 * Returns WIFI only when a network whose type name is "WIFI" is connected; a null context, a
	 * missing service or no such network all give WAP.
	 */
	private NET getnet(){
		if(mContext == null){
			return NET.WAP;
		}
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return NET.WAP;
		}
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if(infos != null){
			for(int i = 0; i < infos.length; i++){
				if((infos[i].getTypeName().equals("WIFI")) &&
						(infos[i].isConnected())){
					return NET.WIFI;
				}
			}
		}
		return NET.WAP;
	}
	
    /**WIFI是否连接
     * @param context
     * @return is wifi
     */
    public static boolean zIsWifiConnected(Context context){
		// Same check as getnet, returned as a boolean; false for a null context or a missing
		// service.
		if(context == null){
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return false;
		}
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if(infos != null){
			for(int i = 0; i < infos.length; i++){
				if((infos[i].getTypeName().equals("WIFI")) &&
						(infos[i].isConnected())){
					return true;
				}
			}
		}
		return false;
	}
	
    /**获取网络状态
     * @param context
     * @return networkInfo 
     */
    public static NetworkInfo zGetNetworkInfo(Context context){
		// Null for a null context or a missing service, otherwise whatever getActiveNetworkInfo
		// gives, which is null when no network is active.
		if(context == null){
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return null;
		}
		return cm.getActiveNetworkInfo();
	}
	
}
