/*
 * Shows one message as a list row and reports taps on its reply button to a listener. Messages
 * from the logged-in user go into one text view and all others into a second one.
 */
package com.evsalio.zview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1;

public class ZViewMessageListItem extends RelativeLayout implements View.OnClickListener  {
	
	public interface zMessageReply {
		void zOnMessageReply(zMessage_V1.zMessage msg);
	}

	public ZViewMessageListItem(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.zview_message_list_item, this, true);
		Button btn = (Button)findViewById(R.id.zmsg_reply);
		btn.setOnClickListener(this);
		
	}
	
	public void zSetMessage(final zMessageReply event, final zMessage_V1.zMessage msg, boolean chat) {
		//消息
		mMsg = msg;
		// A null msg leaves the old text shown but stores null, so reply taps are then ignored.
		mzMessageReply = event;
		if (msg != null) {
			TextView tvc = (TextView)findViewById(R.id.zmsg_msg);
			TextView tvs = (TextView)findViewById(R.id.zmsg_server);
			TextView tv = null;
			
			// A null sender, or any name other than zLogin.zGetMyName(), uses the zmsg_server
			// view.
			if (msg.zSender != null && msg.zSender.equals(zLogin.zGetMyName())) {
				tv = tvc;
				tvs.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}
			else {
				tv = tvs;
				tvc.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}
			
			
			String text = "";
			text += msg.zMessage;
			
			tv.setText(text);
		}
	}
	
	protected final Context mContext;
	private zMessage_V1.zMessage mMsg = null;
	private zMessageReply mzMessageReply = null;

	@Override
	public void onClick(View v) {
		// A reply is reported only after zSetMessage has supplied both a listener and a message.
		if (mzMessageReply != null && mMsg != null) {
			mzMessageReply.zOnMessageReply(mMsg);
		}
	}

	
	
}
