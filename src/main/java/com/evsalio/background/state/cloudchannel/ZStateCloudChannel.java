/*
 * State that needs ZModuleCloudChannel and ZModuleInit, hands the focus to the channel module when
 * started, and does nothing on close.
 */
package com.evsalio.background.state.cloudchannel;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

public class ZStateCloudChannel extends ZState {

	private static final Class<?>[] mMyModule = {
		ZModuleCloudChannel.class,
		ZModuleInit.class,
	};
	
	public ZStateCloudChannel(ZSystem system) {
		super(system);
	}

	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		return (Class<? extends ZModule>[]) mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL;
	}

	@Override
	public void zOnStart() {
		try {
			// A failed focus change is only printed, and the method still returns normally.
			zSetModuleFocus(ZModuleCloudChannel.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose() {
		
	}
}
