package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.brower.ZChannelItem;

/**
 * Remote control of cloud playback. zSetChannelItem does not update the UI. Section ids are order
 * numbers starting at 0. zSectionIDPlaying returns -1 when nothing is playing, and zGetSection
 * returns null for a missing section.
 */
public interface ZRemotePlayerCloud extends ZModuleRemote
{
	/**
	 * 功  能：设置播放项目（不负责UI更新）
	 * 
	 * @param channelItem
	 */
	public void zSetChannelItem(ZChannelItem channelItem);
	
	/**
	 * 功  能：设置Section播放
	 * 
	 * @param sectionID
	 */
	public void zSetSectonID(int sectionID);
	
	/**
	 * 功  能：暂停播放
	 * 
	 * @param isPause
	 */
	public void zSetPause(boolean isPause);
	
	/**
	 * 功  能：是否暂停播放
	 */
	public boolean zIsPause();
	
	/**
	 * 功  能：获得当前Section的ID，没有播放或者不在播放的状态，返回-1
	 */
	public int zSectionIDPlaying();
	
	/**
	 * 功  能：文件标题
	 */
	public String zGetTitle();
	
	/**
	 * 功  能：Section分段数目
	 */
	public int zSectionsAll();
	
	/**
	 * 功  能：Section(没有则null)
	 * @param id id指顺序号，id从0开始
	 */
	public String zGetSection(int id);
	
	/**
	 * 功  能：已经准备好的Section
	 */
	public int zSectionsHasReady();
	
	/**
	 * 功  能：Adv
	 */
	public ZAdvT zGetAdvT();
}
