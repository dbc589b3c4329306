/*
 * Builds a settings row from an inflated layout with a main and a secondary label, filled from the
 * zsetting_name and zsetting_second XML attributes when they are given. Clicks on the row itself
 * or on any direct child present after inflation all end in onClick. onClick hands the whole item
 * to the single registered zOnClickListener.
 */
package com.evsalio.zview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;

public class ZViewSettingCommItem extends RelativeLayout implements View.OnClickListener {
	private TextView mTextViewMain = null;
	private TextView mTextViewSecond = null;
	private zOnClickListener mzOnClickListener = null;

	public ZViewSettingCommItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		zInit(context, attrs);
	}

	public ZViewSettingCommItem(Context context) {
		super(context);
		zInit(context, null);
	}
	
	public ZViewSettingCommItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zInit(context, attrs);
	}

	public void zSetSecondText(String text){
		mTextViewSecond.setText(text);
	}

	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.zsetting_comm_item, this, true);
		mTextViewMain = (TextView)findViewById(R.id.zset_text_main);
		mTextViewSecond = (TextView)findViewById(R.id.zset_text_second);
		
		//获取xml中设置的主文本和副文本
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.zsettings);
		String name = typedArray.getString(R.styleable.zsettings_zsetting_name);
		String second = typedArray.getString(R.styleable.zsettings_zsetting_second);
		// Values are copied out before recycle, after which the TypedArray must not be used.
		typedArray.recycle();
		
		if (name != null) {
			mTextViewMain.setText(name);
		}
		if (second != null){
			mTextViewSecond.setText(second);
		}
		
		// Each direct child and the item itself report clicks to this object, so a tap anywhere on
		// the row ends in onClick.
		for (int i = 0; i < getChildCount(); ++i) {
			final View view = getChildAt(i);
			view.setOnClickListener(this);
		}
		super.setOnClickListener(this);
	}
	
	public void zSetOnClickListener(zOnClickListener l){
		mzOnClickListener = l;
	}
	
	@Override
	public void onClick(View v) {
		if (mzOnClickListener != null){
			// Passes the item rather than the clicked child, so one listener can tell rows apart
			// without knowing the layout's ids.
			mzOnClickListener.zOnClick(this);
		}
	}

	public interface zOnClickListener{
		public void zOnClick(ZViewSettingCommItem zViewSettingCommItem);
	}
}
