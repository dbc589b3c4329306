/*
 * Implements the main title bar, with settings, back and new-message buttons inflated from
 * zview_bar. The settings button stays hidden and disabled until an action is set. By default,
 * back finishes the host activity, and the message button opens ZActivityMessage_d. Only the two-
 * and three-argument constructors call init. With the one-argument constructor the buttons stay
 * null, so every setter and the count update do nothing.
 */
package com.evsalio.zview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMessage_d;

/**
 * <pre>
 * [Description]   主界面的标题栏设置按钮组件
 * </pre>
 */
public class ZViewBar extends RelativeLayout implements View.OnClickListener {
	/**
	 * Set only by init; also used as the Activity to finish and as the base for starting the
	 * message screen.
	 */
	private Context mContext = null;
	private ImageButton mButtonSet = null;
	private ImageButton mButtonBack = null;
	private Button mButtonMsg = null;
	
	public static interface zBarViewSetButtonClick {
		public void zOnClickBarViewSetButton();
	}
	
	public static interface zBarViewBackButtonClick {
		public void zOnClickBarViewBackButton();
	}
	
	private zBarViewSetButtonClick mSetAction = null;
	/**
	 * Default back action: finishes the context if it is an Activity. Any other context causes a
	 * ClassCastException, which is caught, so nothing happens.
	 */
	private zBarViewBackButtonClick mBackAction = new zBarViewBackButtonClick(){

		@Override
		public void zOnClickBarViewBackButton() {
			try {
				if (mContext != null) {
					Activity act = (Activity)mContext;
					if (act != null) {
						act.finish();
					}
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}			
		}
		
	};
	
	public ZViewBar(Context context) {
        super(context);
    }

    public ZViewBar(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public ZViewBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void zSetMessageCount(int count) {
    	if (mButtonMsg != null) {
    		// Fills the zbar_new_msg format string with the count as its single integer argument.
    		mButtonMsg.setText(String.format(mContext.getText(R.string.zbar_new_msg).toString(), Integer.valueOf(count)));
    	}    	
    }
    
    /**
     * A null action disables the back button rather than hiding it. The action is stored only if
     * the button exists.
     */
    public void zSetOnBackAction(zBarViewBackButtonClick action) {
    	if (mButtonBack != null) {
    		if (action != null) {
    			mButtonBack.setEnabled(true);
    		} else {
    			mButtonBack.setEnabled(false);
    		}
    		mBackAction = action;
    	}
    }
    
    public void zSetMenuDrawable(int id) {
    	if (mButtonSet != null) {
    		mButtonSet.setImageResource(id);
    	}
    }
    
    public void zSetOnMenuAction(zBarViewSetButtonClick action) {
    	if (mButtonSet != null) {
    		if (action != null) {
    			mButtonSet.setEnabled(true);
    			mButtonSet.setVisibility(View.VISIBLE);
    		} else {
    			mButtonSet.setEnabled(false);
    			mButtonSet.setVisibility(View.INVISIBLE);
    		}
    		mSetAction = action;
    	}
    }
    
    private void init(Context context, AttributeSet attrs) {
    	mContext = context;
    	LayoutInflater.from(context).inflate(R.layout.zview_bar, this, true);
    	mButtonSet = (ImageButton)findViewById(R.id.zbasebar_set);
    	mButtonBack = (ImageButton)findViewById(R.id.zbasebar_back);
    	mButtonMsg = (Button)findViewById(R.id.zbasebar_newmsg);
    	// mSetAction is still null whenever init runs from a constructor, so the settings button
    	// always starts hidden and disabled.
    	if (mSetAction == null) {
    		mButtonSet.setEnabled(false);
    		mButtonSet.setVisibility(View.INVISIBLE);
		}
    	mButtonSet.setOnClickListener(this);
    	mButtonBack.setOnClickListener(this);
    	mButtonMsg.setOnClickListener(this);
    	// Starts the message count at zero, until zSetMessageCount changes it.
    	mButtonMsg.setText(String.format(context.getText(R.string.zbar_new_msg).toString(), Integer.valueOf(0)));
    }
    
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.zbasebar_set:
				if (mSetAction != null) {
					mSetAction.zOnClickBarViewSetButton();
				}
				break;
			case R.id.zbasebar_back:
				if (mBackAction != null) {
					mBackAction.zOnClickBarViewBackButton();
				}
				break;
			case R.id.zbasebar_newmsg:
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setClass(mContext, ZActivityMessage_d.class);
					// Passes the context's simple class name under the DPARENT_CLASS_NAME key.
					intent.putExtra("DPARENT_CLASS_NAME", mContext.getClass().getSimpleName());
					// NEW_TASK lets the start work from a context that is not an Activity.
					// CLEAR_TOP reuses an existing message screen and removes any activities above
					// it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
				}
				break;
			default:
				break;
			}
		}		
	}

}
