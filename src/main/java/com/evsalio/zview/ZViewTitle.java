/*
 * Title bar that inflates its layout and fills the title text and icon from XML attributes,
 * leaving the layout's defaults when either attribute is absent; zSetTitle replaces the text
 * later.
 */
package com.evsalio.zview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;

public class ZViewTitle extends LinearLayout {
	public ZViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.zview_title, this, true);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.zTitleView);
		String title = typedArray.getString(R.styleable.zTitleView_title_content);
		Drawable icon = typedArray.getDrawable(R.styleable.zTitleView_title_icon);
		typedArray.recycle();
		
		if (title != null){
			TextView titleView = (TextView)findViewById(R.id.ztitle_title);
			titleView.setText(title);
		}
		if (icon != null){
			ImageView iconView = (ImageView)findViewById(R.id.ztitle_image);
			iconView.setImageDrawable(icon);
		}
	}
	
	public void zSetTitle(String title){
		TextView titleView = (TextView)findViewById(R.id.ztitle_title);
		final CharSequence text = titleView.getText();
		String old = null;
		if (text != null){
			old = text.toString();
		}
		// Calls setText only when the text differs, which spares a redundant update; a null title
		// always counts as different and is set.
		if (old == null || !old.equals(title)){
			titleView.setText(title);
		}
	}
}
