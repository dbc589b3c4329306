/*
 * Keeps one process-wide ZProxy in a static field. zCreate builds it on the first call that has a
 * non-null address and endpoint, and zClose drops it.
 */
package com.zallavik.android;

import com.zallavik.ZComm;
import com.zallavik.ZProxy;

/**
 * 服务端的ZProxy，与ZProxyActivity对应。
 */
public class ZProxyService extends ZProxy
{
	private static volatile ZProxy mZProxy = null;

	public ZProxyService(String addr, ZComm comm)
	{
		super(addr, comm);
	}

	public static ZProxy zCreate(String addr, ZComm comm)
	{
		// Once built, later calls ignore their arguments and return the same proxy; before that,
		// invalid arguments return null.
		if (null == mZProxy && addr != null && comm != null)
			mZProxy = new ZProxyService(addr, comm);
		return mZProxy;
	}

	public static void zClose()
	{
		mZProxy = null;
	}
}
