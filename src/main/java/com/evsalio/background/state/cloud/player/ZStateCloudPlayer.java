/*
 * Runs cloud playback in two phases. zReStart ends any running sub-state, gives ZModuleTitles the
 * focus and starts a ZStateSubCloudTitles with this object as both its parent and its end
 * listener. When that sub-state reports its end through zOnStateSubEnd, the player module is told
 * the titles are over and takes the focus. mZStateSub is the only state kept between calls, and
 * zOnClose ends it without triggering that callback.
 */
package com.evsalio.background.state.cloud.player;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.ZModulePlayerCloud;
import com.evsalio.background.module.ZModuleTitles;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

/**
 * 云端播放状态机
 */
public class ZStateCloudPlayer extends ZState implements ZStateSub.ZStateSubEnd {

	/**
	 * Modules this state uses. zGetTypeModules returns this same array, unchecked-cast.
	 */
	private static final Class<?>[] mMyModule = {
		ZModuleTitles.class,
		ZModulePlayerCloud.class,
		ZModuleCloudChannel.class,
		ZModuleInit.class,
	};
	
	/**
	 * The titles sub-state in progress, or null once it has ended or been closed.
	 */
	private ZStateSub mZStateSub = null;
	
	public ZStateCloudPlayer(ZSystem system) {
		super(system);
	}

	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		return (Class<? extends ZModule>[]) mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER;
	}

	@Override
	public void zOnStart() {
	}

	public void zReStart() {
		if (mZStateSub != null){
			mZStateSub.zOnEnd();
			mZStateSub = null;
		}
		try {
			zSetModuleFocus(ZModuleTitles.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
		mZStateSub = new ZStateSubCloudTitles(this, this);
	}
	
	@Override
	public void zOnClose() {
		if (mZStateSub != null){
			mZStateSub.zOnEnd();
			mZStateSub = null;
		}
	}

	@Override
	public void zOnStateSubEnd(ZStateSub statesub) {
		mZStateSub = null;
		// The player module is notified before the focus moves, so it learns the titles ended
		// before it becomes active; a missing module only skips the notice.
		ZModulePlayerCloud modulePlayerCloud = zGetModule(ZModulePlayerCloud.class);
		if (modulePlayerCloud != null){
			modulePlayerCloud.zOnTitlesEnd();
		}
		try {
			zSetModuleFocus(ZModulePlayerCloud.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
	}
}
