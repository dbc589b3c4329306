/*
 * Shows pages of text as a switching pair of lists, where each page is a ListView whose rows are
 * sections built from the given strings. zSetPage wraps the data in a new ZViewPaper, keeps the
 * page it replaces as mUnUsedPaper so the switcher can animate out of it, and removes any older
 * page first. Touches on the current page go through a GestureDetector: a wide horizontal fling
 * asks the registered ZViewPageEvent for the next or previous page, and a tap is forwarded. A long
 * press on a row reports the index of that section's first string. Focus calls affect only the
 * current page, which highlights the focused string in red and can scroll its section to the top.
 */
package com.evsalio.zview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;

import java.util.ArrayList;

/**
 * 专为zxterminal定制的viewpager了。
 * 用于快速显示文本的仅包含listview的切换控件。
 */
public class ZViewPage extends ViewSwitcher implements View.OnTouchListener, GestureDetector.OnGestureListener {
	//当前的页面
	private ZViewPaper mZViewPaper = null;
	/**
	 * The page shown before the current one; it stays as the second child so the switch animation
	 * has a view to move out, and it is removed on the next zSetPage.
	 */
	private ZViewPaper mUnUsedPaper = null;
	private final GestureDetector mGestureDetector;
	private ZViewPageEvent mZViewPageEvent = null;
	
	public ZViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(this);
		zInit();
	}
	
	private void zInit(){
	}
	
	/**
	 * Picks the slide direction from the page ids. When the previous page's id is larger than the
	 * new one, e.g. 5 then 4, the right animations are used. Otherwise the left ones are used,
	 * including when there is no previous page and lastid stays -1.
	 */
	private void zSetAnimation(){
		if (mZViewPaper != null){
			int lastid = -1;
			if (mUnUsedPaper != null){
				lastid = mUnUsedPaper.zGetPageId();
			}
			if (lastid > mZViewPaper.zGetPageId()){
				setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zviewpage_right_in));
				setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zviewpage_right_out));
			}else{
				setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zviewpage_left_in));
				setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zviewpage_left_out));
			}
		}				
    }
	
	/**
	 * 注册回调函数
	 * @param zPageEvent
	 */
	public void zSetZViewPageEvent(ZViewPageEvent zPageEvent){
		mZViewPageEvent = zPageEvent;
	}
	
	/**
	 * 清空所有数据。			
	 */
	public void zClearViews(){
		this.removeAllViews();
		mZViewPaper = null;
		mUnUsedPaper = null;
	}
	
	/**
	 * 设置一个新的ZPage。
	 * @param PageId 当前页的ID
	 * @param des 需要显示的数据源，显示所有的元素。
	 * @param FocusId 需要高亮显示的元素。
	 */
	public void zSetPage(int PageId, String[] des, int FocusId){
		// ViewSwitcher accepts at most two children, so the oldest page must go before a new one
		// is added.
		if (mUnUsedPaper != null){
			removeView(mUnUsedPaper);
			mUnUsedPaper = null;
		}
		mUnUsedPaper = mZViewPaper;
		mZViewPaper = new ZViewPaper(this.getContext());
		mZViewPaper.setOnTouchListener(this);
		mZViewPaper.zSetPage(PageId, des, FocusId);
		this.addView(mZViewPaper);
		// Animations must be set before showNext, which moves to the newly added child and plays
		// them.
		zSetAnimation();
		this.showNext();
	}
	
	/**
	 * 设置高亮显示位置。
	 * @param Id
	 */
	public void zSetFocusId(int Id){
		if (mZViewPaper != null){
			mZViewPaper.zSetFocusId(Id);
		}
	}
	
	/**
	 * 将最选中的元素滚动到listview的顶端。
	 */
	public void zSetFocusItemOnTop(){
		if (mZViewPaper != null){
			mZViewPaper.zSetFocusItemOnTop();
		}
	}
	
	/**
	 * 如果焦点位于ListView的当前section的头部的话，滚动到顶端。
	 */
	public void zSetFocusItemIfNeed(){
		if (mZViewPaper != null){
			mZViewPaper.zSetFocusItemIfNeed();
		}
	}
	
	/**
	 * 获取当前显示的页面的PageId
	 * @return
	 */
	public int zGetPageId(){
		// -1 means no page has been set yet or the views were cleared.
		return (mZViewPaper != null)?mZViewPaper.zGetPageId():-1;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if (mZViewPageEvent != null && mZViewPaper != null){
			// Compares only the horizontal travel from the first touch to the fling end. A
			// leftward move of more than 120 pixels asks for the next page and a rightward one
			// asks for the previous page; the callback's answer becomes the result.
			if (e1.getX() - e2.getX() > 120) {
				return mZViewPageEvent.zOnPageNext(this, mZViewPaper.zGetPageId());
			}else if(e1.getX() - e2.getX() < -120){
				return mZViewPageEvent.zOnPagePrevious(this, mZViewPaper.zGetPageId());
			}
		}
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return (mZViewPageEvent != null)?mZViewPageEvent.onSingleTapUp(e):false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every page registers this view as its touch listener in zSetPage, so gestures on the
		// list reach the detector; the detector's result decides whether the list still handles
		// the event itself.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * 本控件的回调函数。
	 */
	public interface ZViewPageEvent{
		public boolean onSingleTapUp(MotionEvent e);
		public boolean zOnPageNext(ZViewPage zViewPage, int MovedToPageId);
		public boolean zOnPagePrevious(ZViewPage zViewPage, int MovedToPageId);
		//返回被选中的条目在text中的绝对位置。
		public boolean zOnSelect(ZViewPage zViewPage, int PageId, int Position);
	}
	
	/**
	 * 页面。
	 *
	 */
	public class ZViewPaper extends ListView implements AdapterView.OnItemLongClickListener {		
		private final Context mContext;
		/**
		 * Index into the page's string array of the string to highlight; any negative value turns
		 * off both the highlight and the scroll helpers.
		 */
		private int mFocusId = -1;
		private ZPageData mZPageData = null;
		private final ZListViewAdapter mZListViewAdapter = new ZListViewAdapter();
		
		public ZViewPaper(Context context){
			super(context);
			mContext = context;
			zInit();
		}
		
		public ZViewPaper(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			zInit();
		}
		
		/**
		 * Rows have no dividers and a transparent cache hint. The adapter reads mZPageData live,
		 * so zSetPage only has to swap the data and notify.
		 */
		private void zInit() {
			setFooterDividersEnabled(false);
			setHeaderDividersEnabled(false);
			setScrollingCacheEnabled(false);
			setCacheColorHint(0);
			setDivider(null);		
			setAdapter(mZListViewAdapter);
			setOnItemLongClickListener(this);
		}
		
		public void zSetPage(int PageId, String[] des, int FocusId){
			mZPageData = new ZPageData(PageId, des);
			mFocusId = FocusId;
			mZListViewAdapter.notifyDataSetChanged();
		}
		
		public void zSetFocusItemOnTop(){
			if (mFocusId >= 0){
				int[] indexs = null;
				if (mZPageData != null){
					indexs = mZPageData.mSectionsStartIndex;
				}
				int pos = 0;
				if (indexs != null){
					if (mFocusId >= 0){
						// Finds the last section whose start is at or before the focus; with
						// starts {0, 2, 4} and focus 3 it breaks at i = 2 and leaves pos = 1. Each
						// row is one section, so pos is also the list position.
						for (int i = 0; i < indexs.length; ++i){
							if (mFocusId >= indexs[i]){
								pos = i;
							}else{
								break;
							}
						}
					}
				}
				if (indexs != null && pos < indexs.length){
	                // Places that row 10 pixels below the list's top edge.
	                ZViewPage.this.mZViewPaper.setSelectionFromTop(pos, 10);
	                ZLog.info("ssss=" + pos);
				}
			}	
		}
		
		public void zSetFocusItemIfNeed(){
			if (mFocusId >= 0){
				int[] indexs = null;
				if (mZPageData != null){
					indexs = mZPageData.mSectionsStartIndex;
				}
				int pos = 0;
				if (indexs != null){
					if (mFocusId >= 0){
						for (int i = 0; i < indexs.length; ++i){
							if (mFocusId >= indexs[i]){
								pos = i;
							}else{
								break;
							}
						}
					}
				}
				if (indexs != null && pos < indexs.length){
					// Scrolls only when the focused string opens its section, e.g. focus 2 with
					// starts {0, 2, 4}; focus 3 leaves the list where it is.
					if (mFocusId == indexs[pos]){
	                	ZViewPage.this.mZViewPaper.setSelectionFromTop(pos, 10);
	                	ZLog.info("ssss=" + pos);
	                }
				}
			}	
		}
		
		/**
		 * 设置高亮显示位置。
		 * @param Id
		 */
		public void zSetFocusId(int Id){			
			mFocusId = Id;
			// Row text is rebuilt with the new highlight when the list redraws its rows.
			mZListViewAdapter.notifyDataSetChanged();
		}
		
		public int zGetPageId(){
			return (mZPageData != null)?mZPageData.mPageId:-1;
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if (ZViewPage.this.mZViewPageEvent != null && mZPageData != null && mZPageData.mSectionsStartIndex != null){
				if (position < mZPageData.mSectionsStartIndex.length && position >= 0){
					// Reports the index in the page's string array of the first string in the
					// pressed row, not the row position; e.g. row 1 with starts {0, 2, 4} gives 2.
					return ZViewPage.this.mZViewPageEvent.zOnSelect(ZViewPage.this, mZPageData.mPageId, mZPageData.mSectionsStartIndex[position]);
				}
			}
			return false;
		}
		
		class ZListViewAdapter extends BaseAdapter{
			@Override
	    	public int getCount() {
	    		return (mZPageData == null)?0:mZPageData.zGetSectionsCount();
	    	}
	    	
	    	@Override
	    	public Object getItem(int position) {
	    		return null;
	    	}
	    
	    	@Override
	    	public long getItemId(int position) {
	    		return 0;
	    	}

	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	        	TextView tv;

	        	// A recycled row is reused as it is; only newly created rows get the 20sp black
	        	// style.
	        	if (convertView == null) {
	            	tv = new TextView(mContext);
	            	tv.setTextSize(20);
	            	tv.setTextColor(Color.BLACK);
	        	} else {
	            	tv = (TextView) convertView;
	        	}
	        	if (mZPageData != null){
	        		tv.setText(mZPageData.zGetSectionText(position));
	        	}else{
	        		tv.setText("");
	        	}

	        	return tv;
	    	}
		}
		
		/**
		 * Immutable split of one page's strings into sections; mSectionsStartIndex holds each
		 * section's first index in ascending order, or null when the array is null or empty.
		 */
		private class ZPageData{
			private final int mPageId;
			private final String[] mTexts;
			private final int[] mSectionsStartIndex;
			
			/**
			 * 
			 * @param PageId 页面ID
			 * @param des 页面数据
			 */
			public ZPageData(int PageId, String[] des){
				mPageId = PageId;
				mTexts = des;
				if(des != null && des.length > 0){
					int pos = 0;
					ArrayList<Integer> ll = new ArrayList<Integer>();
					ll.add(Integer.valueOf(0));
					// A string that contains a line feed anywhere after its first character ends
					// its section, so the next string starts a new one. The last string is not
					// checked, since nothing follows it. E.g. {"a", "b\n", "c", "d\n", "e"} gives
					// starts {0, 2, 4}.
					for (int i = 0; i < des.length - 1; ++i){
						pos = des[i].indexOf(0x0a);
						if (pos > 0){
							ll.add(Integer.valueOf(i + 1));
						}
					}
					mSectionsStartIndex = new int[ll.size()];
					for (int i = 0; i < mSectionsStartIndex.length; ++i){
						mSectionsStartIndex[i] = ll.get(i);
					}
					ll.clear();
				}else{
					mSectionsStartIndex = null;
				}
			}
			
			public int zGetSectionsCount(){
				return (mSectionsStartIndex == null)?0:mSectionsStartIndex.length;
			}
			
			SpannableStringBuilder zGetSectionText(int section){
				SpannableStringBuilder ssb;
				if (mSectionsStartIndex == null || mSectionsStartIndex.length <= 0 || section < 0 || section >= mSectionsStartIndex.length){
					ssb = new SpannableStringBuilder("");
					return ssb;
				}
				int end;
				// The last section runs to the end of the array; the others stop just before the
				// next section's start.
				if (section == mSectionsStartIndex.length - 1){
					end = mTexts.length;
				}else{
					end = mSectionsStartIndex[section + 1];
				}
				final StringBuilder sb = new StringBuilder("");
				int ps = 0, pe = 0;
				int slen, len = 0;
				for (int i = mSectionsStartIndex[section]; i < end; ++i){
					slen = mTexts[i].length();
					// Records where the focused string falls in the joined text; e.g. section
					// {"c", "d\n"} with focus 3 gives ps = 1, pe = 3.
					if (i  == mFocusId){
						ps = len;
						pe = len + slen;
					}
					len += slen;
					sb.append(mTexts[i]);
				}
				ssb = new SpannableStringBuilder(sb);
				// There is no span when the focus lies outside this section or the focused string
				// is empty, since then pe equals ps.
				if (pe > ps){
					ssb.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0, 0)), ps, pe, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				return ssb;
			}
		}
	}
}
