/*
 * Channel tab sub-screen that switches among the channels, collection, recommend and latest tabs,
 * filling each from the parent's ZRemoteCloudChannel. It keeps the selected tab in ZMMyCache on
 * each tab change, and the collection sub-tab only on close; zOnStart restores both. It adds and
 * removes collection items with a toast. It takes a bar back press by going back to the channels
 * tab. When an opened channel reaches the end level, refreshing the channels tab calls the parent
 * update, which swaps to the episode sub-screen.
 */
package com.evsalio.foreground.cloudchannel;

import android.view.View;
import android.widget.Toast;

import com.evsalio.activity.d.R;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewChannelCloudTab;
import com.evsalio.zview.ZViewCollection;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;

import java.io.Serializable;

public class ZUIModuleSubChannelTab extends ZUIModuleExSub implements ZViewChannelCloudTab.ZEventOnTab {
	/**
	 * Defaults are the channels tab and the COLLECTION sub-tab, used when no cache exists yet.
	 */
	public static class ZMMyCache implements Serializable {
		private static final long serialVersionUID = -6137361164287915498L;
		String mTab = ZViewChannelCloudTab.TAB_CHANNELS;
		ZViewCollection.ETABZViewCollection mTabCollection = ZViewCollection.ETABZViewCollection.COLLECTION;
	}

	private ZViewChannelCloudTab mZViewChannelCloudTab = null;

	public Class<? extends Serializable> zGetClassCacheType() {
		return ZMMyCache.class;
	}

	public int zGetViewId() {
		return R.id.ZViewChannelCloudTab;
	}

	@Override
	protected void zOnStart(View view) {
		mZViewChannelCloudTab = (ZViewChannelCloudTab) view;
		mZViewChannelCloudTab.zSetZEventOnTab(this);

		// With no cache these defaults match ZMMyCache's own field values.
		String tabstring = ZViewChannelCloudTab.TAB_CHANNELS;
		ZViewCollection.ETABZViewCollection tabCollection = ZViewCollection.ETABZViewCollection.COLLECTION;
		ZMMyCache cache = (ZMMyCache) zGetCache();
		if (cache != null) {
			tabstring = cache.mTab;
			tabCollection = cache.mTabCollection;
		}
		mZViewChannelCloudTab.zSetTab(tabstring);
		mZViewChannelCloudTab.zGetZViewCollection().zUpdateView(tabCollection);
	}

	@Override
	public void zOnTabChanged(String tabstring) {
		ZMMyCache cache = (ZMMyCache) zGetCache();
		if (cache == null) {
			cache = new ZMMyCache();
		}

		// The tab is cached before its items load, so zOnStart restores it even if loading finds
		// no channel module.
		cache.mTab = tabstring;
		zSetCache(cache);

		zSetTabItems(tabstring);
	}

	@Override
	public void zOnAddToCollection(ZChannelItem item) {
		ZChannelCollection.zCollectionAdd(item);
		Toast.makeText(this.zGetParent().zGetActivity(), R.string.zUIColloection_Add, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void zOnDeleteFromCollection(ZChannelItem item) {
		ZChannelCollection.zCollectionDelete(item);
		Toast.makeText(this.zGetParent().zGetActivity(), R.string.zUIColloection_Delete, Toast.LENGTH_SHORT).show();
		// Deleting refreshes the current tab so the removed item disappears; adding does not
		// refresh.
		zOnUpdateUI();
	}

	@Override
	public void zOnOpenChannelEnd(ZChannelItem endChannel, ZChannelItem endItem) {
		// Opens the channel first. If it is now at the end level and its items contain one equal
		// to endItem, the episode sub's click handler runs on it, which leads to the player; with
		// no match nothing more happens.
		this.zOnOpenChannelItem(endChannel);
		// 判断是否有剧集，有就跳转
		ZRemoteCloudChannel inf = this.zGetParent().zProxy().zLookup(ZRemoteCloudChannel.class);
		if (inf != null) {
			ZChannelCommon ch = inf.zGetCloudChannel();
			if (ch != null && ch.zIsEnd()) {
				ZChannelItem[] items = ch.zGetChannelItems();
				if (items != null && items.length > 0) {
					for (ZChannelItem it : items) {
						if (it.equals(endItem)) {
							// 查到并且模拟点击事件
							ZUIModuleSubChannelEnd sub = this.zGetParent()
									.zGetZUIModuleExSub(ZUIModuleSubChannelEnd.class);
							if (sub != null) {
								sub.zOnItemClick(endItem);
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void zOnOpenChannelItem(ZChannelItem item) {
		if (item != null) {
			// 获取父容器的代理打开该频道
			ZRemoteCloudChannel inf = this.zGetParent().zProxy()
					.zLookup(ZRemoteCloudChannel.class);
			if (inf != null) {
				inf.zOpenChannel(item);
				// Returns the view to the channels tab so the opened channel is visible, whichever
				// tab started the open.
				this.mZViewChannelCloudTab.zSetTab(ZViewChannelCloudTab.TAB_CHANNELS);
			}
		}
	}

	@Override
	public void zOnClose() {
		ZMMyCache cache = (ZMMyCache) zGetCache();
		if (cache == null) {
			cache = new ZMMyCache();
		}
		// Saves the collection sub-tab only here, so zOnStart can restore it next time.
		ZViewCollection vc = this.mZViewChannelCloudTab.zGetZViewCollection();
		if (vc != null) {
			cache.mTabCollection = vc.zGetTab();
		}

		zSetCache(cache);
		super.zOnClose();
	}

	@Override
	public void zOnUpdateUI() {
		String tabstring = mZViewChannelCloudTab.zGetTab();
		zSetTabItems(tabstring);
	}

	/**
	 * 来自ViewBar的返回事件
	 * 
	 * @return 已处理返回true
	 */
	public boolean zOnViewBarBack() {
		// 1.如果当前不是频道列表则切换到频道列表
		// 2.如果已是频道列表则不处理
		if (ZViewChannelCloudTab.TAB_CHANNELS.equals(mZViewChannelCloudTab.zGetTab()) == false) {
			// Returning true tells the parent the press is handled and stops it from going up a
			// level or exiting.
			mZViewChannelCloudTab.zSetTab(ZViewChannelCloudTab.TAB_CHANNELS);
			return true;
		}

		return false;
	}

	/**
	 * Loads items for the given tab; a null or unknown tab string, or a missing channel module,
	 * leaves the view unchanged. For the channels tab at end level, the list is not set here; the
	 * parent update swaps sub-screens instead.
	 */
	private void zSetTabItems(String tabstring) {
		// 设置频道列表的频道为远程代理频道
		ZRemoteCloudChannel inf = this.zGetParent().zProxy()
				.zLookup(ZRemoteCloudChannel.class);
		if (inf != null) {
			if (tabstring != null) {
				if (tabstring.equals(ZViewChannelCloudTab.TAB_CHANNELS)) {
					ZChannelCommon ch = inf.zGetCloudChannel();
					if (ch != null && ch.zIsEnd()) {
						this.zGetParent().zOnUpdateUI();
					} else {
						mZViewChannelCloudTab.zSetChannelList(ZViewChannelCloudTab.TAB_CHANNELS, ch);
					}
				} else if (tabstring.equals(ZViewChannelCloudTab.Tab_COLLECTION)) {
					// 展开收藏
					ZViewCollection vc = mZViewChannelCloudTab.zGetZViewCollection();
					if (vc != null) {
						// Redraws the collection view on the sub-tab it already shows.
						vc.zUpdateView(vc.zGetTab());
					}
				} else if (tabstring.equals(ZViewChannelCloudTab.Tab_RECOMMEND)) {
					mZViewChannelCloudTab.zSetChannelList(ZViewChannelCloudTab.Tab_RECOMMEND,
							inf.zGetRecommendChannel());
				} else if (tabstring.equals(ZViewChannelCloudTab.Tab_CHANNELNEW)) {
					mZViewChannelCloudTab.zSetChannelList(ZViewChannelCloudTab.Tab_CHANNELNEW,
							inf.zGetLatestChannel());
				}
			}
		}
	}
}
