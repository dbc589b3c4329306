/*
 * Plays an optional titles audio clip and then reports completion to its ZStateSubEnd listener.
 * The constructor asks the init module's ZAdv for a title, keyed by the IDs of the last clicked
 * cloud channel item, or by an empty string when there is none. It plays the returned audio with a
 * MediaPlayer. Whether the clip finishes, fails to load or there is nothing to play, the path ends
 * in onCompletion, which releases the player and calls the listener. zOnEnd only releases the
 * player, without notifying.
 */
package com.evsalio.background.state.localplayer;

import android.media.MediaPlayer;

import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.module.ZModuleCloudChannel;
import com.evsalio.background.module.init.ZModuleInit;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;

import java.io.File;

/**
 * Titles插入状态
 *
 */
public class ZStateSubTitles extends ZStateSub implements MediaPlayer.OnCompletionListener
{
	public ZStateSubTitles(ZState zState, ZStateSub.ZStateSubEnd zStateSubEnd)
	{
		super(zState, zStateSubEnd);
		
		ZAdvT advt = null;
		
		ZModuleInit mi = zState.zGetModule(ZModuleInit.class);
		ZAdv adv = mi.zGetAdv();
		if (null != adv)
		{
			String playinfo = "";
			
			ZModuleCloudChannel moduleCloudChannel = zState.zGetModule(ZModuleCloudChannel.class);
			if (null != moduleCloudChannel)
			{
				ZChannelItem item = moduleCloudChannel.zChannelItemLastClick();
				if (null != item)
					playinfo = ZChannelManager.zIds2String(item.getIds());
			}
			advt = adv.zGetTitleAndPlaying(playinfo);
		}
		
		
		if (null != advt)
		{
			File audio = advt.zGetAudio();
			if (null != audio)
			{
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
				try
				{
					mMediaPlayer.setDataSource(audio.getPath());
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					// Returning here leaves completion to the MediaPlayer callback; every other
					// path falls through to zEnd and reports the end at once, still inside the
					// constructor.
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mMediaPlayer.release();
					mMediaPlayer = null;
					//需要插入Titles，但是播放失败，则当作成功结束
				}
			}
		}
		zEnd();
	}
	
	/**
	 * 结束
	 */
	private void zEnd()
	{
		onCompletion(null);//完成
	}
	
	private MediaPlayer mMediaPlayer = null; 

	@Override
	public void zOnEnd()
	{
		if (null != mMediaPlayer)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (null != mMediaPlayer)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (null != mZStateSubEnd)
			mZStateSubEnd.zOnStateSubEnd(this);
	}
}
