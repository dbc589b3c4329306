/*
 * Runs a cloud player screen: a list of section texts read from the ZRemotePlayerCloud remote, an
 * optional ad picture scaled to screen width, and a bottom control bar owned by the
 * ZUIModuleSubXBar sub-module. zOnStart wires the list, its tap gestures and the bar, and
 * zOnUpdateUI pulls the title, the ready-section count and the playing index from the remote to
 * refresh the rows. A single tap on the list toggles the bar through XBarHideHandler, which hides
 * it five seconds after it was last shown or reset. The bar's last-shown time and whether the exit
 * dialog is open are written to an MMYSTATE cache in zOnClose. They are read back in zOnStart and
 * zOnUpdateUI.
 */
package com.evsalio.foreground.playercloud;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewTitle;
import com.evsalio.zview.ZViewXPlayerBar;
import com.caldara.terminal.io.zVtm;
import com.caldara.zpackage.advertisement.v2.ZAdvManager;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;
import java.io.Serializable;

public class ZUIModuleEXPlayerCloud extends ZUIModuleEx implements AdapterView.OnItemLongClickListener, View.OnTouchListener, ZViewXPlayerBar.zViewPlayerBarResetTime
{
	/**
	 * Module cache state, written with zSetCache and read back with zGetCache to restore the bar
	 * and the exit dialog.
	 */
	public static class MMYSTATE implements Serializable
	{
		private static final long serialVersionUID = 2251419477016307459L;
		boolean isExitDialogShow = false;
		long timeXBarLastLive = 0;//底部控制面板上一次显示时间，0为不显示
	}
	
	/**
	 * Reported by zGetClassSubs. zOnStart then fetches the ZUIModuleSubXBar instance with
	 * zGetZUIModuleExSub.
	 */
	private static final Class<?>[] mClassSub = new Class<?>[]
	{
		ZUIModuleSubXBar.class
	};
	
	private String mTitle = null;
	private ZViewTitle mZViewTitle = null;
	private ListView mListView = null;
	private ImageView mImageAdv = null;
	private ZDialog mZDialogExit = null;
	private ZListViewAdapter mZListViewAdapter = new ZListViewAdapter();
	private ZUIModuleSubXBar mZUIModuleSubXBar = null;
	private XBarHideHandler mXBarHideHandler = null;
	
	//控制底部控制栏显示或隐藏
	class XBarHideHandler extends Handler
	{
		static final int HIDE = 2;
		static final int HIDE_TIMEMS = 5000;//控制栏默认显示的毫秒数
		/**
		 * Holds 0 after a tap hides the bar. zInit then sees a gap far above HIDE_TIMEMS and keeps
		 * the bar hidden.
		 */
		long zLastLiveMs = System.currentTimeMillis();//底部面板上次显示时间
		
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == HIDE)
				if (mZUIModuleSubXBar != null && mZUIModuleSubXBar.zGetView().getVisibility() == View.VISIBLE)
					mZUIModuleSubXBar.zGetView().setVisibility(View.GONE);
		}
		
		//用上次保存的时间还原状态
		private void zInit(long liveTime)
		{
			zLastLiveMs = liveTime;
			long curr = System.currentTimeMillis();
			// Example: a bar saved 2000 ms ago is shown again, and the hide message is posted with
			// a delay of 5000 - 2000 = 3000 ms.
			if (curr - zLastLiveMs > HIDE_TIMEMS)//时间过去了，就应当隐藏
			{
				if (mZUIModuleSubXBar != null && mZUIModuleSubXBar.zGetView().getVisibility() == View.VISIBLE)
					mZUIModuleSubXBar.zGetView().setVisibility(View.GONE);
			}
			else//没有过去，就得显示并启动计时器
			{
				sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS - (curr - zLastLiveMs));
				if (mZUIModuleSubXBar != null && mZUIModuleSubXBar.zGetView().getVisibility() != View.VISIBLE)
				{
					mZUIModuleSubXBar.zGetView().setVisibility(View.VISIBLE);
					mZUIModuleSubXBar.zOnUpdateUI();
				}
			}
		}
		
		//有新的事件发生，底部面板要重新计时
		public void zReCount()
		{
			zLastLiveMs = System.currentTimeMillis();
			// Drops the pending hide so an older timer cannot close the bar before the new five
			// seconds end.
			removeMessages(HIDE);
			sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
		}
		
		//关闭时要停止计时器
		public void zClose()
		{
			removeMessages(HIDE);
		}
		
		//touch事件
		boolean zEvent()
		{
			// The result travels through onSingleTapUp and onTouch back to the ListView. True,
			// which is returned only when there is no bar, reports the tap as handled.
			boolean consumed = false;
			// Any pending hide is cancelled first, because both branches below set their own timer
			// state.
			removeMessages(HIDE);
			if (mZUIModuleSubXBar == null)
			{
				consumed = true;
			}
			else if (mZUIModuleSubXBar.zGetView().getVisibility() != View.VISIBLE)
			{
				zLastLiveMs = System.currentTimeMillis();
				mZUIModuleSubXBar.zGetView().setVisibility(View.VISIBLE);
				mZUIModuleSubXBar.zOnUpdateUI();
				sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
				consumed = false;
			}
			else
			{
				// Hidden by hand: no new hide is posted, and a zero time makes a restored bar
				// start hidden.
				zLastLiveMs = 0;
				mZUIModuleSubXBar.zGetView().setVisibility(View.GONE);
			}
			return consumed;
		}
	}
		
	public ZUIModuleEXPlayerCloud( ZUISystem system)
	{
		super(system);
	}
	
	@Override
	public int zGetViewResourceId()
	{
		return R.layout.zui_cloud_player;
	}
	
	@Override
	protected Class<? extends Serializable> zGetClassCacheType()
	{
		return MMYSTATE.class;
	}
	
	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote()
	{
		return ZRemotePlayerCloud.class;
	}
	
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs()
	{
		return (Class<? extends ZUIModuleExSub>[]) mClassSub;
	}
	
	@Override
	protected void zOnStart(View view)
	{
		super.zOnStart(view);
		mImageAdv = (ImageView) view.findViewById(R.id.zadv);
		mImageAdv.setVisibility(View.GONE);
		mZViewTitle = (ZViewTitle) view.findViewById(R.id.ztitle_xplayer);
			
		mListView = (ListView) view.findViewById(R.id.zxplayer_contents);
		mListView.setFooterDividersEnabled(false);
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mZListViewAdapter);
		mListView.setOnTouchListener(this);
		
		// The sub-module and its view must exist here. The bar view reports user activity back
		// through zOnPlayerBarResetTime.
		mZUIModuleSubXBar = zGetZUIModuleExSub(ZUIModuleSubXBar.class);
		((ZViewXPlayerBar) mZUIModuleSubXBar.zGetView()).zSetInterface(this);
		// The no-argument Handler binds to the Looper of the thread running zOnStart.
		mXBarHideHandler = new XBarHideHandler();
		MMYSTATE cache = (MMYSTATE) zGetCache();
		// Without a cache the bar keeps the GONE state that ZUIModuleSubXBar.zOnStart gave it.
		if (cache != null)
			mXBarHideHandler.zInit(cache.timeXBarLastLive);
	}	
	
	@Override
	public boolean zOnBackPressed()
	{
		// The first back press opens the exit dialog and records it in the cache. A back press
		// while the dialog reference is still set goes to the base class.
		boolean consumed = true;
		if (mZDialogExit == null)
		{
			mZDialogExit = zCreateExitDialog();
			mZDialogExit.show();
			MMYSTATE cache = (MMYSTATE) zGetCache();
			if (cache == null)
				cache = new MMYSTATE();
			cache.isExitDialogShow = true;
			zSetCache(cache);
		}
		else
		{
			consumed = super.zOnBackPressed();
		}
		return consumed;
	}

	@Override
	public void zOnClose()
	{
		MMYSTATE cache = (MMYSTATE) zGetCache();
		if (cache == null)
			cache = new MMYSTATE();
		
		if (mXBarHideHandler != null)
		{
			// The last-shown time is saved before the handler is dropped, so the next zOnStart can
			// resume the remaining countdown.
			cache.timeXBarLastLive = mXBarHideHandler.zLastLiveMs;
			mXBarHideHandler.zClose();
			mXBarHideHandler = null;
		}
		
		zSetCache(cache);
		
		if (mZDialogExit != null)
		{
			// The dialog is closed but isExitDialogShow stays true in the cache, so zOnUpdateUI
			// opens it again after restart.
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		mZUIModuleSubXBar = null;
		super.zOnClose();
	}

	@Override
	public void zOnUpdateUI()
	{
		if (mZDialogExit == null)
		{
			MMYSTATE cache = (MMYSTATE) zGetCache();
			if (cache != null && cache.isExitDialogShow)
			{
				mZDialogExit = zCreateExitDialog();
				mZDialogExit.show();
			}
		}
		ZRemotePlayerCloud remote = zProxy().zLookup(ZRemotePlayerCloud.class);
		if (remote != null)
		{
			// Hidden first, so the ad view becomes visible only when a picture file is present and
			// no exception occurs.
			mImageAdv.setVisibility(View.GONE);
			ZAdvT advT = remote.zGetAdvT();
			if (advT != null)
			{
				ZAdvManager.ZAdType type = advT.zGetType();
				if (ZAdvManager.ZAdType.IMAGE == type || ZAdvManager.ZAdType.GIF == type)//移动端展示GIF动画时，不播动画仅事列其中的第一帧
				{
					File imageFile = advT.zGetVideo();
					if (imageFile != null)
					{
						boolean issetbmp = false;
						try
						{
							DisplayMetrics dm = new DisplayMetrics(); 
							zGetActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
							Bitmap bmp = BitmapFactory.decodeFile(imageFile.getPath());
							if (bmp != null)
							{
								int imageWidth = bmp.getWidth();
								if (imageWidth > 0 && dm.widthPixels > 0)
								{
									// Fits the picture to the screen width. Example: a 1080 px
									// screen and a 540×300 picture give scale 2.0 and a 1080×600
									// bitmap.
									float scale = (float) dm.widthPixels / imageWidth;
									ZLog.info("scale=" + scale);
									Matrix matrix = new Matrix();
									matrix.postScale(scale, scale);
									Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);  
								
									if (resizedBitmap != null)
									{
										mImageAdv.setImageBitmap(resizedBitmap);
										issetbmp = true;
									}
								}
							}
							// If decoding or scaling gave no bitmap, the file path is handed to
							// the ImageView as a URI instead.
							if (!issetbmp)
								mImageAdv.setImageURI(Uri.parse(imageFile.getPath()));
							mImageAdv.setVisibility(View.VISIBLE);
						}
						catch (Exception e)
						{
							// Any failure is only printed and leaves the ad hidden.
							e.printStackTrace();
						}
					}
				}
			}
			boolean titlechange = false;
			final String title = remote.zGetTitle();
			
			if (mTitle == null || !mTitle.equals(title))
			{
				titlechange = true;
				mTitle = title;
				mZViewTitle.zSetTitle(title);
			}
			
			int count = remote.zSectionsHasReady();
			// The rows are rebuilt only when the ready count, the title, or the playing section
			// differs from mFocusId, which getView last recorded.
			if (mZListViewAdapter.mCount != count || titlechange || mZListViewAdapter.mFocusId != remote.zSectionIDPlaying())
			{
				mZListViewAdapter.mCount = count;
				mZListViewAdapter.notifyDataSetChanged();
			}
			
			// On every update the playing row is scrolled to 10 px below the list top.
			mListView.setSelectionFromTop(remote.zSectionIDPlaying(), 10);
		}
		// Runs even with no remote, so the base class still updates its sub-modules.
		super.zOnUpdateUI();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean consumed = false;
		ZRemotePlayerCloud remote = zProxy().zLookup(ZRemotePlayerCloud.class);
		if (remote != null)
		{
			// A long press jumps playback to that section, using the list position as the section
			// ID.
			remote.zSetSectonID(position);
			consumed = true;
		}
		return consumed;
	}
	
	/********************************************************************************
	 * internal
	 ********************************************************************************/
	class ZListViewAdapter extends BaseAdapter
	{
		/**
		 * mCount comes from zSectionsHasReady, so only ready sections get rows. mFocusId is
		 * refreshed inside getView.
		 */
		int mCount = 0;
		int mFocusId = 0;
		
		public int getCount()
		{
			return mCount;
		}

		public Object getItem(int position)
		{
			// Rows read their text from the remote directly, so no item object is needed.
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ZRemotePlayerCloud remote = zProxy().zLookup(ZRemotePlayerCloud.class);
			if (remote == null)
			{

			}
			else
			{
				String text = remote.zGetSection(position);
				// No text yet, so any recycled view is reused as it stands.
				if (text == null)
				{
					view = convertView;
				}
				else
				{
					// A tab is added only when the text does not already start with a tab or a
					// space.
					if (!(text.startsWith("\t") || text.startsWith(" ")))
						text = "\t" + text;
					
					if (convertView == null)
					{
						TextView tv = new TextView(zGetActivity());
						tv.setTextSize(20);
						view = tv;
					}
					else
					{
						view = convertView;
					}
					// Records the playing ID seen at draw time, and zOnUpdateUI compares it to
					// detect a change of the playing section.
					mFocusId = remote.zSectionIDPlaying();
					TextView textView = (TextView) view;
					int color;
					// Only the playing row is red. Every other row is black.
					if (position == mFocusId)
						color = zGetActivity().getResources().getColor(R.color.red);
					else
						color = zGetActivity().getResources().getColor(R.color.black);
					textView.setShadowLayer(2.0f, 1.0f, 1.0f, Color.WHITE); 
					textView.setTextColor(color);
					textView.setText(zVtm.zVtmString2Display(text));
				}
			}
			// A fresh row whose text cannot be had yet is laid out empty.
			if (view == null)
			{
				TextView tv = new TextView(zGetActivity());
				tv.setTextSize(20);
				view = tv;
			}
			return view;
		}
	}
	
	/**
	 * Both buttons clear mZDialogExit and the cache flag, so the next back press builds a new
	 * dialog. Confirming also moves the UI system to ZSTATE_INIT.
	 */
	private ZDialog zCreateExitDialog()
	{
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(R.string.ztishi_exit_xnet);

		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mZDialogExit = null;
						MMYSTATE cache = (MMYSTATE) zGetCache();
						if (cache == null)
							cache = new MMYSTATE();
						cache.isExitDialogShow = false;
						zSetCache(cache);
						
						try
						{
							zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
						}
						catch (ZUIException e)
						{
							// A failed state change is only printed, and the dialog has already
							// been cleared.
							e.printStackTrace();
						}
					}
				});

		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mZDialogExit = null;
						MMYSTATE cache = (MMYSTATE) zGetCache();
						if (cache == null)
							cache = new MMYSTATE();
						cache.isExitDialogShow = false;
						zSetCache(cache);
					}
				});
		
		return dlg;
	}
	


	/**
	 * Only single taps matter here. Every other gesture callback returns false, so the list keeps
	 * its scrolling and long press.
	 */
	private final GestureDetector mMyGestureDetector = new GestureDetector(new MyOnGestureListener());
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return mMyGestureDetector.onTouchEvent(event);
	}
	
	class MyOnGestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e)
		{
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e)
		{
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// A tap that arrives after zOnClose cleared the handler is left to the list.
			return mXBarHideHandler != null ? mXBarHideHandler.zEvent() : false;
		}
	}

	/**
	 * Called by the bar view when it is used, which restarts the full five-second countdown.
	 */
	@Override
	public void zOnPlayerBarResetTime()
	{
		if (mXBarHideHandler != null)
			mXBarHideHandler.zReCount();
	}
}
