/*
 * Wraps a ZViewChannelEnds list under a ZViewTitle header, and zSetChannelList feeds both. Item
 * clicks from the list come back through zOnChannelClick and are passed on to the
 * ZEVENTOnItemClick listener if one is set.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewChannelCloudEnd extends LinearLayout implements
		ZViewChannelInterface.zViewChannelListInterface, ZViewChannels.ZOnListChannelClick {

	private final ZViewChannelEnds mZViewChannelEnds;
	private final ZViewTitle mZViewTitle;
	private ZEVENTOnItemClick mZEVENTOnItemClick = null;

	public ZViewChannelCloudEnd(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.zview_cloudend, this,
				true);
		mZViewChannelEnds = (ZViewChannelEnds)findViewById(R.id.ZViewChannelEnds);
		// Registers this view as the list's click handler, so taps on rows reach zOnChannelClick.
		mZViewChannelEnds.zSetZOnListChannelClick(this);
		mZViewTitle = (ZViewTitle)findViewById(R.id.ztitle_end);
	}
	
	public void zSetLatestTopIfHave() {
		mZViewChannelEnds.zSetLatestTopIfHave();
	}
	
	public void zSetChannelList(ZAbsChannel channel) {
		if (mZViewTitle != null) {
			// A null channel clears the title. The list keeps its previous content, because
			// ZViewChannels.zSetChannelList ignores null.
			if (channel != null) {
				mZViewTitle.zSetTitle(channel.zGetTitle());
			} else {
				mZViewTitle.zSetTitle("");
			}
		}
		if (mZViewChannelEnds != null) {
			mZViewChannelEnds.zSetChannelList(channel);
		}
	}
	
	public void zSetZEVENTOnItemClick(ZEVENTOnItemClick listener) {
		mZEVENTOnItemClick = listener;
	}

	@Override
	public void zOnChannelClick(ZViewChannels view, ZChannelItem item) {
		if (mZEVENTOnItemClick != null) {
			mZEVENTOnItemClick.zOnItemClick(item);
		}
	}

	@Override
	public boolean zOnChannelLongClick(ZViewChannels view, ZChannelItem item) {
		return false;
	}

	public interface ZEVENTOnItemClick {
		void zOnItemClick(ZChannelItem item);
	}
}
