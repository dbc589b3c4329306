/*
 * Shows channel entries under two radio tabs: saved collection and history. The arrays come from
 * ZChannelCollection's static getters into mItems, and the inner adapter draws every row from
 * mItems. Switching tabs, by radio button or by zUpdateView(tab), sets mTab, reloads mItems for
 * that tab and notifies the adapter. The list's clicks and long clicks go through the same
 * adapter, which passes them to the registered ZCollectionEvent. Nothing is passed on until
 * zSetZCollectionEvent has been called.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelItem;

public class ZViewCollection extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	private final Context mContext;

	public ZViewCollection(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.zview_xcollection, this, true);
		// The first load matches the default COLLECTION tab. The help text's visibility is only
		// decided later, by zUpdateView().
		mItems = ZChannelCollection.zGetCollection();
		((RadioButton) findViewById(R.id.radio_collection)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_history)).setOnCheckedChangeListener(this);
		mTextView = (TextView) findViewById(R.id.zxnet_colloection_help);
		mListView = (ListView) findViewById(R.id.zxnet_colloection_list);
		// The adapter is registered as the list's adapter and as both of its item listeners, so
		// rows and clicks read the same mItems.
		mListView.setAdapter(mZListViewAdapter);
		mListView.setOnItemClickListener(mZListViewAdapter);
		mListView.setOnItemLongClickListener(mZListViewAdapter);
	}
	
	public enum ETABZViewCollection {
		COLLECTION, HISTORY,
	} 
	
	public interface ZCollectionEvent {
		void zOnOpenChannel(final ZChannelItem info);
		void zOnOpenChannelEnd(final ZChannelItem channel, final ZChannelItem info);
		void zOnDeleteCollection(final ZChannelItem info);
	}
	
	public void zSetZCollectionEvent(final ZCollectionEvent invoke) {
		mZCollectionEvent = invoke;
	}
	
	public ETABZViewCollection mTab = ETABZViewCollection.COLLECTION;
	public ETABZViewCollection zGetTab() { return mTab; } 

	/**
	 * A different tab is applied by checking its radio button, and the resulting onCheckedChanged
	 * callback does the reload. Asking for the current tab reloads directly instead.
	 */
	public void zUpdateView(final ETABZViewCollection tab) {
		if (tab == mTab) {
			zUpdateView();
		}
		else {
			mTab = tab;
			if (mTab == ETABZViewCollection.HISTORY) {
				((RadioButton) findViewById(R.id.radio_history)).setChecked(true);
			}
			else {
				((RadioButton) findViewById(R.id.radio_collection)).setChecked(true);
			}
		}
	}

	/**
	 * The help text shows only on the collection tab when that list is null or empty. On the
	 * history tab it is always hidden.
	 */
	private void zUpdateView() {
		if (mTab == ETABZViewCollection.HISTORY) {
			mItems = ZChannelCollection.zGetHistory();
			mTextView.setVisibility(View.GONE);
		}
		else {
			mItems = ZChannelCollection.zGetCollection();
			if (mItems != null && mItems.length > 0) {
				mTextView.setVisibility(View.GONE);
			}
			else {
				mTextView.setVisibility(View.VISIBLE);
			}
		}
		mZListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button also fires a callback with isChecked false for the button
		// being unchecked. Ignoring those calls means a tab change reloads only once.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_collection:
				mTab = ETABZViewCollection.COLLECTION;
				zUpdateView();
				break;
			case R.id.radio_history:
				mTab = ETABZViewCollection.HISTORY;
				zUpdateView();
				break;
			}
		}
	}
	
	// List
	private ListView mListView = null;
	private TextView mTextView = null;
	private Object[] mItems = null;
	/**
	 * Field initializers run before the constructor body, so this adapter already exists when the
	 * constructor attaches it to the list.
	 */
	private ZViewCollection.ZListViewAdapter mZListViewAdapter = new ZViewCollection.ZListViewAdapter();
	private ZViewCollection.ZCollectionEvent mZCollectionEvent = null;

	class ZListViewAdapter extends BaseAdapter
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returns true only when a delete was passed on. A missing listener, an out-of-range
			// row or a history entry leaves the long press unconsumed.
			boolean ret = false;
			//删除
			if (mZCollectionEvent != null) {
				if (mItems != null && position < mItems.length) {
					// ZChannelHistory must be tested before ZChannelItem. A history entry can be
					// passed where a ZChannelItem is expected, so the second test would match it
					// too.
					if (mItems[position] instanceof ZChannelCollection.ZChannelHistory) {
						// history entries are not deleted
					}
					else if (mItems[position] instanceof ZChannelItem) {
						mZCollectionEvent.zOnDeleteCollection(
								(ZChannelItem)mItems[position]);
						ret = true;
					}
				}
			}
			return ret;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//打开频道
			if (mZCollectionEvent != null) {
				if (mItems != null && position < mItems.length) {
					// Opening a history row passes both the history entry and its zGetLastItem()
					// result to zOnOpenChannelEnd. Other ZChannelItem rows go to zOnOpenChannel
					// instead.
					if (mItems[position] instanceof ZChannelCollection.ZChannelHistory) {
						ZChannelCollection.ZChannelHistory his = (ZChannelCollection.ZChannelHistory)mItems[position];
						mZCollectionEvent.zOnOpenChannelEnd(
								his, his.zGetLastItem());
					}
					else if (mItems[position] instanceof ZChannelItem) {
						mZCollectionEvent.zOnOpenChannel(
								(ZChannelItem)mItems[position]);
					}
				}
			}
		}

	    @Override
	    public int getCount() {
	        return (mItems != null) ? mItems.length : 0;
	    }

	    @Override
	    public Object getItem(int position) {
	        if (mItems != null && position >= 0 && position < mItems.length) {
	        	return mItems[position];
	        }
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        // Every row reports id 0, so item ids cannot tell rows apart.
	        return 0;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
	        if (mContext != null && mItems != null) {
	            // A recycled row view is reused, and a new ZViewChannelCloudChannel is created
	            // only when none is supplied.
	            final View v = (view != null) ? view : new ZViewChannelCloudChannel(mContext);
	            ZChannelItem obj = null;
	            if (mItems[position] instanceof ZChannelCollection.ZChannelHistory) {
	            	ZChannelCollection.ZChannelHistory his = (ZChannelCollection.ZChannelHistory)mItems[position];
	            	// A history row is shown through a temporary ZChannelItem. It is built from
	            	// the history's ids and title, plus the title of its last item.
	            	obj = new ZChannelItem(his.getIds(), his.getTitle(), his.zGetLastItem().getTitle());
	            }
	            else if (mItems[position] instanceof ZChannelItem) {
	            	obj = (ZChannelItem)mItems[position];
	            }
	            if (v instanceof ZViewChannelInterface.zViewChannelItemInterface) {
	            	ZViewChannelInterface.zViewChannelItemInterface inf = 
	            			(ZViewChannelInterface.zViewChannelItemInterface)v;
	            	inf.zSetChannelItem(obj, false);
	            }
	            return v;
	        }

	        return view;
	    }
	}
}
