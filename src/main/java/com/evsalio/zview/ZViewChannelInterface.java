/*
 * Groups the two callback contracts between channel lists and their row views: one receives a
 * whole channel, the other a single item with its selection flag.
 */
package com.evsalio.zview;

import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewChannelInterface {
	public static interface zViewChannelListInterface {
		/**
		 * 设置列项目列表。
		 * */
		void zSetChannelList(ZAbsChannel channel);
	}
	
	public static interface zViewChannelItemInterface {
		/**
		 * 设置列项目内容，以及是否选中。
		 */
		void zSetChannelItem(ZChannelItem item, boolean isselect);
	}
}
