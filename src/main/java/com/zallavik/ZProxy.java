/*
 * Joins one named node to its peers. The constructor makes the node's ZLocalService the receiver
 * of ZComm and registers a ZRemoteManager in it, so peers can register and unregister through
 * ZIRemoteManager calls. zConnet asks the peer behind the default sender to record this node, then
 * records the peer locally. zLookup and newZInvoke hand out dynamic proxies whose ZInvoke handler
 * serializes each call and sends it to a connected node that has the interface.
 */
package com.zallavik;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 代理类
 * 
 */
public class ZProxy
{
	/**
	 * Receives every incoming call through ZComm; zBind and zUnBind change what it can serve.
	 */
	private final ZLocalService mZLocalService = new ZLocalService();
	private final String mName;
	private final ZComm mZComm;
	private final ZRemoteManager mZRemoteManager;

	/**
	 * 代理服务
	 * 
	 * @param myname
	 *            本节点的名称
	 * @param comm
	 *            通信沟通对象
	 */
	public ZProxy(String myname, ZComm comm)
	{
		mName = myname;
		mZComm = comm;
		mZRemoteManager = new ZRemoteManager(this);
		// The receiver is set first and the manager is added after it, which lets remote zConnet
		// and zUnConnet calls reach the manager through zCallBack.
		mZComm.zSetZReceiver(mZLocalService);
		mZLocalService.zAdd(mZRemoteManager);
	}

	/**
	 * 加入本地服务
	 * 
	 * @param service
	 *            实现了ZUniCastRemoteObject类的实例
	 * @return 如果加入的模版的实例与已经存在的实例重复则会返回失败 false 否则返回true
	 */
	public <T extends ZUnicastRemoteObject> boolean zBind(T service)
	{
		return service == null ? false : mZLocalService.zAdd(service);
	}

	/**
	 * 解除本地服务
	 * 
	 * @param service
	 *            实现了ZUniCastRemoteObject类的实例
	 */
	public <T extends ZUnicastRemoteObject> void zUnBind(T service)
	{
		mZLocalService.zRemove(service);
	}

	public String zGetName()
	{
		return mName;
	}

	public ZComm zGetZComm()
	{
		return mZComm;
	}

	/**
	 * 服务查询
	 * 
	 * @param cls
	 * @return 成功返回远程服务组件的引用，否则返回null
	 */
	public <T extends ZRemote> T zLookup(Class<T> cls)
	{
		// Works on a snapshot array, so connections made or dropped during the lookup are not
		// seen.
		ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
		if (rss == null)
			return null;
		else
		{
			boolean isHave = false;
			try
			{
				for (ZRemoteManager.zRemoteService s : rss)
				{
					// Unless cls is a ZServices type, each check is a remote zIsHave call on that
					// node.
					if (s.zIsHave(cls))
					{
						isHave = true;
						break;
					}
				}
				if (!isHave)
					return null;
				// The handler has no node, so each later call picks the first node that has the
				// service at call time, not the node found here.
				return (T) ZUtil.zGetInterface(cls, new ZInvoke(cls));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
	}

	public ZInvoke newZInvoke(Class<? extends ZRemote> cls, String node)
	{
		return new ZInvoke(cls, node);
	}

	/**
	 * 连接远程代理服务器
	 * 
	 * @param name
	 *            代理服务器名
	 * @return true 成功连接 false 连接失败
	 */
	public boolean zConnet(String name)
	{
		if (name == null)
			return false;
		try
		{
			ZSender sender = mZComm.zGetZSenderDefault();
			if (sender == null)
				return false;

			// Asks the peer's ZRemoteManager to register this node under mName. An answer that is
			// not a Boolean throws ZRMIException, which is caught below and gives false.
			byte[] r = sender.zSendTo(ZUtil.zZRMIParameterSerialize(ZIRemoteManager.class, ZIRemoteManager.class.getMethod("zConnet", String.class), new Object[] { mName }));
			Object or = ZUtil.zZRMIReturnDeserialize(r);
			if (or instanceof Boolean)
			{
				if (!(Boolean) or)
					return false;
			}
			else
				throw new ZRMIException();
			// This proxy is bound to name, so zIsHave queries go only to that peer's
			// ZLocalService.
			ZServices service = (ZServices) ZUtil.zGetInterface(ZServices.class, new ZInvoke(ZServices.class, name));
			ZSender subsender = mZComm.zGetZSender(name);
			return service == null || subsender == null ? false : mZRemoteManager.zAddRemoteService(name, service, subsender);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (ZRMIException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean zUnConnet(String name)
	{
		ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
		if (rss == null)
			return false;
		if (name == null)
			return false;
		for (ZRemoteManager.zRemoteService s : rss)
		{
			if (name.equals(s.zGetName()))
			{
				// Drops the local entry first, then sends the unregister call over that entry's
				// own sender.
				mZRemoteManager.zRemoveRemoteService(name);
				ZSender sender = s.zGetSender();
				try
				{
					byte[] data = ZUtil.zZRMIParameterSerialize(ZIRemoteManager.class, ZIRemoteManager.class.getMethod("zUnConnet", String.class), new Object[] { mName });
					sender.zSendTo(data);
					return true;
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (ZRMIException e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
		// Also returns true when no connected node has that name.
		return true;
	}

	class ZInvoke implements InvocationHandler
	{
		private final Class<? extends ZRemote> mClass;
		/**
		 * the node a node's service query goes to; null: the first node that has the service
		 */
		private final String mNode;

		ZInvoke(Class<? extends ZRemote> cls)
		{
			this(cls, null);
		}

		ZInvoke(Class<? extends ZRemote> cls, String node)
		{
			mClass = cls;
			mNode = node;
		}

		/**
		 * Sends the call to the first connected node that matches mNode (when set) and reports
		 * having mClass.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
			if (rss == null)
				return null;
			for (ZRemoteManager.zRemoteService s : rss)
			{
				// zIsHave may cost a network round trip per node on every call.
				if ((mNode == null || mNode.equals(s.zGetName())) && s.zIsHave(mClass))
				{
					byte[] data = ZUtil.zZRMIParameterSerialize(mClass, method, args);
					byte[] rd = s.zGetSender().zSendTo(data);
					// A null reply stands for a null result, matching zCallBack's reply.
					if (rd == null)
						return rd;
					else
					{
						Object or = ZUtil.zZRMIReturnDeserialize(rd);
						// A ZRMIException sent back by the remote side is rethrown to the caller
						// of the proxy.
						if (ZRMIException.class.isAssignableFrom(or.getClass()))
							throw (ZRMIException) or;
						else
							return or;
					}
				}
			}
			// Thrown when no node matched, including when mNode is not connected.
			throw new ZRMIException();
		}
	}
}
