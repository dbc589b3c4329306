/*
 * Exposes zUpdateUI, through which the system names the ZEnumModule values whose UI needs
 * updating.
 */
package com.evsalio.common;

import com.zallavik.ZRemote;

/**
 * zSystem向外开放的接口
 * <所有接口里面定义的方法，描述更新ZUIModule或者ZUIEx*中的UI方法>
 * 
 */
public interface zSystemRemote extends ZRemote
{
	public void zUpdateUI(ZDeclare.ZEnumModule[] module);
}
