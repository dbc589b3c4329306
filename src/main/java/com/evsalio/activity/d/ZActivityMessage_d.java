/*
 * Shows the user's messages in a list and lets the user compose, reply to and delete them through
 * a ZRemoteInit object looked up on the shared ZProxy. onCreate either reuses an existing proxy or
 * creates one and waits for zOnProxyActivityReady; both paths end in zInit, which builds the
 * ZUISimpleSystem and fills the list. zOnUpdateUI reloads the adapter's array, and onDestroy tears
 * down in reverse order.
 */
package com.evsalio.activity.d;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewMessageListItem;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.zMessage_V1;

public class ZActivityMessage_d extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady, ZUISimpleSystem.ZUISimpleSystemEvent, View.OnClickListener, ZViewMessageListItem.zMessageReply
{
	public final static String DPARENT_CLASS_NAME = "DPARENT_CLASS_NAME";
	
	/**
	 * True only when onCreate created the proxy, so onDestroy closes only a proxy this activity
	 * owns and leaves one opened elsewhere running.
	 */
	private boolean mIsCreateZProxyActivityFromMe = false;
	private ZUISimpleSystem mZUISimpleSystem = null;
	private ListView mList = null;
	private Button mWriteMsg = null;
	private ImageButton mDeleteAll = null;
	
	private Button mSend = null;
	private View mUIMessageWrite = null;
	private EditText mEditMessage = null;
	private EditText mEditReceiver = null;
	class zAdapter extends BaseAdapter
	{
		/**
		 * Replaced as a whole array by zOnUpdateUI; null means an empty list.
		 */
		private zMessage_V1.zMessage[] mItems = null;
		
		@Override
		public int getCount()
		{
			return mItems != null ? mItems.length : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return (mItems != null && position < mItems.length) ? mItems[position] : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			zMessage_V1.zMessage msg = (zMessage_V1.zMessage) getItem(position);
			View view;
			if(msg == null)
				view = convertView;
			else
			{
				// Recycled views are reused only when present, and each one is refilled from the
				// current message.
				ZViewMessageListItem item = (ZViewMessageListItem) (convertView == null ? new ZViewMessageListItem(ZActivityMessage_d.this) : convertView);
				item.zSetMessage(ZActivityMessage_d.this, msg, false);
				view = item;
			}
			return view;
		}
	}
	
	/**
	 * Single adapter instance, so zOnUpdateUI can swap its items and notify the same ListView.
	 */
	private final zAdapter mzAdapter = new zAdapter();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.zui_message);
		
		mList = (ListView) findViewById(R.id.zmessage_list);
		mList.setAdapter(mzAdapter);
		
		mWriteMsg = (Button) findViewById(R.id.zmesage_writemsg);
		mWriteMsg.setOnClickListener(this);
		
		mDeleteAll = (ImageButton) findViewById(R.id.zmesage_deleteall);
		mDeleteAll.setOnClickListener(this);
		
		mSend = (Button) findViewById(R.id.zmessage_button_send);
		mSend.setOnClickListener(this);
		
		
		((ImageButton) findViewById(R.id.zmesage_exit)).setOnClickListener(this);
		
		mUIMessageWrite = findViewById(R.id.messageLinearLayout);
		
		mEditMessage = (EditText) findViewById(R.id.zmessage_sendmessage);
		mEditReceiver = (EditText) findViewById(R.id.zedit_receiver);
		// Without a proxy, initialisation is deferred until zOnProxyActivityReady calls zInit;
		// otherwise it runs at once.
		if(ZProxyActivity.zGet() == null)
		{
			ZProxyActivity.zCreate("ui_main", this, ZActivityMainMenu_d.ACTION_SERVICE, this);
			mIsCreateZProxyActivityFromMe = true;
			ZLog.info("CreateZProxyActivityFromMe");
		}
		else
			zInit(ZProxyActivity.zGet());
	}
	
	private void zInit(ZProxy proxy)
	{
		// Guard makes repeated calls harmless, so the system is built once per activity.
		if(mZUISimpleSystem == null)
		{
			try
			{
				mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
			}
			catch(ZUIException e)
			{
				e.printStackTrace();
				// A system that fails to build ends the activity rather than leaving a screen with
				// no data source.
				this.finish();
				return ;
			}
			zOnUpdateUI();
		}
	}
	/**
	 * Volatile so the flag written in onDestroy is seen by any thread that calls zOnUpdateUI.
	 */
	private volatile boolean mIsExit = false;
	
	@Override
	protected void onDestroy()
	{
		ZLog.info(" exit.");
		// Set first so update callbacks arriving during teardown leave the adapter alone.
		mIsExit = true;
		ZProxy proxy = ZProxyActivity.zGet();
		if(proxy != null)
		{
			ZRemoteInit zriObj = proxy.zLookup(ZRemoteInit.class);
			if(zriObj != null)
				zriObj.zCleanNewMessage();
		}
		if(mZUISimpleSystem != null)
		{
			mZUISimpleSystem.zClose();
			mZUISimpleSystem = null;
		}
		if(mIsCreateZProxyActivityFromMe)
			ZProxyActivity.zClose();
		super.onDestroy();
	}
	
	@Override
	public void zOnUpdateUI()
	{
		if(!mIsExit)
		{
			ZProxy proxy = ZProxyActivity.zGet();
			if(proxy != null)
			{
				ZRemoteInit zriObj = proxy.zLookup(ZRemoteInit.class);
				if(zriObj != null)
				{
					mzAdapter.mItems = zriObj.zGetUserMessages();
					mzAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void zOnProxyActivityReady(ZProxy proxy)
	{
		zInit(proxy);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.zmesage_exit :
			{
				// While the compose panel is open, the exit button closes the panel instead of
				// leaving the activity.
				if(mUIMessageWrite.getVisibility() == View.VISIBLE)
					zOnClickWriteMsg();
				else
					onBackPressed();
				
			}break;
			case R.id.zmesage_writemsg :
			{
				zOnClickWriteMsg();
			}break;
			case R.id.zmesage_deleteall :
			{
				zOnClickDeleteAll();
			}break;
			case R.id.zmessage_button_send :
			{
				zOnClickSend();
			}break;
		}
	}
	
	private void zOnClickSend()
	{
		String message = mEditMessage.getText().toString();
		// An empty message stops here with an error dialog and keeps the panel open.
		if(message == null || message.length() <= 0)
		{
			zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_message).toString());
		}
		else
		{
			// receiver may be given as "<id>,<name>"
			String receiver = mEditReceiver.getText().toString();
			int reid = 0;
			int pos = receiver.indexOf(',');
			// pos must be above zero, so a leading comma is not parsed: ",Bob" keeps reid 0 and
			// receiver ",Bob". For "12,Bob Lee", reid is 12 and receiver becomes "Bob Lee".
			if(pos > 0)
			{
				String reid_t = receiver.substring(0, pos);
				try
				{
					// A non-numeric prefix such as "ab,Bob" fails here, shows the receiver error
					// and sends nothing.
					reid = Integer.parseInt(reid_t);
					receiver = receiver.substring(pos + 1);
				}
				catch(NumberFormatException e)
				{
					zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_receiver).toString());
					e.printStackTrace();
					return;
				}
			}
			if(receiver != null)
				receiver = receiver.replace(" ", "");
			if(receiver == null || receiver.length() <= 0)
			{
				zShowErrDialog(getText(R.string.zmessage_err).toString(), getText(R.string.zmessage_err_receiver).toString());
			}
			else
			{
				ZProxy proxy = ZProxyActivity.zGet();
				if(proxy != null)
				{
					ZRemoteInit zriObj = proxy.zLookup(ZRemoteInit.class);
					if(zriObj != null)
					{
						// Sender comes from zLogin and reid from the parsed prefix, or 0 when no
						// prefix was given.
						zMessage_V1.zMessage msg = new zMessage_V1.zMessage(0, receiver, zLogin.zGetMyName(), reid, null, message);
						// The toast only tells whether the message was sent now or queued; in both
						// cases the panel closes and the list reloads.
						if(zriObj.zSendMessageImmediately(msg))
							Toast.makeText(this, R.string.zmessage_notice_sendmsg, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(this, R.string.zmessage_notice_sendmsg_later, Toast.LENGTH_SHORT).show();
						mUIMessageWrite.setVisibility(View.GONE);
						mWriteMsg.setText(R.string.zmessage_wrtiemsg);
						mWriteMsg.setVisibility(View.VISIBLE);
						zOnUpdateUI();
					}
				}
			}
		}
	}
	
	private void zShowErrDialog(String title, String msg)
	{
		ZDialog dlg = new ZDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		// Passing a null listener means the button only dismisses the dialog.
		dlg.setPositiveButton(R.string.ztishi_exit_yes, null);
		dlg.show();
	}
	
	private void zOnClickWriteMsg()
	{
		// Toggles the compose panel, hiding the write button while the panel is open and restoring
		// its label when it closes.
		if(mUIMessageWrite.getVisibility() == View.VISIBLE)
		{
			mUIMessageWrite.setVisibility(View.GONE);
			mWriteMsg.setText(R.string.zmessage_wrtiemsg);
			mWriteMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			mUIMessageWrite.setVisibility(View.VISIBLE);
			mWriteMsg.setVisibility(View.GONE);
			mWriteMsg.setText(R.string.zmessage_closewrtiemsg);
			// Opening the panel always prefills this receiver, so a reply must set its own
			// receiver afterwards, as zOnMessageReply does.
			mEditReceiver.setText("X-Reader");
			mEditMessage.requestFocus();
		}
	}
	
	@Override
	public void zOnMessageReply(zMessage_V1.zMessage msg)
	{
		// The reply goes to the sender as "<id>,<name>", the form zOnClickSend reads.
		if(mUIMessageWrite.getVisibility() != View.VISIBLE)
			zOnClickWriteMsg();
		// Written after the panel opens so it replaces the default receiver that zOnClickWriteMsg
		// prefills.
		mEditReceiver.setText(msg.zId + "," + msg.zSender);
	}
	
	private void zOnClickDeleteAll()
	{
		zShowDeleteAllDialog();
	}
	
	private void zShowDeleteAllDialog()
	{
		ZDialog dlg = new ZDialog(this);
		dlg.setTitle(getText(R.string.zmessage_notice));
		dlg.setMessage(R.string.zmessage_notice_deleteall);
		// Messages are deleted only after the user confirms; the cancel button has no listener and
		// only dismisses the dialog.
		dlg.setPositiveButton(R.string.ztishi_exit_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ZProxy proxy = ZProxyActivity.zGet();
				if(proxy != null)
				{
					ZRemoteInit zriObj = proxy.zLookup(ZRemoteInit.class);
					if(zriObj != null)
						zriObj.zDeleteAllUserMessage();
				}
			}
		});
		dlg.setNegativeButton(getText(R.string.ztishi_exit_cancel), null);
		dlg.show();
	}
}
