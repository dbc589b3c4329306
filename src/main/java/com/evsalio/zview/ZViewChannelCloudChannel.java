/*
 * Renders one channel row from the zview_cloud_channel layout. A null item hides the row.
 * Otherwise it shows the simple title converted through zVtm, the secondary text, highlight
 * colours chosen by the light flag, and the channel ids stacked in channel_0.
 */
package com.evsalio.zview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.caldara.terminal.io.zVtm;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewChannelCloudChannel extends RelativeLayout implements ZViewChannelInterface.zViewChannelItemInterface {


	public ZViewChannelCloudChannel(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.zview_cloud_channel, this, true);
	}

	@Override
	public void zSetChannelItem(ZChannelItem item, boolean light) {
		if (item == null) {
			// INVISIBLE keeps the row's space in the layout, so the list keeps its spacing.
			this.setVisibility(View.INVISIBLE);
		} else {
			this.setVisibility(View.VISIBLE);
			String str = item.getSimpleTitle();
			TextView tv = (TextView)this.findViewById(R.id.zitem_name);
			if ((str != null) && (str.length() > 0)) {
				tv.setVisibility(VISIBLE);
				tv.setText(zVtm.zVtmString2Display(str));
			} else {
				tv.setVisibility(GONE);
			}
			str = item.getSecondary();
			tv = (TextView)this.findViewById(R.id.zitem_info);
			// The highlight colour and background are applied even when the secondary text ends up
			// hidden below.
			if(light == true){
				tv.setTextColor(this.getContext().getResources().getColor(R.color.blanchedalmond));
				this.setBackgroundResource(R.drawable.ic_text_select);
			} else {
				tv.setTextColor(this.getContext().getResources().getColor(R.color.dimgray));
				this.setBackgroundColor(Color.TRANSPARENT);
			}
			if ((str != null) && (str.length() > 0)) {
				tv.setVisibility(VISIBLE);
				tv.setText(str);
			} else {
				tv.setVisibility(GONE);
			}
			
			// Uses up to three ids, each padded to two digits and separated by newlines; for
			// example, {3, 12} shows as 03 and 12 on two lines. A null id array leaves the
			// previous text in place, and an empty array clears it.
			int[] id = item.getIds();
			if (id != null) {
				tv = (TextView)this.findViewById(R.id.channel_0);
				String mtt = "";
				if (id.length > 0) {
					if (id[0] < 10) {
						mtt += "0";
					}
					mtt += id[0];
				}
				if (id.length > 1) {
					mtt += "\n";
					if (id[1] < 10) {
						mtt += "0";
					}
					mtt += id[1];
				}
				if (id.length > 2) {
					mtt += "\n";
					if (id[2] < 10) {
						mtt += "0";
					}
					mtt += id[2];
				}
				tv.setText(mtt);
			}
		}
	}


}
