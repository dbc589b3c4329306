/*
 * Shows a local text player screen that mirrors the state of a ZRemoteLocalPlayer proxy. zOnStart
 * binds the views and the player bar sub module. Each zOnUpdateUI pulls the ad image, title,
 * current page sentences and playing sentence from the proxy, and compares them with
 * LastReaderState so the page view is rebuilt only when needed. Page flips and sentence taps from
 * ZViewPage go back to the proxy, and XBarHideHandler hides the bar after five idle seconds. The
 * exit dialog flag and the bar's last-active time live in the MYSTATE cache and are read back on
 * start and update.
 */
package com.evsalio.foreground.localplayer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewLocalPlayerBar;
import com.evsalio.zview.ZViewPage;
import com.evsalio.zview.ZViewTitle;
import com.caldara.zpackage.advertisement.v2.ZAdvManager;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;
import java.io.Serializable;

public class ZUIModuleExLocalPlayer extends ZUIModuleEx implements ZViewLocalPlayerBar.zViewPlayerBarResetTime,ZViewPage.ZViewPageEvent {
	/**
	 * Cached module state: isExitDialogShow makes zOnUpdateUI reopen the exit dialog, and
	 * timeXBarLastLive seeds XBarHideHandler.zInit in zOnStart.
	 */
	public static class MYSTATE implements Serializable {
		private static final long serialVersionUID = -8823483672848175577L;
		boolean isExitDialogShow = false;
		long timeXBarLastLive = 0;//last time of visible
	}

	/**
	 * Sub module types returned by zGetClassSubs; zOnStart looks up the ZUIModuleExSubBar instance
	 * created from this list.
	 */
	private final static Class<?>[] mSubClass = {
		ZUIModuleExSubBar.class
	};

	private ZDialog mZDialogExit = null;
	
	private ZViewTitle mZViewTitle = null;
	private ZUIModuleExSubBar mZUIModuleSubBar = null;
	private ZViewPage mZViewPage = null;
	private ImageView mImageAdv = null;
	
	/**
	 * Values applied at the previous zOnUpdateUI; a null file forces the next update to clear and
	 * rebuild the page view.
	 */
	private final LastReaderState mLastReaderState = new LastReaderState();
	public ZUIModuleExLocalPlayer(ZUISystem zUIManager) {
		super(zUIManager);
	}
	
	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}

	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteLocalPlayer.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mSubClass;
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_local_player;
	}

	@Override
	protected void zOnStart(View view) {
		super.zOnStart(view);
		
		mImageAdv = (ImageView)view.findViewById(R.id.zlocal_adv);
		mImageAdv.setVisibility(View.GONE);
		
		mZViewTitle = (ZViewTitle)view.findViewById(R.id.zlocal_book_title);
		
		mZViewPage = (ZViewPage)view.findViewById(R.id.zLocal_bookreader);
		mZViewPage.zSetZViewPageEvent(this);
		
		// The sub bar must be assigned before the handler is built, because zInit reads
		// mZUIModuleSubBar to show or hide it.
		mZUIModuleSubBar = this.zGetZUIModuleExSub(ZUIModuleExSubBar.class);
		((ZViewLocalPlayerBar)mZUIModuleSubBar.zGetView()).zSetInterface(this);
		
		mXBarHideHandler = new XBarHideHandler();
		MYSTATE my = (MYSTATE)this.zGetCache();
		// Without a cache no HIDE is scheduled here; the timer starts only on a tap or a bar
		// reset.
		if (my != null) {
			mXBarHideHandler.zInit(my.timeXBarLastLive);
		}
	}

	@Override
	public void zOnClose() {
		if (mZDialogExit != null) {
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		MYSTATE my = (MYSTATE)this.zGetCache();
		if (my == null)
			my = new MYSTATE();
		
		// Saves the bar time for the next start, and zClose drops any pending HIDE so it cannot
		// run after the sub bar reference is cleared.
		if (mXBarHideHandler != null) {
			my.timeXBarLastLive = mXBarHideHandler.zLastLiveMs;
			mXBarHideHandler.zClose();
			mXBarHideHandler = null;
		}
		
		mZUIModuleSubBar = null;
		super.zOnClose();
	}

	@Override
	public void zOnUpdateUI() {
		super.zOnUpdateUI();
		// A cached open flag with no dialog instance means the dialog was open when the module
		// closed, so it is recreated here.
		if (mZDialogExit == null) {
			MYSTATE my = (MYSTATE)this.zGetCache();
			if (my != null && my.isExitDialogShow) {
				mZDialogExit = zCreateExitDialog();
				mZDialogExit.show();
			}
		}
		
		ZRemoteLocalPlayer proxy = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			//adv
			mImageAdv.setVisibility(View.GONE);
			ZAdvT advT = proxy.zGetAdvT();
			if (advT != null) {
				ZAdvManager.ZAdType type = advT.zGetType();
				if (ZAdvManager.ZAdType.IMAGE == type || ZAdvManager.ZAdType.GIF == type) {
					File file = advT.zGetVideo();
					if (file != null) {
						try {
							boolean isImageSet = false;
							DisplayMetrics dm = new DisplayMetrics();
							zGetActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
							Bitmap bm = BitmapFactory.decodeFile(file.getPath());
							if (bm != null) {
								int wBm = bm.getWidth();
								if (wBm > 0 && dm.widthPixels > 0) {
									// Scales the image to the screen width, keeping its aspect;
									// for example a 1080 px wide screen and a 540 px bitmap give
									// scale 2.0, so a 540x300 image becomes 1080x600.
									float scale = (float)dm.widthPixels/wBm;
									ZLog.info("scale="+scale);
									Matrix m = new Matrix();
									m.postScale(scale,scale); //长和宽放大缩小的比例
									Bitmap resizeBmp = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),m,true);
									if (resizeBmp != null) {
										mImageAdv.setImageBitmap(resizeBmp);
										isImageSet = true;
									}
								}
							}
							// Used when decoding failed or the width was zero, so the view loads
							// the file path itself.
							if (isImageSet == false) {
								mImageAdv.setImageURI(Uri.parse(file.getPath()));
							}
							mImageAdv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			File fileCurrent = proxy.zGetCurrentPlay();
			String title = "";
			if (fileCurrent != null) {
				title = fileCurrent.getName();
			}
			mZViewTitle.zSetTitle(title);
			
			int pageNew = proxy.zGetPagePlaying();
			int indexNew = proxy.zGetIndexPlaying();
			// A new file, or one nulled after an empty page, clears the view and loads the playing
			// page with the playing sentence at the top.
			if (mLastReaderState.file == null || mLastReaderState.file.equals(fileCurrent) == false) {
				mZViewPage.zClearViews();
				String[] sentences = proxy.zGetSentences(pageNew);
				if (sentences == null || sentences.length <= 0) {
					// Leaving the file null makes the next update take this rebuild branch again
					// until sentences arrive.
					fileCurrent = null;
				}
				mZViewPage.zSetPage(pageNew, sentences, indexNew);
				mZViewPage.zSetFocusItemOnTop();
			} else {
				// The playing page moved; if the view already shows that page (the user flipped
				// there), only the focus moves, otherwise the page is loaded.
				if (pageNew != mLastReaderState.page) {
					if (pageNew == mZViewPage.zGetPageId()) {
						mZViewPage.zSetFocusId(indexNew);
						mZViewPage.zSetFocusItemOnTop();
					} else {
						// As for a new file: a page with no sentences yet is rebuilt at the next update.
						String[] sentences = proxy.zGetSentences(pageNew);
						if (sentences == null || sentences.length <= 0) {
							fileCurrent = null;
						}
						mZViewPage.zSetPage(pageNew, sentences, indexNew);
					}
					
				} else if (indexNew != mLastReaderState.sentence && pageNew == mZViewPage.zGetPageId()) {
					mZViewPage.zSetFocusId(indexNew);
					mZViewPage.zSetFocusItemIfNeed();
				}
			}
			
			//record state
			mLastReaderState.file = fileCurrent;
			mLastReaderState.page = pageNew;
			mLastReaderState.sentence = indexNew;
		}
	}

	@Override
	public boolean zOnBackPressed() {
		// The first back press opens the confirmation and is consumed; while the dialog exists,
		// the press goes to the base class.
		if (mZDialogExit == null) {
			mZDialogExit = zCreateExitDialog();
            mZDialogExit.show();
            MYSTATE my = (MYSTATE)this.zGetCache();
            if (my == null) {
            	my = new MYSTATE();
            }
            my.isExitDialogShow = true;
	        this.zSetCache(my);
            
            return true;
		}
		
		return super.zOnBackPressed();
	}		
	
	@Override
	public boolean zOnPageNext(ZViewPage page, int pageId) {
		ZRemoteLocalPlayer proxy = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy == null)
			return false;

		int pageplaying = proxy.zGetPagePlaying();
		// Example: pageId 3 gives pageNew 4; with 4 pages decoded, 4 is out of range, so only the
		// last-page toast is shown and the event is still consumed.
		final int pageNew = pageId + 1;
		if (pageNew < 0 || pageNew >= proxy.zGetPagesHasDecoded()) {
			Toast.makeText(zGetActivity(), R.string.zUILocal_final_page, Toast.LENGTH_SHORT).show();
			return true;
		}
		// Loads the page with focus index -1, then moves focus to the playing sentence only if
		// this is the page being played.
		page.zSetPage(pageNew, proxy.zGetSentences(pageNew), -1);
		if (pageNew == pageplaying) {
			page.zSetFocusId(proxy.zGetIndexPlaying());
			mZViewPage.zSetFocusItemOnTop();
		}
		
		// Marks the flip time that zOnSelect uses to ignore taps right after it.
		mLastOnPage = System.currentTimeMillis();
		
		return true;
	}

	@Override
	public boolean zOnPagePrevious(ZViewPage page, int pageId) {
		ZRemoteLocalPlayer proxy = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy == null)
			return false;
		
		final int pageNew = pageId - 1;
		int pageplaying = proxy.zGetPagePlaying();
		// Same range check as zOnPageNext; pageId 0 gives -1 and shows the first-page toast.
		if (pageNew < 0 || pageNew >= proxy.zGetPagesHasDecoded()) {
			Toast.makeText(zGetActivity(), R.string.zUILocal_first_page, Toast.LENGTH_SHORT).show();
			return true;
		}
		page.zSetPage(pageNew, proxy.zGetSentences(pageNew), -1);
		if (pageNew == pageplaying) {
			page.zSetFocusId(proxy.zGetIndexPlaying());
			mZViewPage.zSetFocusItemOnTop();
		}
		
		mLastOnPage = System.currentTimeMillis();
		
		return true;
	}

	private long mLastOnPage = 0;
	@Override
	public boolean zOnSelect(ZViewPage page, int pageId, int sentence) {
		// A tap arriving less than 800 ms after a flip is consumed without seeking; e.g. a flip at
		// 10000 ms and a tap at 10500 ms differ by 500, so it is ignored.
		if ((System.currentTimeMillis() - mLastOnPage) < 800) {
			return true;
		}
		ZRemoteLocalPlayer proxy = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy == null)
			return false;

		// Asks the proxy to play from the tapped sentence; the view catches up on a later
		// zOnUpdateUI.
		proxy.zSetIndex(pageId, sentence);
		
		return true;
	}
		
	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		if (mXBarHideHandler != null)
			return mXBarHideHandler.zEvent();
		return false;
	}

	/**
	 * Both buttons clear mZDialogExit and the cached flag so the next back press builds a new
	 * dialog; only the positive button also sets the UI system to ZSTATE_INIT.
	 */
	private ZDialog zCreateExitDialog()
	{
		ZDialog dialog = new ZDialog(zGetActivity());
		dialog.setTitle( zGetActivity().getText(R.string.ztishi_exit_title) );
		dialog.setMessage(R.string.ztishi_exit_local);
		dialog.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mZDialogExit = null;
				MYSTATE my = (MYSTATE)zGetCache();
				if (my == null) {
					my = new MYSTATE();
				}
				my.isExitDialogShow = false;
				zSetCache(my);
		        
				try {
					zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
				} catch (ZUIException e) {
					e.printStackTrace();
				}
			}});
        dialog.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mZDialogExit = null;
				MYSTATE my = (MYSTATE)zGetCache();
				if (my == null) {
					my = new MYSTATE();
				}
				my.isExitDialogShow = false;
				zSetCache(my);
			}});
        return dialog;
	}
	
	private XBarHideHandler mXBarHideHandler = null;
	
	@Override
	public void zOnPlayerBarResetTime() {
		// Bar interaction restarts the five second hide countdown.
		if (mXBarHideHandler != null) {
			mXBarHideHandler.zReCount();
		}
	}
	
	//the class for xbar hide count
	class XBarHideHandler extends Handler {
		static final int HIDE = 2;
		
		static final int HIDE_TIMEMS = 5*1000;
		
		/**
		 * Time the bar was last shown or used; zEvent sets it to 0 when the user hides the bar, so
		 * a later zInit sees the timeout as passed.
		 */
		long zLastLiveMs = System.currentTimeMillis();
		
		@Override
		public void handleMessage(Message msg) {
			// A HIDE arriving after the bar is gone or already hidden does nothing.
			if (msg.what == HIDE) {
				if (mZUIModuleSubBar == null
						|| mZUIModuleSubBar.zGetView().getVisibility() != View.VISIBLE) {
					return;
				}
				mZUIModuleSubBar.zGetView().setVisibility(View.GONE);
			}
		}
		
		//not blocked
		private void zInit(long timeLive) {
			// Example: last active 2000 ms ago leaves 3000 ms, so HIDE is queued for then and the
			// bar is shown; 6000 ms ago, or a stored 0, hides it at once.
			zLastLiveMs = timeLive;
			long msCur = System.currentTimeMillis();
			if((msCur - zLastLiveMs) > HIDE_TIMEMS) {
				if (mZUIModuleSubBar != null && mZUIModuleSubBar.zGetView().getVisibility() == View.VISIBLE) {
					mZUIModuleSubBar.zGetView().setVisibility(View.GONE);
				}
			} else {
				// hide after the rest of the timeout
				sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS - (msCur - zLastLiveMs));
				if (mZUIModuleSubBar != null && mZUIModuleSubBar.zGetView().getVisibility() != View.VISIBLE) {
					mZUIModuleSubBar.zGetView().setVisibility(View.VISIBLE);
					mZUIModuleSubBar.zOnUpdateUI();
				}
			}

		}
		
		public void zReCount() {
			zLastLiveMs = System.currentTimeMillis();
			// Removing first keeps at most one HIDE queued.
			removeMessages(HIDE);
			sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
		}
		
		public void zClose() {
			removeMessages(HIDE);
		}

		boolean zEvent() {
			// Toggles the bar: a hidden bar is shown, refreshed and given a new timeout; a visible
			// bar is hidden with no timer. Both return false; true only when no sub bar exists.
			removeMessages(HIDE);
			
			if (mZUIModuleSubBar == null)
				return true;
			
			if (mZUIModuleSubBar.zGetView().getVisibility() != View.VISIBLE) {
				zLastLiveMs = System.currentTimeMillis();
				mZUIModuleSubBar.zGetView().setVisibility(View.VISIBLE);
				mZUIModuleSubBar.zOnUpdateUI();
				sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
				return false;
			}
			zLastLiveMs = 0;
			mZUIModuleSubBar.zGetView().setVisibility(View.GONE);
			
			return false;
		}

	}

	/**
	 * Starts at null and -1 so the first update always takes the rebuild path.
	 */
	private class LastReaderState {
		File file = null;
		int page = -1;
		int sentence = -1;
	}
}
