/*
 * Defines a channel list variant that uses the zview_cloud layout and ZViewChannelCloudChannel
 * rows. An item is highlighted when ZChannelManager.zIsSub returns true for its ids against the
 * ids of the first channel history entry. Every other case is left to the parent's rule.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;

public class ZViewChannelCloud extends ZViewChannels {
	

	public ZViewChannelCloud(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int zGetResourceId() {
		return R.layout.zview_cloud;
	}
	
	@Override
	public View zNewViewChannelItem(Context context) {
		return new ZViewChannelCloudChannel(context);
	}

	@Override
	protected void zSetChannelItem(ZViewChannelInterface.zViewChannelItemInterface inf, ZChannelItem item) {
		ZChannelCollection.ZChannelHistory[] hs = ZChannelCollection.zGetHistory();
		// With no item, no row view, or an empty or null history, the parent decides how the row
		// looks.
		if ((item != null) && (inf != null) && (hs != null) && (hs.length > 0)) {
			int[] idsm = item.getIds();
			int[] idsh = hs[0].getIds();
			if (ZChannelManager.zIsSub(idsm, idsh) == true) {
				inf.zSetChannelItem(item, true);
			} else {
				// For items not matched against the first history entry, the parent's rule
				// applies.
				super.zSetChannelItem(inf, item);
			}
		} else {
			super.zSetChannelItem(inf, item);
		}
	}
}
