package com.evsalio.common;

import com.zallavik.ZRemote;

import java.io.Serializable;

/**
 * Remote side of a module: keeps the view state of its UI module, so a rebuilt UI gets it back.
 */
public interface ZModuleRemote extends ZRemote
{
	public Serializable zGetCache();

	public void zSetCache(Serializable cache);
}
