package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;

import java.io.File;

/**
 * Remote calls to the local browser module: the folder the browser shows (null = the SD root).
 */
public interface ZRemoteLocalBrower extends ZModuleRemote
{
	public File zGetCurrDir();

	public void zSetCurrDir(File dir);
}
