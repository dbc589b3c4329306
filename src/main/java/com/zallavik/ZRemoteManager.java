/*
 * Keeps the list of connected peer nodes, each held as a name, a ZServices proxy and the sender
 * that reaches it. Peers call zConnet and zUnConnet on it as a ZIRemoteManager to register or
 * unregister themselves. The local node adds entries the same way through zAddRemoteService. Every
 * change happens under the list's lock, and readers get an array copy.
 */
package com.zallavik;

import com.dravono.ZLog;

import java.util.ArrayList;

/**
 * 远程代理管理器
 * 
 */
public class ZRemoteManager extends ZUnicastRemoteObject implements ZIRemoteManager
{
	private static final long serialVersionUID = -7863382039771979454L;
	private final ArrayList<zRemoteService> mZRemoteServices = new ArrayList<zRemoteService>();
	private final ZProxy mProxy;

	public ZRemoteManager(ZProxy proxy)
	{
		mProxy = proxy;
	}

	@Override
	public boolean zConnet(String name)
	{
		if (name == null)
			return false;
		// The sender is found by the peer's name; a null sender is logged, and the add below then
		// returns false.
		ZSender sender = mProxy.zGetZComm().zGetZSender(name);
		ZServices service = (ZServices) ZUtil.zGetInterface(ZServices.class, mProxy.newZInvoke(ZServices.class, name));
		if (sender == null)
			ZLog.error("null sender");
		return zAddRemoteService(name, service, sender);
	}

	@Override
	public boolean zUnConnet(String name)
	{
		return zRemoveRemoteService(name);
	}

	public zRemoteService[] zGetRemoteServices()
	{
		synchronized (mZRemoteServices)
		{
			// Returns a copy so that callers can iterate without holding the lock.
			return mZRemoteServices.toArray(new zRemoteService[mZRemoteServices.size()]);
		}
	}

	public boolean zAddRemoteService(String name, ZServices service, ZSender sender)
	{
		// Returns false when any part is null; otherwise the new entry replaces any entry with the
		// same name.
		return name == null || service == null || sender == null ? false : zAddRemoteService(new zRemoteService(name, service, sender));
	}

	private boolean zAddRemoteService(zRemoteService s)
	{
		if (s != null)
		{
			synchronized (mZRemoteServices)
			{
				// a node that connects again replaces its old entry and sender
				for (zRemoteService is : mZRemoteServices)
				{
					if (is.mName.equals(s.mName))
					{
						mZRemoteServices.remove(is);
						// The break stops the loop right after the removal, before the changed
						// list is iterated again.
						break;
					}
				}
				mZRemoteServices.add(s);
				return true;
			}
		}
		else
			return false;
	}

	public boolean zRemoveRemoteService(String name)
	{
		if (name != null)
		{
			synchronized (mZRemoteServices)
			{
				for (zRemoteService s : mZRemoteServices)
				{
					if (s.mName.equals(name))
					{
						mZRemoteServices.remove(s);
						return true;
					}
				}
			}
		}
		return false;
	}

	public class zRemoteService implements ZServices
	{
		private final String mName;
		private final ZServices mService;
		private final ZSender mSender;

		private zRemoteService(String name, ZServices service, ZSender sender)
		{
			mName = name;
			mService = service;
			mSender = sender;
		}

		public String zGetName()
		{
			return mName;
		}

		public ZSender zGetSender()
		{
			return mSender;
		}

		@Override
		public boolean zIsHave(Class<?> cls)
		{
			if (cls == null)
				return false;
			// ZServices types are answered true without a network call, since each node's
			// ZLocalService is in its own set; other classes are asked of the peer.
			return ZServices.class.isAssignableFrom(cls) ? true : mService.zIsHave(cls);
		}
	}
}
