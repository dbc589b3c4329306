/*
 * Renders one row of the cloud channel list. It fills a title, a secondary line and a number view
 * from a ZChannelItem, and switches colours and background by the selected flag. The list adapter
 * may hand the same row back for another item, so every call sets visibility, colour and
 * background afresh rather than relying on earlier state.
 */
package com.evsalio.zview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.caldara.terminal.io.zVtm;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewChannelCloudChannelEnd extends RelativeLayout implements
		ZViewChannelInterface.zViewChannelItemInterface {
	
	public ZViewChannelCloudChannelEnd(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.zview_cloud_channel, this,
				true);
	}
	
	@Override
	public void zSetChannelItem(ZChannelItem item, boolean isselect) {
		// A null item hides the row but keeps its space, unlike the GONE used below for empty text
		// fields.
		if (item == null) {
			this.setVisibility(INVISIBLE);
		} else {
			this.setVisibility(VISIBLE);
			
			String stt = item.getSimpleTitle();
			TextView name = (TextView)this.findViewById(R.id.zitem_name);
			if (stt == null || stt.length() <= 0) {
				name.setVisibility(GONE);
			} else {
				name.setVisibility(VISIBLE);
				name.setText(zVtm.zVtmString2Display(stt));
			}
			
			stt = item.getSecondary();
			TextView zitem_info = (TextView)this.findViewById(R.id.zitem_info);
			if (isselect) {
				zitem_info.setTextColor(getContext().getResources()
						.getColor(R.color.blanchedalmond));
				this.setBackgroundResource(R.drawable.ic_text_select);
			} else {
				zitem_info.setTextColor(getContext().getResources()
						.getColor(R.color.dimgray));
				this.setBackgroundColor(Color.TRANSPARENT);
			}
			if (stt == null || stt.length() <= 0) {
				zitem_info.setVisibility(GONE);
			} else {
				zitem_info.setVisibility(VISIBLE);
				zitem_info.setText(stt);
			}
			
			
			int[] ids = item.getIds();
			if (ids != null) {
				TextView ch0 = (TextView)this.findViewById(R.id.channel_0);
				String mtt = "";
				// Example: a title index of 3 shows "3", and any negative index, such as -1, shows
				// "0". This runs only when getIds() is non-null.
				int ii = item.zGetTitleIndex();
				if (ii >= 0) {
					mtt += ii;
				} else {
					mtt = "0";
				}
				ch0.setText(mtt);
			}
		}
	}

}
