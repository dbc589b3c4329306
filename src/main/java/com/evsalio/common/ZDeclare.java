/*
 * Maps the state and module enums to the classes that implement them. zGetClassState returns the
 * ZState subclass for a state, and zGetClassUIModule returns the foreground ZUIModule for a
 * module; each returns null for a value without a mapping.
 */
package com.evsalio.common;

import com.evsalio.background.ZState;
import com.evsalio.background.state.cloud.player.ZStateCloudPlayer;
import com.evsalio.background.state.cloudchannel.ZStateCloudChannel;
import com.evsalio.background.state.init.ZStateInit;
import com.evsalio.background.state.localbrower.ZStateLocalBrower;
import com.evsalio.background.state.localplayer.ZStateLocalPlayer;
import com.evsalio.foreground.ZUIModule;
import com.evsalio.foreground.cloudchannel.ZUIModuleExCloudChannel;
import com.evsalio.foreground.init.ZUIModuleMain;
import com.evsalio.foreground.localbrower.ZUIModuleExLocalBrower;
import com.evsalio.foreground.localplayer.ZUIModuleExLocalPlayer;
import com.evsalio.foreground.playercloud.ZUIModuleEXPlayerCloud;
import com.evsalio.foreground.titles.ZUIModuleTitles;

public class ZDeclare
{
	/**
	 * The class has only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private ZDeclare(){};
	
	/**
	 * Identifies each top-level state; ZStateLocalPlayer.zGetTypeState returns
	 * ZSTATE_LOCAL_PLAYER, which zGetClassState maps back to that class.
	 */
	public enum ZEnumState
	{
		ZSTATE_EXIT,			//退出状态（此状态只在全系统第一次开启和最后一次关闭时起作用）
		ZSTATE_INIT,			//初始化
		ZSTATE_CLOUD_CHANNEL,	//云频道（包括显示所有频道的相关内容）
		ZSTATE_CLOUD_PLAYER,	//播放
		ZSTATE_LOCAL_BROWER,	//本地浏览，里面栏目分层的原则，使用当前的数据结构返回
		ZSTATE_LOCAL_PLAYER,	//本地播放，包含播放页面（肯定不仅仅如此，）
	};
	
	public enum ZEnumModule
	{
		ZMODULE_INIT,
		ZMODULE_CLOUD_CHANNEL,
		ZMODULE_TITLES,
		ZMODULE_PLAYER_CLOUD,
		ZMODULE_LOCAL_BROWER,
		ZMODULE_LOCAL_PLAYER,
	};
	
	public static Class<? extends ZState> zGetClassState(ZEnumState es)
	{
		// ZSTATE_EXIT has no class, so it and a null argument both fall through to null, which
		// callers must handle.
		if (ZEnumState.ZSTATE_INIT == es)
			return ZStateInit.class;
		else if (ZEnumState.ZSTATE_CLOUD_CHANNEL == es)
			return ZStateCloudChannel.class;
		else if (ZEnumState.ZSTATE_CLOUD_PLAYER == es)
			return ZStateCloudPlayer.class;
		else if (ZEnumState.ZSTATE_LOCAL_BROWER == es)
			return ZStateLocalBrower.class;
		else if (ZEnumState.ZSTATE_LOCAL_PLAYER == es)
			return ZStateLocalPlayer.class;
		else
			return null;
	}
	
	public static Class<? extends ZUIModule> zGetClassUIModule(ZEnumModule em)
	{
		// Every ZEnumModule value has a mapping here, so null comes back only for a null argument.
		if (ZEnumModule.ZMODULE_INIT == em)
			return ZUIModuleMain.class;
		else if (ZEnumModule.ZMODULE_CLOUD_CHANNEL == em)
			return ZUIModuleExCloudChannel.class;
		else if (ZEnumModule.ZMODULE_TITLES == em)
			return ZUIModuleTitles.class;
		else if (ZEnumModule.ZMODULE_PLAYER_CLOUD == em)
			return ZUIModuleEXPlayerCloud.class;
		else if (ZEnumModule.ZMODULE_LOCAL_BROWER == em)
			return ZUIModuleExLocalBrower.class;
		else if (ZEnumModule.ZMODULE_LOCAL_PLAYER == em)
			return ZUIModuleExLocalPlayer.class;
		else
			return null;
	}
}
