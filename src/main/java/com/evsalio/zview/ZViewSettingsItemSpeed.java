/*
 * Wraps a SeekBar inflated from a layout for choosing a playback speed between 0 and a settable
 * maximum. The listener learns the new value only when the user lifts the finger from the bar;
 * zSetSpeed and the steps of a drag report nothing.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evsalio.activity.d.R;

public class ZViewSettingsItemSpeed extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar = null;
	private zOnSpeedChangeListener mOnSpeedChangeListener = null;
	
	
	public ZViewSettingsItemSpeed(Context context, AttributeSet attrs) {
		super(context, attrs);
		zInit(context, attrs);
		
	}
	
	public ZViewSettingsItemSpeed(Context context) {
		super(context);
		zInit(context, null);
	}
	
	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.zset_item_speed, this, true);
		mSeekBar = (SeekBar)findViewById(R.id.zseek_bar_set_speed);
		mSeekBar.setOnSeekBarChangeListener(this); 
	}
	
	public void zSetSpeedMax(int max){
		mSeekBar.setMax(max);
	}
	
	/**
	 * 设置播放速度，范围在0-max之间
	 * @param speed
	 */
	public void zSetSpeed(int speed){
		// SeekBar keeps the value between 0 and its max, so the max must already cover the speed
		// being set.
		mSeekBar.setProgress(speed);
	}
	
	public void zSetOnSpeedChangeListener(zOnSpeedChangeListener l){
		mOnSpeedChangeListener = l;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mOnSpeedChangeListener != null){
			// Reads the bar's final position, so only the value where the drag ended is reported.
			mOnSpeedChangeListener.zOnSpeedChange(mSeekBar.getProgress());
		}
	}

	public interface zOnSpeedChangeListener{
		public void zOnSpeedChange(int speed);
	}
}
