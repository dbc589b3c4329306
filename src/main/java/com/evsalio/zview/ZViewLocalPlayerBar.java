/*
 * Drives a playback control bar. It has a seek bar with an index label, a play/pause button pair,
 * rewind and fast-forward, and settings and back buttons. Listeners register through
 * zSetInterface, and each of the three callback interfaces it recognises is filled independently.
 * Every button click, and every seek-bar movement made by the user, first calls the reset-time
 * callback and then dispatches its own event. Releasing the seek bar asks the player to jump to
 * the index under the thumb.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsalio.activity.d.R;

public class ZViewLocalPlayerBar extends RelativeLayout
implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	public interface zViewLocalPlayerBarEvent {
		void zLocalPlayerBarEventOnFB();
		void zLocalPlayerBarEventOnFF();
		void zLocalPlayerBarEventOnPlay();
		void zLocalPlayerBarEventOnPause();
		void zLocalPlayerBarEventOnSetIndex(int index);
	}
	
	public interface zViewLocalSetEvent {
		void zViewLocalEventOnSet();
		void zViewLocalEventOnBack();
	}
	
	public interface zViewPlayerBarResetTime {
		void zOnPlayerBarResetTime();
	}
	
	/**
	 * One object may fill several roles, because each interface is tested separately. A later call
	 * replaces only the roles the new object implements, and null matches none of them.
	 */
	public void zSetInterface(final Object listener) {
		if (listener instanceof zViewLocalPlayerBarEvent) {
			mViewLocalPlayerBarEvent = (zViewLocalPlayerBarEvent)listener;
		}
		if (listener instanceof zViewLocalSetEvent) {
			mViewLocalSetEvent = (zViewLocalSetEvent)listener;
		}
		if (listener instanceof zViewPlayerBarResetTime) {
			mzViewPlayerBarResetTime = (zViewPlayerBarResetTime)listener;
		}
	}
	private zViewLocalPlayerBarEvent mViewLocalPlayerBarEvent = null;
	private zViewLocalSetEvent mViewLocalSetEvent = null;

	public ZViewLocalPlayerBar(Context context) {
		super(context);
		zInit(context, null);
	}

	public ZViewLocalPlayerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		zInit(context, attrs); 
	}

	public ZViewLocalPlayerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zInit(context, attrs); 
	}

	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.zview_local_playerbar, this, true);
    	mTextView = (TextView) findViewById(R.id.zxbar_progress);

		mSeekBar = (SeekBar) findViewById(R.id.zxbar_seek);
		// The max of 100 stays until zSetProgress supplies the real count.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mSeekBar.setOnSeekBarChangeListener(this);
		
    	mButtonPlay = (ImageButton) findViewById(R.id.zxbar_player_play);
    	// The bar starts in the playing state, with pause shown and play hidden.
    	mButtonPlay.setVisibility(View.GONE);
    	mButtonPlay.setOnClickListener(this);
    	mButtonPause = (ImageButton) findViewById(R.id.zxbar_player_pause);
    	mButtonPause.setVisibility(View.VISIBLE);
    	mButtonPause.setOnClickListener(this);
    	
    	mButtonFF = (ImageButton) findViewById(R.id.zxbar_player_ff);
    	mButtonFF.setOnClickListener(this);
    	mButtonFB = (ImageButton) findViewById(R.id.zxbar_player_rew);
    	mButtonFB.setOnClickListener(this);
       
    	mButtonSet = (ImageButton) findViewById(R.id.zxbar_set);
    	mButtonSet.setOnClickListener(this);
    	mButtonBack = (ImageButton) findViewById(R.id.zxbar_back);
    	mButtonBack.setOnClickListener(this);
	}

	private TextView mTextView = null;
	private SeekBar mSeekBar = null;
	private ImageButton mButtonFF = null;
	private ImageButton mButtonFB = null;
	private ImageButton mButtonSet = null;
	private ImageButton mButtonPlay = null;
	private ImageButton mButtonPause = null;
	private ImageButton mButtonBack = null;
	// true pause
	public void zSetViewPauseState(boolean pause) {
	   	// Passing true shows the play button so the user can resume. The two buttons are never
	   	// visible together.
	   	if (pause) {
	    	mButtonPause.setVisibility(View.GONE);
	    	mButtonPlay.setVisibility(View.VISIBLE);
	    }
	    else {
	    	mButtonPause.setVisibility(View.VISIBLE);
	    	mButtonPlay.setVisibility(View.GONE);
	    }
	}

	public void zSetProgress(int progress, int max) {
		if (mSeekBar != null) {
			// The max is set before the progress so that the new value is not clamped to the old
			// max.
			mSeekBar.setMax(max);
			mSeekBar.setProgress(progress);
			mSeekBar.setSecondaryProgress(0);
			// The label is 1-based: progress 0 with max 10 shows "1/10".
			mTextView.setText((progress+1) + "/" + max);
		}
	}
	
	private zViewPlayerBarResetTime mzViewPlayerBarResetTime = null;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only movement made by the user resets the timer, so calls to zSetProgress do not.
		if (fromUser) {
			if (mzViewPlayerBarResetTime != null) {
				mzViewPlayerBarResetTime.zOnPlayerBarResetTime();
			}
		}
	}
	
	private void zSetPlayTo(int progress) {
		if (mSeekBar != null) {
			// Only indexes 0 to max-1 are passed on. With max 10, a thumb dragged to 10 sends no
			// event.
			if (progress >= 0 && progress < mSeekBar.getMax()) {
				if (mViewLocalPlayerBarEvent != null) {
					mViewLocalPlayerBarEvent.zLocalPlayerBarEventOnSetIndex(progress);
				}
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar != null) {
			// The index is sent once, when the drag ends, not on each step of it.
			zSetPlayTo(seekBar.getProgress());
		}
	}
	
	@Override
	public void onClick(View view) {
		// The reset-time callback runs before dispatch for every clicked view, even one whose id
		// matches no case.
		if (mzViewPlayerBarResetTime != null) {
			mzViewPlayerBarResetTime.zOnPlayerBarResetTime();
		}
		switch (view.getId()) {
		case R.id.zxbar_back:
			if (mViewLocalSetEvent != null) {
				mViewLocalSetEvent.zViewLocalEventOnBack();
			}
			break;
		case R.id.zxbar_set:
			if (mViewLocalSetEvent != null) {
				mViewLocalSetEvent.zViewLocalEventOnSet();
			}
			break;
		case R.id.zxbar_player_pause:
			if (mViewLocalPlayerBarEvent != null)  {
				mViewLocalPlayerBarEvent.zLocalPlayerBarEventOnPause();
			}
			break;
		case R.id.zxbar_player_play:
			if (mViewLocalPlayerBarEvent != null)  {
				mViewLocalPlayerBarEvent.zLocalPlayerBarEventOnPlay();
			}
			break;
		case R.id.zxbar_player_rew:
			if (mViewLocalPlayerBarEvent != null)  {
				mViewLocalPlayerBarEvent.zLocalPlayerBarEventOnFB();
			}
			break;
		case R.id.zxbar_player_ff:
			if (mViewLocalPlayerBarEvent != null)  {
				mViewLocalPlayerBarEvent.zLocalPlayerBarEventOnFF();
			}
			break;
		}
	}
}
