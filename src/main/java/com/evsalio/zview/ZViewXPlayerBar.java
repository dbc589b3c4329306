/*
 * Playback control bar that binds a SeekBar and the play, pause, fast-forward, rewind, settings
 * and back buttons from an inflated layout, and forwards user actions to up to three optional
 * listeners. Which of the play and pause buttons is visible is the only pause state:
 * zSetPauseState and zReset switch them, and zIsPause reads them. Rewind, fast-forward and a
 * finished drag only send a target index through zSetPlayTo. The position shown changes again when
 * zSetProgress is called.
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

public class ZViewXPlayerBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private zViewXNetPlayerBarEvent mViewXNetPlayerBarEvent = null;
	private zViewXNetSetEvent mViewXNetSetEvent = null;
	private SeekBar mSeekBar = null;
	private ImageButton mButtonPlay = null;
	private ImageButton mButtonPause = null;
	private ImageButton mButtonFF = null;
	private ImageButton mButtonFB = null;
	private TextView mTextProgress = null;
	private ImageButton mButtonSet = null;
	private ImageButton mButtonBack = null;
	private zViewPlayerBarResetTime mzViewPlayerBarResetTime = null;
	
	public ZViewXPlayerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zInit(context, attrs);
	}
	
	public ZViewXPlayerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		zInit(context, attrs);
	}

	public ZViewXPlayerBar(Context context) {
		super(context);
		zInit(context, null);
	}
	
	/**
	 * One object may implement several of the interfaces and then fills every matching slot. Slots
	 * it does not match keep their earlier listener, and null changes nothing.
	 */
	public void zSetInterface(Object o){
		if (o instanceof zViewXNetPlayerBarEvent){
			mViewXNetPlayerBarEvent = (zViewXNetPlayerBarEvent)o;
		}
		if (o instanceof zViewXNetSetEvent){
			mViewXNetSetEvent = (zViewXNetSetEvent)o;
		}
		if (o instanceof zViewPlayerBarResetTime){
			mzViewPlayerBarResetTime = (zViewPlayerBarResetTime)o;
		}
	}

	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.zview_xbar_player, this, true);
		mSeekBar = (SeekBar)findViewById(R.id.zxbar_seek);
		// The bar starts at 0 of 100 with the pause button shown, i.e. in the playing state, until
		// the owner sets real values.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mButtonPlay = (ImageButton)findViewById(R.id.zxbar_player_play);
		mButtonPlay.setVisibility(View.GONE);
		mButtonPlay.setOnClickListener(this);

		mButtonPause = (ImageButton)findViewById(R.id.zxbar_player_pause);
		mButtonPause.setVisibility(View.VISIBLE);
		mButtonPause.setOnClickListener(this);
		
		mButtonFF = (ImageButton)findViewById(R.id.zxbar_player_ff);
		mButtonFF.setOnClickListener(this);
		
		mButtonFB = (ImageButton)findViewById(R.id.zxbar_player_rew);
		mButtonFB.setOnClickListener(this);
		
		mButtonSet = (ImageButton)findViewById(R.id.zxbar_set);
		mButtonSet.setOnClickListener(this);

		mButtonBack = (ImageButton)findViewById(R.id.zxbar_back);
		mButtonBack.setOnClickListener(this);
		
		mTextProgress = (TextView)findViewById(R.id.zxbar_progress);
		mTextProgress.setText("0/0");
		
	}

	public void zSetProgress(int max, int MainProgress, int SecondProgress){
        if (mSeekBar != null){
   		 	// Max is set before progress so the new progress is not clamped to the old range.
   		 	mSeekBar.setMax(max);
            mSeekBar.setProgress(MainProgress);
            mSeekBar.setSecondaryProgress(SecondProgress);
        }
		if (mTextProgress != null){
			// Shows a 1-based position; the +1 is added before the string is joined, so progress 0
			// of max 10 reads "1/10".
			mTextProgress.setText(MainProgress+1 + "/" + max);
		}
	}
	
	private void zSetPlayTo(int Index){
		// Drops indexes outside 0 to the bar's max, and does nothing when no playback listener is
		// set.
		if (mSeekBar != null && Index >= 0 && Index <= mSeekBar.getMax() && mViewXNetPlayerBarEvent != null){
			mViewXNetPlayerBarEvent.zXNetPlayerBarEventOnSetIndex(Index);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user-driven moves restart the timer; changes made through zSetProgress still
		// refresh the label.
		if (fromUser && mzViewPlayerBarResetTime != null)
			mzViewPlayerBarResetTime.zOnPlayerBarResetTime();
		if (mTextProgress != null){
			mTextProgress.setText(progress + 1 + "/" + seekBar.getMax());
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The index is sent once, when the drag ends, not on every step.
		if (seekBar != null){
			zSetPlayTo(seekBar.getProgress());
		}
	}
	
	/**
	 * 将播放/暂停按钮恢复到初始状态
	 */
	public void zReset(){
		mButtonPause.setVisibility(View.VISIBLE);
		mButtonPlay.setVisibility(View.GONE);
	}
	
	public boolean zIsPause(){
		// Paused means the pause button is hidden and the play button is offered instead.
		return mButtonPause.getVisibility() != View.VISIBLE;		
	}
	
	public void zSetPauseState(boolean Pause){
		if (Pause){
			mButtonPause.setVisibility(View.GONE);
			mButtonPlay.setVisibility(View.VISIBLE);
		}else{
			mButtonPause.setVisibility(View.VISIBLE);
			mButtonPlay.setVisibility(View.GONE);
		}
	}
	
	private void zOnPause(){
		if (mViewXNetPlayerBarEvent != null){
			mViewXNetPlayerBarEvent.zXNetPlayerBarEventOnPause();
		}
		// The buttons are switched even when no listener is set.
		zSetPauseState(true);
	}
	
	private void zOnPlay(){
		if (mViewXNetPlayerBarEvent != null){
			mViewXNetPlayerBarEvent.zXNetPlayerBarEventOnPlay();
		}
		zSetPauseState(false);
	}

	
	@Override
	public void onClick(View v) {
		// Every click restarts the timer before its action runs.
		if (mzViewPlayerBarResetTime != null)
			mzViewPlayerBarResetTime.zOnPlayerBarResetTime();
		
		switch (v.getId()){
			case R.id.zxbar_player_rew:
				if (mSeekBar != null){
					// One step back, clamped at 0; progress 0 sends 0 again as long as max is
					// above 0.
					int pos = mSeekBar.getProgress() - 1;
					int max = mSeekBar.getMax();
					if (pos < 0)
						pos = 0;
					if (pos < max){
						zSetPlayTo(pos);
					}
				}
				break;
				
			case R.id.zxbar_player_pause:
				zOnPause();
				break;
				
			case R.id.zxbar_player_play:
				zOnPlay();
				break;
				
			case R.id.zxbar_player_ff:
				if (mSeekBar != null){
					// One step forward, clamped at max; progress 100 of 100 sends 100 again.
					int pos = mSeekBar.getProgress() + 1;
					int max = mSeekBar.getMax();
					if (pos > max)
						pos = max;
					if (pos >= 0){
						zSetPlayTo(pos);
					}
				}
				break;
				
			case R.id.zxbar_set:
				if (mViewXNetSetEvent != null){
					mViewXNetSetEvent.zViewXNetEventOnSet();
				}
				
				
				break;
				
			case R.id.zxbar_back:
				if (mViewXNetSetEvent != null){
					mViewXNetSetEvent.zViewXNetEventOnBack();
				}
				break;
		}
		
	}
	
	public interface zViewXNetSetEvent{
		public void zViewXNetEventOnSet();
		public void zViewXNetEventOnBack();
	}
	
	/**
	 * 播放控制接口
	 */
	public interface zViewXNetPlayerBarEvent{
		public void zXNetPlayerBarEventOnPause();
		public void zXNetPlayerBarEventOnPlay();
		public void zXNetPlayerBarEventOnSetIndex(int Index);
	}
	
	/**
	 * 每次进行交互后回调，用于重新计时
	 */
	public interface zViewPlayerBarResetTime{
		public void zOnPlayerBarResetTime();
	}
}
