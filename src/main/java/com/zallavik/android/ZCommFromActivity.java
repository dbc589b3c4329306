/*
 * Client end of the binder link to the service. The constructor binds by action inside the app's
 * package. On connection it registers a ZIComeFrom callback under mName, fires the service's start
 * hook, then posts the connected notice through a Handler. Outgoing bytes go through Sender or
 * SenderDefault to the service's zReceive, tagged with mName. Calls from the service arrive at
 * ZReceiveFromRemote and go to the ZReceiver set by zSetZReceiver. Both senders lock on mSender,
 * and ZBindServiceRelease clears the service reference under that lock, so a send already running
 * ends before the reference is dropped.
 */
package com.zallavik.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dravono.ZLog;
import com.zallavik.ZComm;
import com.zallavik.ZRMIException;
import com.zallavik.ZReceiver;
import com.zallavik.ZSender;

/**
 * ZComm的实现类
 */ 
public class ZCommFromActivity implements ZComm
{
	/**
	 * 这个接口规范执行在建立连接之后要做的事情，如果需要。
	 */ 
	public interface ZCommFromActivityOnConnected
	{
		public void zCommOnConnected();
	}
	private ZCommFromActivityOnConnected mZCommFromActivityOnConnected=null;
	/**
	 * 发送者接口
	 */
	class Sender implements ZSender
	{
		/**
		 * 必须为Sender提供此方法，发送并返回结果
		 */
		@Override
		public byte[] zSendTo(byte[] bData) throws ZRMIException 
		{
			// Both sender types lock the same mSender object, so sends from the two are serialized
			// with each other and with the reference being cleared on release.
			synchronized(mSender)
			{
				if( null != mIZReaderService)
				{
					try {
						return mIZReaderService.zReceive(mName,bData);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Reached both when no service is bound and when the remote call failed, so
				// callers see a ZRMIException in either case.
				throw new ZRMIException();
			}
		}
	}
	/**
	 * 一个特殊的发送者
	 */
	class SenderDefault implements ZSender
	{
		/**
		 * 和Sender一样，不同之处在于发送失败时会记录错误日志。
		 */
		@Override
		public byte[] zSendTo(byte[] bData) throws ZRMIException 
		{
			synchronized(mSender)
			{
				if( null != mIZReaderService)
				{
					try {
						return mIZReaderService.zReceive(mName,bData);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				ZLog.error(mName);
				throw new ZRMIException();
			}
		}
	}
	/**
	 * 发送者
	 */
	private final Sender mSender=new Sender();
	/**
	 * 特殊的发送者
	 */
	private final ZSender mZSenderDefault=new SenderDefault();
	/**
	 * 处理来自服务的数据的接收者
	 */
	private volatile ZReceiver mZReceiver=null;
	/**
	 * 远程接口的代理对象
	 */
	private volatile ZIReceive mIZReaderService=null;
	private final ZReceiveFromRemote mZReceiveFromRemote=new ZReceiveFromRemote();
	/**
	 * 接收来自AIDL方面的响应
	 */
	class ZReceiveFromRemote extends ZIComeFrom.Stub
	{
		/**
		 * 这是一个回调方法，在有消息进入时交给注册的接收者处理。
		 */
		@Override
		public byte[] zWrite(String sAddr, byte[] data) throws RemoteException 
		{
			// With no receiver set, the service gets null back for its call.
			if( null != mZReceiver )
			{
				return  mZReceiver.zCallBack(data);
			}
			return null;
		}
	}
	private final String mName;
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		/**
		 * 和服务建立连接
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ZLog.info("onServiceConnected() ComponentName="+className+"IBinder="+service);
			mIZReaderService=ZIReceive.Stub.asInterface(service);
			if( null != mIZReaderService )
			{
				try 
				{
					// Registration comes before zOnStartConnect, so the service already holds a
					// sender for mName when its start hook runs. A name registered again
					// replaces the old sender.
					mIZReaderService.zRegister(mName,mZReceiveFromRemote);
					mIZReaderService.zOnStartConnect();
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
			}
			// Handler() with no Looper argument uses the current thread's Looper.
			// ServiceConnection callbacks run on the main thread, so zCommOnConnected runs later
			// on the main thread, after this method returns.
			if( null != mZCommFromActivityOnConnected )
			{
				Handler mhandler=new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						// The listener is checked again when the message runs, because it may have
						// been cleared in between.
						if( null != mZCommFromActivityOnConnected )
						{
							mZCommFromActivityOnConnected.zCommOnConnected();
						}
					}
				};
				// handleMessage ignores the message code, so the 2 has no effect.
				mhandler.sendEmptyMessage(2);
			}
		}
		/**
		 * 断开连接
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			ZLog.info("onServiceDisconnected() ComponentName="+className);
			// After a disconnect both senders throw ZRMIException until the service connects
			// again.
			mIZReaderService=null;
		}
	};
    public String zGetName()
    {
		return mName;
    }
	public ZCommFromActivity(String name,Context context, String sServiceName,ZCommFromActivityOnConnected onconnect)
	{
		mName=name;
		mContext=context;
		mZCommFromActivityOnConnected = onconnect;
		// BIND_AUTO_CREATE creates the service if it is not running. The connection callback fires
		// only after this constructor has returned.
		mContext.bindService(new Intent(sServiceName).setPackage(mContext.getPackageName()),mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public ZSender zGetZSenderDefault()
	{
		return this.mZSenderDefault;
	}
	@Override
	public ZSender zGetZSender(String addr) 
	{
		// The address is ignored: every address gets the same sender, which always sends to the
		// service under this client's own name.
		return mSender;
	}
	@Override
	public void zSetZReceiver(ZReceiver receiver)
	{
		mZReceiver=receiver;
	}	
	public void ZBindServiceRelease()
	{
		// mConnection is nulled at the end, so a second release does nothing and this object can't
		// be bound again.
		if( null != mConnection )
		{
			if (null != mIZReaderService)
			{
				try {
					// Unregistering comes before the reference is dropped, while a service
					// reference is still at hand, so the service stops calling back into this
					// client.
					mIZReaderService.zUnRegister(mName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			synchronized (mSender)
			{
				mIZReaderService=null;
			}
			mContext.unbindService(mConnection);
			mConnection=null;
		}
	}
	private final Context mContext;
}
