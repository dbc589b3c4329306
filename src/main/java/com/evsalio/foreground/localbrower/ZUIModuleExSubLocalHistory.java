/*
 * Lists the reading history from ZTxtHistory, numbered from 1, with each book's name, page and
 * folder, and opens a tapped entry in the local player. The adapter reloads the history array
 * every time notifyDataSetChanged runs, so calling zOnUpdateUI on this sub-module is enough to
 * show new history.
 */
package com.evsalio.foreground.localbrower;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.background.module.localplayer.ZTxtHistory;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIModuleExSub;
import com.caldara.terminal.io.zIO;

import java.io.File;
import java.io.Serializable;

public class ZUIModuleExSubLocalHistory extends ZUIModuleExSub {

	private ZLocalBookHistoryAdapter mZLocalBookHistoryAdapter = null;
	private ListView mListView = null;
	
	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

	@Override
	public int zGetViewId() {
		return R.id.zlocal_brower_tab_history;
	}

	@Override
	protected void zOnStart(View view) {
		
		mZLocalBookHistoryAdapter = new ZLocalBookHistoryAdapter(view.getContext());
		mListView = (ListView)view.findViewById(R.id.zlocal_brower_history);
		mListView.setAdapter(mZLocalBookHistoryAdapter);
		mListView.setOnItemClickListener(mZLocalBookHistoryAdapter);
	}
	@Override
	public void zOnUpdateUI(){
		if( mZLocalBookHistoryAdapter != null ){
			mZLocalBookHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	class ZLocalBookHistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		private final Context mContext;
		/**
		 * SD root used to shorten the folder paths shown in each row.
		 */
		private final File mSdFile = zIO.zGetSDFile();
		
		/**
		 * A snapshot of the history, taken when the adapter is built and replaced in
		 * notifyDataSetChanged.
		 */
		ZTxtHistory.ZItem[] mItems = ZTxtHistory.zHistoryListItems();
		
		public ZLocalBookHistoryAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are read straight from mItems by position, since getItem returns null and
			// cannot be used here.
			if( mItems != null && position >=0 && position < mItems.length){
				final File f = mItems[position].mFile;
				if( f != null ){
					try {
						zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER);
						
						final ZRemoteLocalPlayer rlp = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
						// An entry that is already playing only brings the player into focus; any
						// other entry gets a new play list built from its path.
						final File curr = rlp.zGetCurrentPlay();
						if( curr != null && curr.equals(f)){//current over
							zGetParent().zGetUISystem().zSetModuleFocus(ZDeclare.ZEnumModule.ZMODULE_LOCAL_PLAYER);
							return;
						}
						if( rlp != null )rlp.zSetPlayList(ZModuleLocalPlayer.ZPlayerListSub.zCreate(f.getPath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public int getCount() {
			return (mItems != null) ? (mItems.length) : (0);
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
			if( mItems != null && position >= 0 && position < mItems.length){
				final ZTxtHistory.ZItem item = mItems[position];
				// Returns convertView as it is for a null entry, which may still show an older
				// row's content.
				if( item == null ) return convertView;
				final View view = (convertView!=null) ? (convertView) : (
						LayoutInflater.from(mContext).inflate(R.layout.zview_local_browerlisthistory, null));
				if( view == null){
					return view;
				}
				
				final String breakfile = ZTxtHistory.zGetLastFilePath();
				// This is a plain prefix test with no separator, so any last read path that begins
				// with this entry's path highlights the row.
				if( breakfile != null && breakfile.startsWith(item.mFile.getPath())){
					view.setBackgroundResource(R.drawable.ic_text_select);
				}else{
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				
				final TextView im = (TextView)view.findViewById(R.id.item_id);
				im.setText(""+(position + 1));
				
				final TextView txt = (TextView)view.findViewById(R.id.zitem_title);
				final File f = item.mFile;
				txt.setText((f != null)?(f.getName()):(""));
				
				final TextView txt1 = (TextView)view.findViewById(R.id.zitem_info);
				String str = "";
				if( mContext != null ){
					// The stored page is zero-based and is shown plus one.
					str = String.format(mContext.getText(R.string.zUILocal_history_info).toString(), (item.mPage+1));
				}
				String ss;
				if( f != null ){
					ss = f.getPath();
					if(ss != null) ss = ss.substring(0, ss.lastIndexOf('/'));
					if( mSdFile != null && ss != null){
						String sdp = mSdFile.getPath();
						if( ss.startsWith(sdp) ){
							ss = ss.substring(sdp.length());
						}
					}
					if( ss != null ) str += " "+ss;
				}
				txt1.setText(str);

				return view;
			}
			return null;
		}

		@Override
		public void notifyDataSetChanged() {
			// Reloads the history before notifying, so every refresh reflects the latest
			// ZTxtHistory state.
			mItems = ZTxtHistory.zHistoryListItems();
			super.notifyDataSetChanged();
		}
		
	}

}
