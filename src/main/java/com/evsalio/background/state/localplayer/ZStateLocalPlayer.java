/*
 * Runs the local playback state. It declares the four modules the state needs and gives focus to
 * the local-player module on start. zReStart gives focus to the titles module and starts a
 * ZStateSubTitles. That sub-state takes this object as its end listener, so its completion comes
 * back through zOnStateSubEnd. That method clears the reference, tells the local-player module the
 * titles ended and returns focus to it. mZStateSub is the only per-instance state, and zOnClose
 * and zReStart end any running sub-state before dropping it.
 */
package com.evsalio.background.state.localplayer;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleLocalBrower;
import com.evsalio.background.module.ZModuleTitles;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;

/**
 * 本地播放状态
 *
 */
public class ZStateLocalPlayer extends ZState implements ZStateSub.ZStateSubEnd
{
	/**
	 * Modules this state needs. zGetTypeModules returns this array through an unchecked cast, so
	 * every entry must be a ZModule subclass.
	 */
	private static final Class<?>[] mMyModule = new Class<?>[]{ZModuleLocalPlayer.class, ZModuleTitles.class, ZModuleLocalBrower.class, ZModuleInit.class};
	
	public ZStateLocalPlayer(ZSystem zmSys)
	{
		super(zmSys);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends ZModule>[] zGetTypeModules()
	{
		return (Class<? extends ZModule>[])mMyModule;
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState()
	{
		return ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER;
	}
	
	private ZStateSub mZStateSub = null;

	@Override
	public void zOnStart()
	{
		try
		{
			zSetModuleFocus(ZModuleLocalPlayer.class);
		} catch (ZBackException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose()
	{
		if (null != mZStateSub)
		{
			mZStateSub.zOnEnd();
			mZStateSub = null;
		}
	}
	
	@Override
	public void zOnStateSubEnd(ZStateSub stateSub)
	{
		mZStateSub = null;
		
		//继续播放过程
		ZModuleLocalPlayer moduleLocalPlayer = zGetModule(ZModuleLocalPlayer.class);
		if (null != moduleLocalPlayer)
			moduleLocalPlayer.zOnTitlesEnd();
		try
		{
			zSetModuleFocus(ZModuleLocalPlayer.class);
		} catch (ZBackException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 功  能：重新启动
	 */
	public void zReStart()
	{
		if (null != mZStateSub)
		{
			mZStateSub.zOnEnd();
			mZStateSub = null;
		}
		
		//先结束再重新开始
		try
		{
			zSetModuleFocus(ZModuleTitles.class);
		} catch (ZBackException e)
		{
			e.printStackTrace();
		}
		
		// Passing this twice makes this state both the owner the sub-state reads modules from and
		// the listener it reports its end to.
		mZStateSub = new ZStateSubTitles(this, this);
	}
}
