/*
 * Base of one start-up step run by ZStateInit. A subclass reports its init state, starts and
 * closes, and passes itself to the stored end callback when it finishes.
 */
package com.evsalio.background.state.init;

import com.evsalio.common.module.ZRemoteInit;

/**
 * One step of the start-up chain run by ZStateInit.
 */
public abstract class ZStateInitState {
	protected final ZStateInit mParent;
	protected final ZOnStateInitEndState mEndFun;

	public ZStateInitState(ZStateInit parent, ZStateInitState.ZOnStateInitEndState endfun) {
		mParent = parent;
		mEndFun = endfun;
	}

	public abstract ZRemoteInit.ZModuleInitState zGetState();

	public abstract void zOnStart();

	public abstract void zOnClose();

	public interface ZOnStateInitEndState {
		void zOnZStateInitEndState(ZStateInitState state);
	}
}
