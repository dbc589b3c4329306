/*
 * Channel list for the cloud end view that uses ZViewChannelCloudChannelEnd rows and marks the row
 * matching the first entry of the channel history. An item matches when its title equals the title
 * of that entry's last item and ZChannelManager.zIsSub accepts the item's ids against the entry's
 * ids. Both the highlight and zSetLatestTopIfHave use this test.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;

public class ZViewChannelEnds extends ZViewChannels {
	
	public ZViewChannelEnds(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int zGetResourceId() {
		return R.layout.zview_cloud;
	}
	
	/**
	 * Scrolls to the first matching index and stops; with no history or an empty channel, nothing
	 * moves. Example: a match at index 4 places row 4 ten pixels below the top of the list.
	 */
	public void zSetLatestTopIfHave() {
		ZChannelCollection.ZChannelHistory[] hs = ZChannelCollection.zGetHistory();
		if (hs != null && hs.length > 0) {
			ZAbsChannel absc = this.zGetZAbsChannel();
			if (absc != null && absc.zSize() > 0) {
				ZChannelItem[] items = absc.zGetChannelItems();
				if (items != null && items.length > 0) {
					int[] idsh = hs[0].getIds();
					for (int i = 0; i < items.length; i ++) {
						int[] idsm = items[i].getIds();
						String title = items[i].getTitle();
						if (title != null && title.equals(hs[0].zGetLastItem().getTitle())
								&& ZChannelManager.zIsSub(idsm, idsh)) {
							this.zSetSelectionFromTop(i);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void zSetChannelItem(ZViewChannelInterface.zViewChannelItemInterface inf, ZChannelItem item) {
		boolean found = false;
		ZChannelCollection.ZChannelHistory[] hs = ZChannelCollection.zGetHistory();
		if (item != null && inf != null && hs != null && hs.length > 0) {
			int[] idsm = item.getIds();
			int[] idsh = hs[0].getIds();
			String title = item.getTitle();
			if (title != null && title.equals(hs[0].zGetLastItem().getTitle())
					&& ZChannelManager.zIsSub(idsm, idsh)) {
				inf.zSetChannelItem(item, true);
				found = true;
			}
		}
		// Non-matching items fall back to the unselected rendering, and so does every item when
		// the history is empty.
		if( !found ) {
			super.zSetChannelItem(inf, item);
		}
	}
	
	@Override
	public View zNewViewChannelItem(Context context) {
		return new ZViewChannelCloudChannelEnd(context);
	}
}
