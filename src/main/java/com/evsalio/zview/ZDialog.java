/*
 * Provides a custom dialog built from the zdialog layout, with a title, a message and two buttons.
 * Button setters store a listener and set label and visibility. onClick closes the dialog first,
 * then calls the stored listener with a null dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Any
 * cancel from outside the buttons, such as the Back key on a cancelable dialog, also calls the
 * negative listener.
 */
package com.evsalio.zview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsalio.activity.d.R;

public class ZDialog extends Dialog implements View.OnClickListener {
	private TextView mViewTitle = null;
	private TextView mViewMessage = null;
	private Button mButtonPositive = null;
	private Button mButtonNegative = null;
	private OnClickListener mPositiveButtonListener = null;
	private OnClickListener mNegativeButtonListener = null;
	
	protected final Context mContext;
	public ZDialog(Context context) {
		// Both buttons route their clicks to this dialog's onClick, which tells them apart by view
		// id.
		super(context, R.style.ZDialog);
		mContext = context;
		setContentView(R.layout.zdialog);
		mViewTitle = (TextView)findViewById(R.id.zdialog_title);
		mViewMessage = (TextView)findViewById(R.id.zdialog_content);
		mButtonPositive = (Button)findViewById(R.id.zdialog_button_positive);
		mButtonPositive.setOnClickListener(this);
		mButtonNegative = (Button)findViewById(R.id.zdialog_button_negative);
		mButtonNegative.setOnClickListener(this);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mViewTitle != null) {
			mViewTitle.setText(title);
		}
	}
	
	/**
	 * Resolves the string through the stored context; nothing happens if the view or context is
	 * null.
	 */
	public void setMessage(int textId) {
		if (mViewMessage != null && mContext != null) {
			mViewMessage.setText(mContext.getText(textId));
		}		
	}
	
	public void setMessage(String msg) {
		if (mViewMessage != null) {
			mViewMessage.setText(msg);
		}
	}
	
	/**
	 * With a null context, neither label nor listener is set, and the dialog is returned
	 * unchanged.
	 */
	public ZDialog setPositiveButton(int textId, OnClickListener listener) {
		if (mContext != null) {
			return setPositiveButton(mContext.getText(textId), listener);
		}
		return this;
		
	}
	
	public ZDialog setPositiveButton(CharSequence text, OnClickListener listener) {
		mPositiveButtonListener = listener;
		if (mButtonPositive != null) {
			mButtonPositive.setText(text);
			// The button is hidden only when both text and listener are null. Either one alone
			// keeps it visible.
			if ((listener == null) && (text == null)) {
				mButtonPositive.setVisibility(View.GONE);
			} else {
				mButtonPositive.setVisibility(View.VISIBLE);
			}
		}
		return this;
	}
	
	public ZDialog setNegativeButton(int textId, OnClickListener listener) {
		if (mContext != null) {
			return setNegativeButton(mContext.getText(textId), listener);
		}
		return this;
	}
	
	public ZDialog setNegativeButton(CharSequence text, OnClickListener listener) {
		mNegativeButtonListener = listener;
		if (mButtonNegative != null) {
			mButtonNegative.setText(text);
			if ((listener == null) && (text == null)) {
				mButtonNegative.setVisibility(View.GONE);
			} else {
				mButtonNegative.setVisibility(View.VISIBLE);
			}
		}
		return this;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// The negative listener also runs when the dialog is cancelled by the system, not only
		// through the Cancel button.
		if (mNegativeButtonListener != null) {
			mNegativeButtonListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}		
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.zdialog_button_positive:
				this.dismiss();
				if (mPositiveButtonListener != null) {
					// Listeners get null instead of the dialog, so they must not use the dialog
					// argument.
					mPositiveButtonListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
				}
				break;
			case R.id.zdialog_button_negative:
				// Calling this.cancel() here would run the negative listener inside the override
				// and then again below, so it would fire twice.
				super.cancel(); //不要使用this.cancel()
				if (mNegativeButtonListener != null) {
					mNegativeButtonListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
				}
				break;
			default:
				break;
			}
		}		
	}
}
