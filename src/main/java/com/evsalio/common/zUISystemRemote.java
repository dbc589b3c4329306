package com.evsalio.common;

import com.zallavik.ZRemote;

/**
 * UI -> service: reads and changes the state and the module focus.
 */
public interface zUISystemRemote extends ZRemote
{
	public ZDeclare.ZEnumModule[] zGetModuleFocus();

	public ZDeclare.ZEnumState zGetState();

	public void zSetState(ZDeclare.ZEnumState state);

	public void zSetModuleFocus(ZDeclare.ZEnumModule module);
}
