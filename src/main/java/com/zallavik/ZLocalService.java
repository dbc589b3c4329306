/*
 * Serves the calls that reach this node: it keeps the set of local service objects and answers
 * each serialized request that arrives through zCallBack. zAdd and zRemove change the set under
 * its lock, and the constructor puts the registry itself in the set. zCallBack decodes a call with
 * ZUtil and runs it on every registered object that implements the called remote interface. The
 * first non-null result goes back serialized; a serialized ZRMIException goes back when decoding
 * fails or when a call fails.
 */
package com.zallavik;

import com.dravono.ZLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 本地服务
 * 
 */
public class ZLocalService extends ZUnicastRemoteObject implements ZServices, ZReceiver
{
	private static final long serialVersionUID = 2614374493256426097L;

	/**
	 * Holds at most one object of each concrete class, since zAdd rejects a second one of the same
	 * class.
	 */
	private final Set<ZUnicastRemoteObject> mServices = new HashSet<ZUnicastRemoteObject>();

	public ZLocalService()
	{
		// The registry implements ZServices, so it answers the zIsHave queries that other nodes
		// send here through zCallBack.
		mServices.add(this);
	}

	public boolean zAdd(ZUnicastRemoteObject service)
	{
		if (service != null)
		{
			synchronized (mServices)
			{
				for (ZUnicastRemoteObject uc : mServices)
				{
					// Classes must match exactly, so a subclass of a registered class is still
					// accepted.
					if (uc.getClass().equals(service.getClass()))
					{
						ZLog.warn(service.getClass().getName() + " has existed.");
						return false;
					}
				}
				mServices.add(service);
				return true;
			}
		}
		else
			return false;
	}

	public void zRemove(ZUnicastRemoteObject service)
	{
		if (service != null)
		{
			synchronized (mServices)
			{
				mServices.remove(service);
			}
		}
	}

	public void zRemove(Class<? extends ZUnicastRemoteObject> cls)
	{
		synchronized (mServices)
		{
			for (ZUnicastRemoteObject c : mServices)
			{
				// Matches the exact class and removes only the first match; the break ends the
				// loop before the changed set is iterated again.
				if (cls.equals(c.getClass()))
				{
					mServices.remove(c);
					break;
				}
			}
		}
	}

	public void zClose()
	{
		synchronized (mServices)
		{
			// This also drops the registry itself, so zIsHave answers false for every class
			// afterwards.
			mServices.clear();
		}
	}

	@Override
	public boolean zIsHave(Class<?> cls)
	{
		synchronized (mServices)
		{
			for (ZUnicastRemoteObject c : mServices)
			{
				// Unlike zAdd and zRemove, any subclass or implementation counts here.
				if (cls.isAssignableFrom(c.getClass()))
					return true;
			}
			return false;
		}
	}

	@Override
	public byte[] zCallBack(byte[] data)
	{
		ZUtil.ZInvokeData ivd = null;
		try
		{
			// When decoding fails, ivd stays null and the reply falls through to the serialized
			// ZRMIException at the end.
			ivd = ZUtil.zZRMIParameterDeserialize(data);
		}
		catch (ZRMIException e)
		{
			e.printStackTrace();
		}
		// only the methods of remote interfaces can be called
		if (ivd != null && ivd.method != null && ivd.cls.isInterface() && ZRemote.class.isAssignableFrom(ivd.cls))
		{
			// Every matching object gets the call, not just the first one.
			ArrayList<Object> clsserver = new ArrayList<Object>();
			for (ZUnicastRemoteObject c : mServices)
			{
				if (ivd.cls.isAssignableFrom(c.getClass()))
					clsserver.add(c);
			}
			Object rr = null;
			boolean failed = false;
			for (Object cc : clsserver)
			{
				try
				{
					Object r = ivd.method.invoke(cc, ivd.args);
					// Keeps the first non-null result; for example, if two services return null
					// and "x", the reply is "x".
					if (rr == null)
						rr = r;
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					failed = true;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
					failed = true;
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
					failed = true;
				}
			}

			// a call that failed answers ZRMIException, as below
			if (!failed)
				try
				{
					// A null result is sent back as null bytes because zZRMIReturnSerialize throws
					// on null; ZInvoke then returns null to the caller.
					return rr == null ? null : ZUtil.zZRMIReturnSerialize(rr);
				}
				catch (ZRMIException e)
				{
					e.printStackTrace();
				}
		}

		byte[] bs = null;
		try
		{
			// This is the reply for undecodable, non-remote and failed calls; bs stays null only
			// if this serialization itself fails.
			bs = ZUtil.zZRMIReturnSerialize(new ZRMIException());
		}
		catch (ZRMIException e1)
		{
			e1.printStackTrace();
		}

		return bs;
	}
}
