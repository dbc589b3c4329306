/*
 * Holds one ZProxy per process in static fields that every activity shares. zCreate starts a
 * ZCommFromActivity once and stores the ready listener. When the connected notice arrives,
 * ZONConnected builds the proxy, connects it to ZXReaderService_d's simple name, calls the
 * listener once and clears it. zCreate returns the current proxy, which is null until the
 * connection completes. zClose disconnects, releases the binding and clears every field, so a
 * later zCreate starts over.
 */
package com.zallavik.android;

import android.content.Context;

import com.zallavik.ZComm;
import com.zallavik.ZProxy;
import com.evsalio.service.ZXReaderService_d;

public class ZProxyActivity extends ZProxy
{
	/**
	 * 在得到ZProxy对象后的事件处理规范。
	 */ 
	public interface ZOnProxyActivityReady
	{
		public void zOnProxyActivityReady(ZProxy proxy);
	}
	/**
	 * 接收来自ZCommFromActivity的数据连接成功的链接消息，启动连接。
	 */
	static class ZONConnected implements ZCommFromActivity.ZCommFromActivityOnConnected
	{
		@Override
		public void zCommOnConnected() 
		{
			if(null != ZProxyActivity.mZCommFromActivity )
			{
				ZProxyActivity.mZProxy  = new ZProxyActivity(ZProxyActivity.mZCommFromActivity.zGetName(),
						ZProxyActivity.mZCommFromActivity);
				ZProxyActivity.mZProxy.zConnet(ZXReaderService_d.class.getSimpleName());
				if( null != ZProxyActivity.mZOnProxyActivityReady )
				{
					ZProxyActivity.mZOnProxyActivityReady.zOnProxyActivityReady(ZProxyActivity.mZProxy);
					// Clearing the listener makes sure it is called at most once for each
					// connection.
					ZProxyActivity.mZOnProxyActivityReady = null;
				}
			}
		}
		
	}
	public ZProxyActivity(String Addr, ZComm comm) 
	{
		super(Addr, comm);
	}
	private static volatile ZProxy mZProxy=null;
	private static volatile ZCommFromActivity mZCommFromActivity=null;
	private static volatile ZOnProxyActivityReady mZOnProxyActivityReady=null;
	public static ZProxy zCreate(String addr, Context context, String serviceAction,ZOnProxyActivityReady onready) 
	{
		// While a connection exists, later calls keep the first listener, drop their own, and only
		// get the current proxy back.
		if( null == mZCommFromActivity )
		{
			// If any argument is null, nothing is started and the current proxy, possibly null, is
			// returned.
			if( addr != null && context != null && serviceAction != null )
			{
				mZCommFromActivity = new ZCommFromActivity(addr,context, serviceAction,new ZONConnected());
				mZOnProxyActivityReady = onready;
			}
		}
		return mZProxy;
	}
	public static ZProxy zGet()
	{
		return mZProxy;
	}
	public static void zClose()
	{
		if( mZProxy != null )
		{
			mZProxy.zUnConnet(ZXReaderService_d.class.getSimpleName());
		}
		if( mZCommFromActivity != null )
		{
			mZCommFromActivity.ZBindServiceRelease();
			mZCommFromActivity = null;
		}
		mZOnProxyActivityReady = null;
		mZProxy = null;
	}
}
