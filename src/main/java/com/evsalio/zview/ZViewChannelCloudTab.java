/*
 * Hosts four tabs in one layout, each tied by a tag string to a radio button and a content view
 * through ZTabHost: three ZViewChannels lists and one ZViewCollection. zInit registers the tabs
 * and attaches click handlers. After that, list events, collection events and tab changes are all
 * forwarded to a single ZEventOnTab listener. Callers push channel data per tab with
 * zSetChannelList and switch or query tabs by tag. Every forward is skipped while no listener is
 * set, so events that arrive before zSetZEventOnTab are dropped.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewChannelCloudTab extends LinearLayout implements
		ZTabHost.ZOnTabChangeListener {
	
	/**
	 * Tag strings passed to ZTabHost and compared in zSetChannelList; they must match the values
	 * given to zAddTab.
	 */
	public static final String Tab_COLLECTION = "collection";
	public static final String Tab_RECOMMEND = "recommend";
	public static final String TAB_CHANNELS = "channels";
	public static final String Tab_CHANNELNEW = "channelnew";
	
	private ZEventOnTab mZEventOnTab = null;
	private ZViewChannels mTabChannels = null;
	private ZViewCollection mTabCollection = null;
	private ZViewChannels mTabChannelNew = null;
	private ZViewChannels mTabRecommend = null;
	
	/**
	 * Handler objects are created once per view and reused. The recommend list shares
	 * mTabChannelNewClick rather than having its own.
	 */
	private final ZViewChannels.ZOnListChannelClick mTabChannelsClick = new TabChannelsClick();
	private final TabCollectionClick mTabCollectionClick = new TabCollectionClick();
	private final ZViewChannels.ZOnListChannelClick mTabChannelNewClick = new TabChannelNewClick();
	
	private final ZTabHost mZTabHost = new ZTabHost(this);
	
	
	
	
	
	public ZViewChannelCloudTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		zInit(context, attrs);
	}
	
	/**
	 * Routes the channel to the list whose tag equals tabstring. The collection tag and unknown
	 * tags match no branch and are ignored, and so is a null tabstring.
	 */
	public void zSetChannelList(String tabstring, ZAbsChannel channel) {
		if (tabstring != null && mTabChannels != null) {
			if (tabstring.equals(TAB_CHANNELS)) {
				mTabChannels.zSetChannelList(channel);
			} else if (tabstring.equals(Tab_CHANNELNEW)) {
				mTabChannelNew.zSetChannelList(channel);
			} else if (tabstring.equals(Tab_RECOMMEND)) {
				mTabRecommend.zSetChannelList(channel);
			}
		}
	}
	
	public ZViewCollection zGetZViewCollection() {
		return mTabCollection;
	}
	
	public void zSetZEventOnTab(ZEventOnTab event) {
		mZEventOnTab = event;
	}
	
	public String zGetTab() {
		return mZTabHost.zGetCurrentTabTag();
	}
	
	public void zSetTab(String tabstring) {
		mZTabHost.zSetCurrentTabByTag(tabstring);
	}

	@Override
	public void zOnTabChanged(String tabstring) {
		if (mZEventOnTab != null) {
			mZEventOnTab.zOnTabChanged(tabstring);
		}
	}
	
	
	
	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.zview_channel_tab, this,
				true);
		
		// Each tab pairs a tag with a radio button id and a content view id from the inflated
		// layout, so the layout must be inflated before these calls.
		mZTabHost.zAddTab(TAB_CHANNELS, R.id.radio_button0, R.id.view1);
		mZTabHost.zAddTab(Tab_COLLECTION, R.id.radio_button1, R.id.view2);
		mZTabHost.zAddTab(Tab_RECOMMEND, R.id.radio_button_recommend, R.id.view3);
		mZTabHost.zAddTab(Tab_CHANNELNEW, R.id.radio_button2, R.id.view4);
		mZTabHost.zSetZOnTabChangeListener(this);
		
		mTabChannels = (ZViewChannels)findViewById(R.id.view1);
		mTabChannels.zSetZOnListChannelClick(mTabChannelsClick);
		mTabCollection = (ZViewCollection)findViewById(R.id.view2);
		mTabCollection.zSetZCollectionEvent(mTabCollectionClick);
		mTabChannelNew = (ZViewChannels)findViewById(R.id.view4);
		mTabChannelNew.zSetZOnListChannelClick(mTabChannelNewClick);
		mTabRecommend = (ZViewChannels)findViewById(R.id.view3);
		mTabRecommend.zSetZOnListChannelClick(mTabChannelNewClick);
	}
	
	class TabChannelNewClick implements ZViewChannels.ZOnListChannelClick {

		@Override
		public void zOnChannelClick(ZViewChannels view, ZChannelItem item) {
			if (mZEventOnTab != null) {
				mZEventOnTab.zOnOpenChannelItem(item);
			}
		}

		@Override
		public boolean zOnChannelLongClick(ZViewChannels view, ZChannelItem item) {
			// A long press adds the item to the collection and consumes the event only when a
			// listener exists; otherwise returning false leaves it unhandled.
			boolean ret = false;
			if (mZEventOnTab != null) {
				ret = true;
				mZEventOnTab.zOnAddToCollection(item);
			}
			return ret;
		}
		
	}
	
	class TabCollectionClick implements ZViewCollection.ZCollectionEvent {
		
		TabCollectionClick() {
			
		}

		@Override
		public void zOnOpenChannelEnd(ZChannelItem endChannel, ZChannelItem endItem) {
			if (mZEventOnTab != null) {
				mZEventOnTab.zOnOpenChannelEnd(endChannel, endItem);
			}
		}

		@Override
		public void zOnDeleteCollection(ZChannelItem item) {
			if (mZEventOnTab != null) {
				mZEventOnTab.zOnDeleteFromCollection(item);
			}
		}

		@Override
		public void zOnOpenChannel(ZChannelItem item) {
			if (mZEventOnTab != null) {
				mZEventOnTab.zOnOpenChannelItem(item);
			}
		}
		
	}
	
	/**
	 * Behaves the same as TabChannelNewClick: a tap opens the item and a long press adds it to the
	 * collection.
	 */
	class TabChannelsClick implements ZViewChannels.ZOnListChannelClick {

		@Override
		public void zOnChannelClick(ZViewChannels view, ZChannelItem item) {
			if (mZEventOnTab != null) {
				mZEventOnTab.zOnOpenChannelItem(item);
			}
		}

		@Override
		public boolean zOnChannelLongClick(ZViewChannels view, ZChannelItem item) {
			boolean ret = false;
			if (mZEventOnTab != null) {
				ret = true;
				mZEventOnTab.zOnAddToCollection(item);
			}
			return ret;
		}
		
	}
	
	public interface ZEventOnTab {
		void zOnTabChanged(String tabstring);
		
		void zOnOpenChannelItem(ZChannelItem item);
		
		void zOnAddToCollection(ZChannelItem item);
		
		void zOnOpenChannelEnd(ZChannelItem endChannel, ZChannelItem endItem);
		
		void zOnDeleteFromCollection(ZChannelItem item);
	}
}
