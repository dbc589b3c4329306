/*
 * Plays the items of a cloud channel as spoken books. It opens a reader on the selected item's
 * path, resumes from a saved section when the reading modes still match, and pre-opens the item
 * after it so playback can roll straight on when the book ends. A remote service object lets other
 * callers choose an item, pause, seek and query sections and titles. A comm station sends the
 * current channel's path and versions, stores the listings that come back, and then adjusts the
 * playing item or the prefetched one. Receivers and an ad manager pause and resume playback around
 * calls, setting changes and ad audio, all through the shared fields mBookPlayer, mItemPlaying,
 * mChannel and mNextCache.
 */
package com.evsalio.background.module;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.state.cloud.player.ZStateCloudPlayer;
import com.evsalio.background.state.cloudchannel.ZStateCloudChannel;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.caldara.terminal.bookreader.zBookPlayer2;
import com.caldara.terminal.bookreader.zServiceBookReaderCallBack;
import com.caldara.terminal.io.zObject2;
import com.caldara.terminal.settings.data.zSettings;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;
import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ZModulePlayerCloud extends ZModule{
	
	private final MyService mMyService = new MyService();
	/**
	 * Until zOnTitlesEnd sets this, zReadPrepare opens the player without starting it.
	 * zSetChannelItem clears it whenever a different item is chosen.
	 */
	private volatile boolean mIsTitlesComplete = false;
	private ZChannelCommon mChannel = null;
	private volatile zBookPlayer2 mBookPlayer = null;
	/**
	 * This is the item whose book is open in mBookPlayer. It is the key for break points and the
	 * anchor NextCache uses to pick the following item.
	 */
	private volatile ZChannelItem mItemPlaying = null;
	/**
	 * Holds a reader already opened on the next item. OnEnd swaps its player in, and channel
	 * updates may replace it.
	 */
	private NextCache mNextCache = null;
	private ZChannelCommStation mZChannelCommStation = null; 
	private BroadcastReceiverMgr mBroadcastReceiverMgr = null;
	private zSettingsReceiver mzSettingsReceiver = null;
	private ZAdvMgr mZAdvMgr = null;
	/**
	 * Loaded from storage in the constructor and never null afterwards. zAdd keeps at most one
	 * entry in it.
	 */
	private final zXNetPlayerBreakPointList mXNetPlayerBreakPointList;
	
    /**
     * Listens for changes to the four reading-mode settings. When one changes while a player
     * exists, it moves the system to the channel state.
     */
    class zSettingsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra(zSettings.EXTRA_CMD_INT, -1);
			// -1 is the default returned when the extra is absent, so intents without a command
			// are ignored.
			if(-1 != cmd)
			{
				if(zSettings.ZSET_VTM_AUTHOR == cmd
						|| zSettings.ZSET_VTM_READER == cmd
						|| zSettings.ZSET_VTM_SECTION == cmd
						|| zSettings.ZSET_VTM_TRANS == cmd){
					if(null != mBookPlayer){
						try {
							zGetState().zGetSystem().zSetState(ZStateCloudChannel.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}    	
    }
    
	public ZModulePlayerCloud(ZState state) throws ZBackException {
		super(state);
		
		// When nothing loads (null), an empty list is used, so zMyStartId and zSaveBreakPoint can
		// rely on the field.
		zXNetPlayerBreakPointList t = (zXNetPlayerBreakPointList) zObject2.
				zLoad(zXNetPlayerBreakPointList.class, ZChannelManager.DPACKAGE);
		if(null == t) t = new zXNetPlayerBreakPointList();
		mXNetPlayerBreakPointList = t;
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mMyService;
	}

	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_PLAYER_CLOUD;
	}

	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		// The ZAdvMgr constructor only posts a message, so registration with the ad source happens
		// on a later pass of the handler, not inside zOnStart.
		mZAdvMgr =new ZAdvMgr(zGetContext());
		mzSettingsReceiver = new zSettingsReceiver();
		zGetContext().registerReceiver(mzSettingsReceiver, new IntentFilter(zSettings.ACTION));
		
        mBroadcastReceiverMgr = new BroadcastReceiverMgr();
        // Both receivers registered here are unregistered in zOnClose, which nulls the fields so
        // they are not unregistered twice.
        zGetContext().registerReceiver(mBroadcastReceiverMgr, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));	

	}

	/**
	 * Refreshes mChannel from the channel module, then opens a reader on the item. An item not in
	 * the channel is replaced by the channel's first item. It does nothing further when the item
	 * is null, there is no channel, or the channel is empty. Old resources are released in order
	 * (comm station, next cache, old player) before the new ones are made.
	 */
	private void zReadPrepare(ZChannelItem item){
		
		/* get channel and check */
		ZModuleCloudChannel mch = zGetState().zGetModule(ZModuleCloudChannel.class);
		// When the channel module is absent, the previous mChannel is kept and used for the checks
		// below.
		if(null != mch) mChannel = mch.zGetChannnelCurr();		
		if(null == item || null == mChannel) return;
		ZChannelItem[] items = mChannel.zGetChannelItems();
		if(null == items || items.length <=0) return; 
		
		boolean isHave = false;
		for(ZChannelItem it: items){
			if(it.equals(item)){
				isHave = true;
				break;
			}
		}
		
		if( !isHave ) item = items[0]; // item not in the channel: start with the first one
		{
			if(null != mZChannelCommStation){
				mZChannelCommStation.zRelease();
				mZChannelCommStation = null;
			}
			
			if(null != mNextCache){
			  	mNextCache.zClose(); mNextCache = null;
		    }

			if(null != mBookPlayer){
				mBookPlayer.zclose(); mBookPlayer = null;
			} 			
			
			mZChannelCommStation = new ZChannelCommStation(zGetContext());
				
			mBookPlayer = new zBookPlayer2(zGetContext());
			mItemPlaying = item;
			
			// The path is the item's ids turned into an id string, then into a directory path,
			// with "/" and the title appended.
			int ids[] = item.getIds();
			String ph =  ZChannelManager.zIds2String(ids);
				 ph = ZChannelManager.zStringIds2Path(ph);
				 ph += "/" + item.getTitle(); 
			// The start section comes from zMyStartId, which is the saved section or 0. mCallBack
			// receives this reader's section-start and end events.
			mBookPlayer.zopen(ph, zMyStartId(mItemPlaying), mCallBack);
			ZChannelCollection.zHistoryAdd(mChannel, mItemPlaying);
			// When titles are not yet complete, playback is left to zOnTitlesEnd.
			if(mIsTitlesComplete) mBookPlayer.zPlay();
		}
	}
	
	/**
	 * Marks titles complete and clears the service's pause flag. It starts the player if one is
	 * open; otherwise the next zReadPrepare will start it.
	 */
	public void zOnTitlesEnd(){
		mIsTitlesComplete = true;
		mMyService.mIsPause = false;
		if(null != mBookPlayer){
			mBookPlayer.zPlay();
		}
	}

	@Override
	public void zOnClose() {
		// This must run before mBookPlayer is closed, because zSectionIDPlaying returns 0 once the
		// player field is null.
		zSaveBreakPoint(mItemPlaying, mMyService.zSectionIDPlaying());
		
		if(null != mZAdvMgr){
			mZAdvMgr.zClose();
			mZAdvMgr = null;
		}
		
		if(null != mZChannelCommStation){
			mZChannelCommStation.zRelease();
			mZChannelCommStation = null;
		}
		
		if(null != mBookPlayer){
			mBookPlayer.zclose();
			mBookPlayer = null;
		}
		
		if(null != mNextCache){
			mNextCache.zClose();
			mNextCache = null;
		}	
		
		if(null != mzSettingsReceiver){
			zGetContext().unregisterReceiver(mzSettingsReceiver);
			mzSettingsReceiver = null;
		}
		
	    if(null != mBroadcastReceiverMgr){
	    	zGetContext().unregisterReceiver(mBroadcastReceiverMgr); 
	    	mBroadcastReceiverMgr = null;
	    }
		super.zOnClose();
	}
	
	private void zSaveBreakPoint(ZChannelItem item, int sectionId){
		mXNetPlayerBreakPointList.zAdd(item, sectionId);
	}
	
	/**
	 * Returns the saved section for the item only if the four reading modes are unchanged since it
	 * was saved. Example: a saved section of 7 with the same modes gives 7; if the author mode has
	 * changed, it gives 0. The loop stops at the first point for this item whether or not the
	 * modes match.
	 */
	private int zMyStartId(ZChannelItem item){
		int ret = 0;
		if(null != item){
			zXNetPlayerBreakPoint[] points = mXNetPlayerBreakPointList.zGet();
			if(null != points && points.length > 0){
				for(zXNetPlayerBreakPoint xpbp: points){
					if(null != xpbp && null != xpbp.mItem && item.equals(xpbp.mItem)){
						zSettings set=new zSettings();
						int modeSection = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION);
						int modeReader = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
						int modeAuthor = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
						int modeTrans = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
						// resume only if the reading modes are unchanged
						if(xpbp.modeAuthor == modeAuthor
								&& xpbp.modeReader == modeReader
								&& xpbp.modeSection == modeSection
								&& xpbp.modeTrans == modeTrans){
							ret = xpbp.mSection;
						}
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * The same callback object is passed to zReadPrepare's reader and to NextCache's reader.
	 */
	zServiceBookReaderCallBack mCallBack = new zServiceBookReaderCallBack() {
		
		@Override
		public void OnStartReaderSection(String FileName, int SectionId,
				String SayText) {
			zUpdateUI();
			// The break point is saved at every section start, so closing or switching resumes
			// from the latest section reached.
			zSaveBreakPoint(mItemPlaying, mMyService.zSectionIDPlaying());
			// create cache.
			if(null == mNextCache){
				// Prefetching of the next item starts only once every section of the current book
				// is ready. Example: 12 of 12 ready creates the cache; 5 of 12 waits for a later
				// section start.
				int ready = mBookPlayer.zReadySections();
				int sections = mBookPlayer.zSections();
				if(ready >= sections){
					mNextCache = new NextCache();
				}
			}
		}
		
		@Override
		public void OnEnd(String FileName, int ErrID) {
			if(null != mBookPlayer) {
				mBookPlayer.zclose();
				mBookPlayer = null;
			}
			
			if(null == mNextCache){
				mNextCache = new NextCache();
			}

			// StartNext;
			
			if(null != mNextCache.mbook){
				mBookPlayer = mNextCache.mbook;
				// mbook is cleared before the cache is closed, so zClose does not close the reader
				// just handed over.
				mNextCache.mbook = null;
				mItemPlaying = mNextCache.item;
				if(null != mNextCache){
				  	mNextCache.zClose(); mNextCache = null;
			    }
			}
			
			if(null != mBookPlayer){
				mBookPlayer.zPlay();
				ZChannelCollection.zHistoryAdd(mChannel, mItemPlaying);
			}

			zUpdateUI();
		}
	};
	
	/**
	 * The remote-facing object. Its methods read and change the outer module's player, item and
	 * channel fields.
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemotePlayerCloud{
		/**
		 * An opaque value kept for remote callers. This module stores it but never reads it.
		 */
		private volatile Serializable mCache = null;
		/**
		 * The last pause state set by zSetPause, or cleared by zOnTitlesEnd. The phone receiver
		 * reads it to decide whether playback was running.
		 */
		private volatile boolean mIsPause = false;
			
		@Override
		public Serializable zGetCache() {
			return mCache;
		}

		@Override
		public void zSetCache(Serializable cache) {
			mCache = cache;
		}

		@Override
		public void zSetChannelItem(ZChannelItem item) {
			ZState state = zGetState();
			if(null != item && !item.equals(mItemPlaying)){
				mIsTitlesComplete = false;
				if(null != state && state instanceof ZStateCloudPlayer){
					((ZStateCloudPlayer)state).zReStart();
				}
				zReadPrepare(item);
			}else{
				if(null != state) {
					try {
						state.zSetModuleFocus(ZModulePlayerCloud.class);
					} catch (ZBackException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Set by ZAdvMgr for the length of an ad's audio, and null otherwise.
		 */
		private volatile ZAdvT mzAdvT = null;

		@Override
		public String zGetSection(int index) {
			String s = null;
			if(null != mBookPlayer){
				if(index >= 0 && index < mBookPlayer.zReadySections()){
					String[] sections = mBookPlayer.zGetReadySections();
					if(null != sections && index < sections.length){
						s = sections[index];
					}
				}
			}
			return s;
		}

		@Override
		public String zGetTitle() {
			return (null != mItemPlaying)? mItemPlaying.getTitle() : null;
		}

		@Override
		public boolean zIsPause() {
			// With no player open, this reports paused.
			return (null != mBookPlayer)?
					(mIsPause)    :true;
		}

		@Override
		public int zSectionIDPlaying() {
			return (null != mBookPlayer)?mBookPlayer.zCurrentSection():0;
		}

		@Override
		public int zSectionsAll() {
			return (null != mBookPlayer)?mBookPlayer.zSections():0;
		}

		@Override
		public int zSectionsHasReady() {
			return (null != mBookPlayer)?mBookPlayer.zReadySections():0;
		}

		@Override
		public void zSetPause(boolean pause) {
			if(null != mBookPlayer){
					if(pause) {
						mBookPlayer.zPause(); mIsPause = true;
					}else{
						mBookPlayer.zPlay();  mIsPause = false;
					}
				zUpdateUI();
			}
		}

		@Override
		public void zSetSectonID(int id) {
			if(null != mBookPlayer) mBookPlayer.zSetSection(id);
			// The UI is refreshed even when no player exists.
			zUpdateUI();
		}

		@Override
		public ZAdvT zGetAdvT() {
			return mzAdvT;
		}
	}
	
	/**
	 * Opens, but does not start, a reader on the item after the playing one. The no-argument
	 * constructor wraps to the first item after the last one, and also when the playing item is
	 * not found. Example: with [A,B,C], current B gives C, current C gives A, and a missing
	 * current item gives A.
	 */
	class NextCache{
		private zBookPlayer2 mbook = null;
		private final ZChannelItem item;
		public NextCache() {
			ZChannelItem citem = mItemPlaying;
			if(null != mChannel && null != citem ){
				ZChannelItem[] ichs = mChannel.zGetChannelItems();
				if(null != ichs && ichs.length > 0){
					int i = 0;
					while(i < ichs.length){
						if(citem.equals(ichs[i])) break;
						else i++;
					}
					
					if(i >= ichs.length-1) {
						item = ichs[0];
					}else{
						item = ichs[i+1];
					}
					
					zInit();
				}else{
					mbook = null;
					item = null;
				}
			}else{
				mbook = null;
				item = null;
			}
		}	
		
		/**
		 * Used when a channel update names the item to prefetch. The item must be non-null,
		 * because zInit reads its ids and title.
		 */
		public NextCache(ZChannelItem item) {
			
			this.item = item;
			
			zInit();
		}
		
		/**
		 * Builds the path the same way as zReadPrepare, but always starts at section 0 instead of
		 * a saved break point.
		 */
		private void zInit(){
			mbook = new zBookPlayer2(zGetContext());
			int ids[] = item.getIds();
			String ph =  ZChannelManager.zIds2String(ids);
				 ph = ZChannelManager.zStringIds2Path(ph);
				 ph += "/" + item.getTitle(); 
				 ZLog.info("start cache: " + ph);
				 mbook.zopen(ph, 0, mCallBack);
		}
		
		/**
		 * mbook is nulled after closing, so repeat calls do nothing.
		 */
		public void zClose(){
			if(null != mbook) {
				mbook.zclose();
				mbook = null;
			}
		}
	}
	
	/**
	 * Takes ads from the init module's ad source. When an ad with audio arrives, it pauses the
	 * book and plays the audio with MediaPlayer. On completion it resumes the book only if it was
	 * playing when the ad came.
	 */
	class ZAdvMgr implements ZAdv.ZAdvEvent, MediaPlayer.OnCompletionListener{
		private MediaPlayer mMediaPlayer = null;
		private boolean mIsPalyingWhenCome = false; 
		
		@SuppressLint("HandlerLeak")
		public ZAdvMgr(Context context) {
			// The Handler binds to the looper of the thread running the constructor, and the
			// registration runs when that looper handles the message.
			Handler h = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
					if(null != mi){
						ZAdv adv = mi.zGetAdv();
						if(null != adv){
							adv.zRegister(ZAdvMgr.this);
						}
					}
				}
			};
			h.sendEmptyMessage(0);
		}

		@Override
		public boolean zOnAdvPlay(ZAdvT advt) {
			ZLog.info("");
			mIsPalyingWhenCome = !mMyService.zIsPause();
			if(null != advt){
				File audio = advt.zGetAudio();
				if(null != audio){
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(this);
					
					// mzAdvT is set before pausing, so remote callers asking zGetAdvT during the
					// ad get it.
					mMyService.mzAdvT = advt;
					mMyService.zSetPause(true);
					
					try {
						mMediaPlayer.setDataSource(audio.getPath());
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						mMediaPlayer.release();
						mMediaPlayer = null;
						onCompletion(null);
					}
					
					return true;
				}
			}
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			mMyService.mzAdvT = null;
			// A book that was already paused before the ad stays paused, and only the UI is
			// refreshed.
			if(mIsPalyingWhenCome)  mMyService.zSetPause(false);
			else zUpdateUI();
			
			if(null != mMediaPlayer){
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		
		/**
		 * Unregisters from the ad source and releases any ad audio still playing.
		 */
		public void zClose(){
			ZModuleInit mi = zGetState().zGetModule(ZModuleInit.class);
			if(null != mi){
				ZAdv adv = mi.zGetAdv();
				if(null != adv){
					adv.zUnRegister(ZAdvMgr.this);
				}
			}
			
			if(null != mMediaPlayer){
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		@Override
		public String zGetRemark() {
			String r = "";
			ZChannelItem ch = mItemPlaying;
			if(null != ch) 
			r = ZChannelManager.zIds2String(ch.getIds());
			return (null == r)?"":r;
		}
	}
	
	/**
	 * Fetches listings for the current channel. mIsSending keeps a new request from being built
	 * until the previous reply has been processed.
	 */
	class ZChannelCommStation extends zCommStation{
		private final ZHandler mZHandler = new ZHandler();
		private volatile boolean mIsSending = false;
		/**
		 * Set by zRelease so a reply arriving afterwards is stored but no longer changes playback.
		 */
		private boolean mIsExit = false;
		private final ZBooksBrower_V3 mPack;
		
		public ZChannelCommStation(Context context) {
			super(context, new ZBooksBrower_V3());
			// mPackage is the ZBooksBrower_V3 instance passed to the superclass constructor.
			mPack = (ZBooksBrower_V3) mPackage;
		}
		
		@Override
		public void zRelease() {
			mIsExit  = true;
			super.zRelease();
		}

	    private class ZHandler extends Handler{
	    	@Override
	    	public void handleMessage(Message msg) {
	    		zCallBackAndEndSending(msg.what);
	    	}
	    }		
		
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			if(null == mBookPlayer){
				zCallBackAndEndSending(ErrId);
			}else{
				mZHandler.sendEmptyMessage(ErrId);
			}
		}
		
		/**
		 * mIsSending is cleared after processing, including after the early returns inside
		 * zCallBack.
		 */
		private void zCallBackAndEndSending(int ErrId){
			zCallBack(ErrId);
			mIsSending = false;
		}
		
		/**
		 * Only zOK replies with at least one sub are used. Each sub whose version changed is
		 * stored: the latest list as ZChannelLatest, and other non-recommended paths as
		 * ZChannelCommon. The last of those becomes currch, and after the final sub playback is
		 * reconciled with it.
		 */
		private void zCallBack(int ErrId){
			if(zPackageDef.zOK == ErrId){
				ZBooksBrower_V3.SubResponse[] response = mPack.zClientGetResponse();
				if(null != response && response.length > 0){
					
					ZChannelCommon currch = null;
					
					for(ZBooksBrower_V3.SubResponse sub: response){
						
						/* only a changed version carries new content */
						if(sub.mVersionInfo != sub.mVersionInfoRequest){
							// The root listing is stored as the latest channel rather than as a
							// normal channel; the recommended list ("/0/1") is left to the channel
							// manager.
							if(ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower)){
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								if(null != sub.mItems){
									for(ZBooksBrower_V3.SubResponse.Item it: sub.mItems){
										String name = it.Name;
										// A name such as "X:Title" gives ids parsed from "X" and
										// the name "Title". Names with no ':' or a leading ':'
										// keep the whole name and ids {0}.
										int[] ids = new int[1]; 
										if(null != name){
											int pos = name.indexOf(':');
											if(pos > 0){
												ids = ZChannelManager.zStringIds2Ids(name.substring(0, pos));
												name = name.substring(pos+1);
											}
										}
										items.add(new ZChannelItem(ids, name, it.Introduction));
									}									
								}
								ZChannelLatest ch = new ZChannelLatest(sub.mVersionInfo, items);
								ch.zSetUpdating(false);
								zObject2.zSave(ch, ZChannelManager.DPACKAGE);								
							}else if(!ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)){
								int[] ids = ZChannelManager.zPath2Ids(sub.mDirBrower);
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								int subids[] = new int[1];
								if(null != ids){
									// An end channel, or the root (ids {0}), gives items the
									// channel's own ids. Otherwise one extra slot is added for the
									// child index. Example: ids {0,3} for a non-end channel gives
									// {0,3,index}.
									if(sub.mIsChannelEnd || (1 == ids.length && ids[0] == 0) ){
										subids = new int[ids.length];
									}else{
										subids = new int[ids.length+1];
									}
									System.arraycopy(ids, 0, subids, 0, ids.length);
								}			
								if(null != sub.mItems){
									for(ZBooksBrower_V3.SubResponse.Item it: sub.mItems){
										String name = it.Name;

										if(!sub.mIsChannelEnd){
											int index = ZChannelManager.zGetIndexOfPath(name);
											// For a non-end channel, the last slot takes the index
											// that zGetIndexOfPath parses from the item's name.
											subids[subids.length-1] = index;
										}
										items.add(new ZChannelItem(subids, name, it.Introduction));
									}
								}
								
								// The title is the text after the last '/'. For example, "/a/b"
								// gives "b", "/a" gives "a", and a path with no '/' gives "".
								String channelTitle = "";
								int pos = sub.mDirBrower.lastIndexOf('/');
								if(pos >= 0) channelTitle = sub.mDirBrower.substring(pos+1);
	
								ZChannelCommon ch = new ZChannelCommon(ids, sub.mVersionInfo, 
										channelTitle, sub.mIsChannelEnd, 
										items);
								
								ch.zSetUpdating(false);
								
								// When the id string is null, the channel is not stored but still
								// becomes currch.
								String sids = ZChannelManager.zIds2String(ids);
								if(null != sids){
									zObject2.zSave(sids, ch, ZChannelManager.DPACKAGE);									
								}			
								
								currch = ch;
							}
						}
						
						/* update what is playing, once every sub has been stored */
						if(sub != response[response.length-1]) continue;
						// After zRelease, the stored listings remain but playback is left
						// untouched.
						if(mIsExit) return;
						if(null == mBookPlayer || null == currch) return;
						int len = currch.zSize();
						ZLog.info("Current Playing channel update : ");
						// An end channel with items is reconciled with the playing item. Otherwise
						// the module returns to the parent channel and the channel state.
						if(currch.zIsEnd() && len > 0){
							
							ZChannelCommon och = mChannel;
							ZChannelItem play = mItemPlaying;
							if(null != och&& null != play) {
								int i = 0;
								while(i < len){
									if(play.equals(currch.zGetChannelItem(i))){
										break;
									}
									i++;
								}
								
								// When the playing item is gone from the new listing, the first
								// item is chosen through zSetChannelItem. That goes through
								// zReadPrepare, which releases this station.
								if(i >= len){
									mChannel = currch;
									mMyService.zSetChannelItem(currch.zGetChannelItem(0));
									return;
								}else{
									mChannel = currch;
									
									// Compares new and old items at the same positions up to the
									// playing item. The first difference becomes the prefetch
									// target. Example: old [A,B,C], new [A,D,B,C], playing B gives
									// D at position 1.
									for(i=0; i < len; i++){
										ZChannelItem item = currch.zGetChannelItem(i); 
										if(!item.equals(och.zGetChannelItem(i))){
											if(null != mNextCache){
												if(!item.equals(mNextCache.item)){
													mNextCache.zClose();
													mNextCache = new NextCache(item);
													ZLog.info("next Change to : " + item.getTitle());
												}
											}else{
												mNextCache = new NextCache(item);
												ZLog.info("next Change to : " + item.getTitle());
											}
											
											return;
										}else if(item.equals(play)){
											if(null != mNextCache){
												// An existing cache is redirected to the item after
												// the playing one, wrapping to the first. With no
												// cache, creation is left to the player callbacks.
												ZChannelItem nit = (i < len-1)? currch.zGetChannelItem(i+1):currch.zGetChannelItem(0);
												if(!nit.equals(mNextCache.item)){
													mNextCache.zClose();
													mNextCache = new NextCache(nit);
													ZLog.info("next Change to : " + nit.getTitle());
												}
											}
										
											return;
										}
									}
								}
							}else{
								return;
							}
						}else{
							// go back to the parent channel
							ZModuleCloudChannel mch = zGetState().zGetModule(ZModuleCloudChannel.class);
							if(null != mch) mch.zOpenParentChannel();
							zGetState().zGetSystem().zSetState(ZStateCloudChannel.class);
							return;
						}
					}
				}
			}
		}

		@Override
		public boolean OnSendMsg(int PackageID, String PackageName) {
			if(!mIsSending){
				
				ZChannelCommon ch = mChannel;
				if(null != ch && null != mPack){
					String path = ZChannelManager.zIds2String(mChannel.zGetIds());
					path = ZChannelManager.zStringIds2Path(path);
					ZBooksBrower_V3.sRequest request = (ZBooksBrower_V3.sRequest) mPack.zGetRequestPackage();
					request.mDirBrower = path;
					request.mVersionInfo = mChannel.zGetVesion();
					
					ZChannelLatest chlatest = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, ZChannelManager.DPACKAGE);
					if(null != chlatest){
						request.mVersionChannelLatest = chlatest.zGetVesion();
					}else{
						request.mVersionChannelLatest = 0;
					}
					mIsSending = true;
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Records the item, the section and the four reading modes at the time of saving. zMyStartId
	 * resumes only while those modes still match.
	 */
	static class zXNetPlayerBreakPoint implements Serializable{
		private static final long serialVersionUID = 1L;
		
		final ZChannelItem mItem;
		final int mSection;
		final int modeSection;
		final int modeReader;
		final int modeAuthor;
		final int modeTrans;
		
		public zXNetPlayerBreakPoint(ZChannelItem item, int sectionID) {
			mItem = item;
			mSection = sectionID;
			zSettings set=new zSettings();
			modeSection=set.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION);
			modeReader=set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
			modeAuthor=set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
			modeTrans=set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
		}
	}
	
	/**
	 * zAdd clears the list before adding, so it holds at most one point, and it persists the list
	 * inside the lock. zGet returns an array copy taken under the same lock.
	 */
	static class zXNetPlayerBreakPointList implements Serializable{
		private static final long serialVersionUID = -6847674542727386425L;
		
		private final ArrayList<zXNetPlayerBreakPoint> mPoints = 
				new ArrayList<ZModulePlayerCloud.zXNetPlayerBreakPoint>();
		
		public void zAdd(ZChannelItem item, int sectionId){
			synchronized (mPoints) {
				mPoints.clear();
				mPoints.add(0, new zXNetPlayerBreakPoint(item, sectionId));
				zObject2.zSave(this, ZChannelManager.DPACKAGE);
			}
		}
		
		public zXNetPlayerBreakPoint[] zGet(){
			synchronized (mPoints) {
				return mPoints.toArray(new zXNetPlayerBreakPoint[mPoints.size()]);
			}
		}
	}
	
    /**
     * Pauses playback when a call rings or goes off-hook while the book is playing. It resumes on
     * idle only if this receiver did the pausing.
     */
    class BroadcastReceiverMgr  extends BroadcastReceiver{
    	
    	/**
    	 * True only while this receiver holds playback paused for a call.
    	 */
    	boolean mIsPalyingWhenCallCome = false;
    	
        public void doReceivePhone(Context context, Intent intent) {  
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);  
            
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
            // The decision uses the telephony service's current call state, not a state extra from
            // the intent.
            int state = telephony.getCallState();  
            switch (state) {  
                case TelephonyManager.CALL_STATE_IDLE:  
                	// call ended: resume if playback was paused for it
                    ZLog.info("[Broadcast]\ufffd\u7ef0\ufffd\u04b6\ufffd=" + phoneNumber);
                    if(mIsPalyingWhenCallCome) {
                    	// The flag is cleared before resuming, so a repeated idle broadcast does
                    	// not resume again.
                    	mIsPalyingWhenCallCome = false;
                    	mMyService.zSetPause(false);
                    }
                    break; 
                case TelephonyManager.CALL_STATE_RINGING:  
                    ZLog.info("[Broadcast]\ufffd\u0234\ufffd\u04f5\u7ef0=" + phoneNumber);
                    // A book the user had already paused leaves the flag false, so the idle state
                    // will not resume it.
                    mIsPalyingWhenCallCome = !mMyService.mIsPause ;
                    if(mIsPalyingWhenCallCome)  mMyService.zSetPause(true);
                    break;  
                case TelephonyManager.CALL_STATE_OFFHOOK:  
                    ZLog.info("[Broadcast]\u0368\ufffd\ufffd\ufffd\ufffd=" + phoneNumber);
                    // This covers going off-hook without ringing first; after ringing the flag is
                    // already set, so it does not pause again.
                    if(!mIsPalyingWhenCallCome && !mMyService.mIsPause ){
                    	mIsPalyingWhenCallCome = true;
                    	if(mIsPalyingWhenCallCome)  mMyService.zSetPause(true);
                    }
                    break;  
                default:
                	break;
            }  
        }      
        
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			ZLog.info("[Broadcast]"+action);
			
			// Only the phone-state action is registered for this receiver, so every broadcast is
			// handled as a phone event.
			doReceivePhone(context, intent);
		}

    }	

}
