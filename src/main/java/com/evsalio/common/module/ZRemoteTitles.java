package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

/**
 * Remote calls to the titles module: the title ad shown while the title audio plays.
 */
public interface ZRemoteTitles extends ZModuleRemote
{
	public ZAdvT zGetTitlesAdvT();
}
