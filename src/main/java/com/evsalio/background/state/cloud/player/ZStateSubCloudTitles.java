/*
 * Plays the audio of a title advert before cloud playback, then reports its end to a
 * ZStateSub.ZStateSubEnd listener. The constructor gets the advert from the init module, keyed by
 * the ids of the last clicked cloud channel. If there is an advert with audio, it starts a
 * MediaPlayer. If there is no advert, no audio, or playback fails, it reports the end at once.
 * onCompletion is the one path that both releases the player and notifies the listener; zOnEnd
 * only releases.
 */
package com.evsalio.background.state.cloud.player;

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

public class ZStateSubCloudTitles extends ZStateSub implements MediaPlayer.OnCompletionListener {

	private MediaPlayer mMediaPlayer = null;
	
	public ZStateSubCloudTitles(ZState parent, ZStateSub.ZStateSubEnd event) {
		super(parent, event);
		// The parent must supply a ZModuleInit; it is used without a null check.
		ZModuleInit moduleInit = parent.zGetModule(ZModuleInit.class);
		ZAdvT advt = null;
		ZAdv adv = moduleInit.zGetAdv();
		if (adv != null){
			// Stays empty when there is no cloud channel module or no clicked channel, and is
			// still passed on as the key.
			String sbrowering = "";
			ZModuleCloudChannel moduleCloudChannel = parent.zGetModule(ZModuleCloudChannel.class);
			if (moduleCloudChannel != null){
				ZChannelItem nchannel = moduleCloudChannel.zChannelItemLastClick();
				if (nchannel != null){
					sbrowering = ZChannelManager.zIds2String(nchannel.getIds());
				}
			}
			advt = adv.zGetTitleAndPlaying(sbrowering);
		}
		if (advt != null){
			File audio = advt.zGetAudio();
			if (audio != null){
				mMediaPlayer = new MediaPlayer();
				// Registered before start so that the natural end of playback reaches
				// onCompletion.
				mMediaPlayer.setOnCompletionListener(this);
				try {
					mMediaPlayer.setDataSource(audio.getPath());
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					// Cleared here so that onCompletion, reached through zEnd below, has nothing
					// left to release.
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
		zEnd();
	}

	private void zEnd(){
		onCompletion(null);
	}
	
	@Override
	public void zOnEnd() {
		if (mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mZStateSubEnd != null){
			mZStateSubEnd.zOnStateSubEnd(this);
		}
	}

}
