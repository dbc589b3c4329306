/*
 * State that needs ZModuleLocalBrower and ZModuleInit, gives ZModuleLocalBrower the focus on
 * start, and does nothing on close.
 */
package com.evsalio.background.state.localbrower;

import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleLocalBrower;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

public class ZStateLocalBrower extends ZState {

	private static final Class<?>[] mMyModule = {
		ZModuleLocalBrower.class,
		ZModuleInit.class,
	};
	
	public ZStateLocalBrower(ZSystem system) {
		super(system);
	}

	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		return (Class<? extends ZModule>[]) mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER;
	}

	@Override
	public void zOnStart() {
		try {
			// Any exception from the focus change is printed and swallowed, unlike the other
			// states here, which catch only ZBackException.
			zSetModuleFocus(ZModuleLocalBrower.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose() {
		
	}

}
