package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelRecommend;

/**
 * Remote calls to the cloud channel module: read the channel sets, move through the channel tree,
 * and record the item the user clicked.
 */
public interface ZRemoteCloudChannel extends ZModuleRemote
{
	/**
	 * 功  能：云端栏目集合
	 */
	public ZChannelCommon zGetCloudChannel();
	
	/**
	 * 功  能：最新栏目集合
	 */
	public ZChannelLatest zGetLatestChannel();
	
	/**
	 * 功  能：推荐栏目集合
	 */
	public ZChannelRecommend zGetRecommendChannel();
	
	/**
	 * 功  能：打开指定栏目
	 * 
	 * @param channelItem
	 */
	public void zOpenChannel(ZChannelItem channelItem);
	
	/**
	 * 功  能：打开当前栏目的上级目录（即上一个tree层）
	 */
	public void zOpenParentChannel();
	
	/**
	 * 功  能：用户点击的栏目项
	 * 
	 * @param channelItem
	 */
	public void zSetChannelClick(ZChannelItem channelItem);
}
