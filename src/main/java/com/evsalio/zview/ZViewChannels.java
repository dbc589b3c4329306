/*
 * Base class for channel lists. It inflates a layout chosen by the subclass, binds a ListView to
 * an inner adapter, and shows a loading animation while the channel is updating. The adapter reads
 * sizes and items straight from the current ZAbsChannel, asks the subclass for new row views, and
 * binds each row through zSetChannelItem, which subclasses override to choose the selected flag.
 * Taps and long presses become ZChannelItem callbacks on one ZOnListChannelClick listener.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ant.liao.GifView;
import com.evsalio.activity.d.R;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

/**
 * 频道列表。通过设置频道数据来改变界面内容。
 * 
 * */
public abstract class ZViewChannels extends FrameLayout implements
		ZViewChannelInterface.zViewChannelListInterface {
	
	private ListView mList = null;
	private final ZListViewAdapter mZListViewAdapter = new ZListViewAdapter();
	private ZAbsChannel mChannel = null;
	private ZOnListChannelClick mOnListChannelClick = null;
	private final Context mContext;
	private GifView mLoadingFlag = null;
	
	public ZViewChannels(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// zInit calls the abstract zGetResourceId before the subclass constructor has run, so
		// implementations must not depend on subclass fields.
		zInit(context, attrs);
	}
	
	private void zInit(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(zGetResourceId(), this, true);
		
		mList = (ListView)findViewById(R.id.list_channls);
		mList.setAdapter(mZListViewAdapter);
		mList.setOnItemClickListener(mZListViewAdapter);
		mList.setOnItemLongClickListener(mZListViewAdapter);
		
		mLoadingFlag = (GifView)findViewById(R.id.zchannel_loading);
		// The loading animation starts hidden and is shown only when zSetChannelList receives a
		// channel that reports it is updating.
		mLoadingFlag.setVisibility(GONE);
		mLoadingFlag.setGifImage(R.drawable.ig_loading);
	}
	
	protected void zSetSelectionFromTop(int index) {
		mList.setSelectionFromTop(index, 10);
	}
	
	protected ZAbsChannel zGetZAbsChannel() {
		return mChannel;
	}
	
	public void zSetZOnListChannelClick(ZOnListChannelClick listener) {
		mOnListChannelClick = listener;
	}
	
	protected void zSetChannelItem(ZViewChannelInterface.zViewChannelItemInterface inf, ZChannelItem item) {
		if (inf != null) {
			inf.zSetChannelItem(item, false);
		}
	}
	
	private void zSetLoadingState(boolean state) {
		if (state) {
			mLoadingFlag.setVisibility(VISIBLE);
		} else {
			mLoadingFlag.setVisibility(GONE);
		}
	}
	
	/**
	 * 设置列项目列表。
	 * 频道的更新标志决定是否显示加载标志。
	 * */
	public void zSetChannelList(ZAbsChannel channel) {
		// A null channel is ignored, keeping the current list and loading state. The channel is
		// stored before notifyDataSetChanged so the adapter re-reads the new size and items.
		if (channel != null) {
			zSetLoadingState(channel.zIsUpdating());
			mChannel = channel;
			this.mZListViewAdapter.notifyDataSetChanged();
		}
	}
	
	public abstract int zGetResourceId();
	public abstract View zNewViewChannelItem(Context context);
	
	public interface ZOnListChannelClick {
		void zOnChannelClick(ZViewChannels view, ZChannelItem item);
		boolean zOnChannelLongClick(ZViewChannels view, ZChannelItem item);
	}
	
	class ZListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {

		@Override
		public int getCount() {
			// The row count comes straight from the channel, so the list stays empty until a
			// channel is set.
			return mChannel == null ? 0 : mChannel.zSize();
		}

		@Override
		public Object getItem(int position) {
			return mChannel != null ? mChannel.zGetChannelItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not stay stable when the channel changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if( mContext != null && mChannel != null ) {
				// Recycled rows are reused as they are; only a missing row is created through the
				// subclass factory.
				if (convertView == null) {
					convertView = zNewViewChannelItem(mContext);
				}
				
				ZChannelItem obj = null;
				if (mChannel != null) {
					obj = mChannel.zGetChannelItem(position);
				}
				
				if (convertView instanceof ZViewChannelInterface.zViewChannelItemInterface) {
					ZViewChannelInterface.zViewChannelItemInterface inf = (ZViewChannelInterface.zViewChannelItemInterface)convertView;
					zSetChannelItem(inf, obj);
				}
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is looked up by position through getItem, which yields null when no channel
			// is set.
			if (mOnListChannelClick != null) {
				mOnListChannelClick.zOnChannelClick(ZViewChannels.this,
						(ZChannelItem) getItem(position));
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean ret = false;
			if (mOnListChannelClick != null) {
				ret = mOnListChannelClick.zOnChannelLongClick(ZViewChannels.this,
						(ZChannelItem) getItem(position));
			}
			return ret;
		}
		
	}
	
}
