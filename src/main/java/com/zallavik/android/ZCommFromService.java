/*
 * Service end of the binder link. As a ZIReceive stub it takes client calls, and zReceive hands
 * the bytes to the local ZReceiver. zRegister keeps one Sender per client name, wrapping that
 * client's ZIComeFrom callback, so the service can reach a client by name through zGetZSender.
 * zOnStartConnect passes the client's start signal to the event given to the constructor. The list
 * is guarded by locking mAddr. Each Sender locks itself, and zClose marks it removed, so a
 * reference kept elsewhere fails with ZRMIException instead of reaching a replaced client.
 */
package com.zallavik.android;

import android.os.RemoteException;

import com.zallavik.ZComm;
import com.zallavik.ZRMIException;
import com.zallavik.ZReceiver;
import com.zallavik.ZSender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 运行于服务内部的ZComm实现，管理各个已注册的发送者。
 */ 
public class ZCommFromService extends ZIReceive.Stub implements ZComm
{
	public interface ZEventOnStartConnect
	{
		void zOnStartConnect();
	}
	private final ZEventOnStartConnect mZEventOnStartConnect;
	private ZReceiver mZReceiver=null;
	/**
	 * 发送器类
	 * 发送器类的功能是可以发送一个对应目标的请求，并从得到指定目标的一个响应。
	 */ 
	public class Sender implements ZSender
	{
		public Sender(String AddrName, ZIComeFrom out)
		{
			mName=AddrName;
			mZIComeFrom=out;
		}
		/**
		 * Because this is synchronized, zClose waits for any send still running on this sender
		 * before marking it removed.
		 */
		synchronized public void zClose()
		{
			zIsRemove=true;
		}
		/**
		 * 发送一个byte数组给已注册的远程接收方，并将其处理结果返回。
		 */
		@Override
		synchronized public byte[] zSendTo(byte[] bData) throws ZRMIException 
		{
			// A closed sender stays closed: later sends always throw, even if the client registers
			// again under the same name.
			if( zIsRemove || null==mZIComeFrom )
				 throw new ZRMIException();
			try {
				return mZIComeFrom.zWrite(mName,bData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			throw new ZRMIException();
		}
		final String mName;
		final ZIComeFrom mZIComeFrom;
		private volatile boolean  zIsRemove=false;
	}
	private final List<Sender> mAddr=new ArrayList<Sender>();
	/**
	 * 将收到的报文交给本地接收者处理并返回结果；
	 * 没有接收者时返回null。
	 */
	@Override
	public byte[] zReceive(String sAddr, byte[] data) throws RemoteException 
	{
		// sAddr is not passed on, so the receiver cannot tell which client sent the data.
		if( null != mZReceiver )
		{
			return  mZReceiver.zCallBack(data);		
		}
		return null;
	}
	/**
	 * 通过名称查到一个发送者的引用
	 * @param name 发送者的注册名称。
	 */
	@Override
	public ZSender zGetZSender(String name)
	{
		synchronized(mAddr)
		{
			for(Sender sd: this.mAddr)
			{
				// Names are matched exactly, and the first match wins.
				if( sd.mName.equals(name) )
				{
					return sd;
				}
			}
		}
		return null;
	}
	/**
	 * 查询特殊的默认的发送者
	 */
	@Override
	public ZSender zGetZSenderDefault() 
	{
		// The service side has no default sender, so callers get null here.
		return null;
	}
	/**
	 * 注册一个发送者
	 * @param sName 指定注册发送者的指定名称，名称必须唯一
	 * @param wr 定义服务端的远程发送的返回接口
	 */
	@Override
	public boolean zRegister(String sName,ZIComeFrom wr)throws RemoteException 
	{
		// A null name or callback returns false. A name registered again is a client that came back:
		// its new callback replaces the old sender, which is closed.
		if( sName!=null && wr!=null)
		{
			synchronized(mAddr)
			{
				for(Sender sd: mAddr)
				{
					if( sd.mName.equals(sName) )
					{
						sd.zClose();
						// Removing inside the for-each works here only because the break leaves
						// the loop before the iterator is used again.
						mAddr.remove(sd);
						break;
					}
				}
				mAddr.add(new Sender(sName,wr));
			}
			return true;
		}
		return false;
	}
	/**
	 * 删除指定名称的已经注册的发送器。
	 */
	@Override
	public void zUnRegister(String sName) throws RemoteException
	{
		if( sName!=null )
		{
			synchronized(mAddr)
			{
				Iterator<Sender> iterator = mAddr.iterator();
				// The iterator lets every sender with the name be closed and removed, not just the
				// first.
				while( iterator.hasNext() )
				{
					Sender sd = iterator.next();
					if( sd.mName.equals(sName) )
					{
						sd.zClose();
						iterator.remove();
					}
				}
			}
		}
	}
	@Override
	public void zSetZReceiver(ZReceiver receiver) 
	{
		mZReceiver=receiver;
	}
	public ZCommFromService(ZEventOnStartConnect connect)
	{
		this.mZEventOnStartConnect=connect;
	}
	@Override
	public void zOnStartConnect() throws RemoteException {
		if( null != mZEventOnStartConnect )
		{
			mZEventOnStartConnect.zOnStartConnect();
		}
	}
}
