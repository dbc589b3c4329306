/*
 * Shows a folder of external storage as a list: subfolders first, then files ending in .txt or
 * .TXT, each group sorted with ZModuleLocalPlayer.DirComparator. The open folder is not kept here
 * but in the ZRemoteLocalBrower looked up through the parent's proxy; zOpenDir writes it, and the
 * title, zGetName and zOpenDirParent read it back. Tapping a folder opens it in place, while
 * tapping a file switches the UI to the local player and hands it a ZDirPlayerList of that
 * folder's files, starting at the tapped one.
 */
package com.evsalio.foreground.localbrower;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.background.module.localplayer.ZTxtHistory;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ZUIModuleExSubLocalBrower extends ZUIModuleExSub {
	/**
	 * Matched case-sensitively with endsWith, so only these two spellings pass; a name ending in
	 * ".Txt" is not listed.
	 */
	private final static String[] Suffix = new String[]{
		".txt",
		".TXT"
	};

	private TextView mTitle = null;
	private ListView mList = null;
	private ZLocalBookBrowerAdapter mZLocalBookBrowerAdapter = null;

	/**
	 * Play order over a fixed array that wraps to the start after the last file.
	 */
	public static class ZDirPlayerList implements ZRemoteLocalPlayer.ZPlayerList{
		private static final long serialVersionUID = -8841188389283350275L;
		private final File[] mFiles;
		private int mIndex = -1;

		public ZDirPlayerList(File[] fs, File fstart){
			mFiles = fs;
			if( fstart == null || mFiles == null ) return;
			for( int i=0; i< mFiles.length; i++ ){
				if( fstart.equals(mFiles[i])){
					// Starts one before the match so the first zNext returns fstart itself; if
					// fstart is absent, mIndex stays -1 and zNext begins at index 0.
					mIndex = i - 1;
					break;
				}
			}
		}

		@Override
		public File zNext() {
			File file = null;
			if(mFiles == null || mFiles.length <= 0) return file;
			// Example with files {a, b, c} and start b: mIndex is 0, so calls return b, c, then a
			// after wrapping from 3 to 0.
			mIndex ++;
			if( mIndex <= 0 ){
				mIndex = 0;
			}else if( mIndex >= mFiles.length ) mIndex = 0;
			file = mFiles[mIndex];
			return file;
		}
		
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

	@Override
	public int zGetViewId() {
		return R.id.zlocal_brower_tab_dir;
	}

	@Override
	protected void zOnStart(View view) {
		mTitle = (TextView)view.findViewById(R.id.zlocal_brower_title);
		mList   = (ListView)view.findViewById(R.id.zlocal_brower_list);

		File currDir = null;

		final ZRemoteLocalBrower rlb = this.zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
		if( rlb != null ){
			currDir = rlb.zGetCurrDir();
		}
		// With no folder remembered, the list opens at the external storage root and the title is
		// left unset.
		if( currDir == null ){
			mZLocalBookBrowerAdapter = new ZLocalBookBrowerAdapter(zGetParent().zGetActivity());
		}else{
			mTitle.setText(currDir.getName());
			mZLocalBookBrowerAdapter = new ZLocalBookBrowerAdapter(zGetParent().zGetActivity(), currDir);
		}
		mList.setAdapter(mZLocalBookBrowerAdapter);
		mList.setOnItemClickListener(mZLocalBookBrowerAdapter);
	}

	@Override
	public void zOnUpdateUI() {
		if( mZLocalBookBrowerAdapter != null ){
			mZLocalBookBrowerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns false when already at the root or no folder is known, which tells the parent module
	 * to go on to its exit dialog.
	 */
	public boolean zOnOpenParentDir(){
		boolean r = false;
		if( mZLocalBookBrowerAdapter != null ){
			r = mZLocalBookBrowerAdapter.zOpenDirParent();
			if( mTitle != null ) mTitle.setText(mZLocalBookBrowerAdapter.zGetName());
		}
		return r;
	}

	/**
	 * Serves as both the list's data and its click handler; mItems is replaced on each navigation
	 * and is null when a folder cannot be listed, which getCount shows as an empty list.
	 */
	class ZLocalBookBrowerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		private ArrayList<File> mItems = null;
		private final Context mContext;

		public ZLocalBookBrowerAdapter(Context context){
			mContext = context;
			final File FSD = Environment.getExternalStorageDirectory();
			if( FSD == null ){
				mItems = null;
			}else{
				mItems = zOpenDir(FSD);
			}
		}

		public ZLocalBookBrowerAdapter(Context context, File dir){
			mContext = context;
			if( dir == null ){
				mItems = null;
			}else{
				mItems = zOpenDir(dir);
			}
		}		

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final File f = (File)getItem(position);
			if( f != null ){
				if( f.isDirectory() ){
					mItems = zOpenDir(f);
					notifyDataSetChanged();
					if( mTitle != null )mTitle.setText(f.getName());
				}else{
					try {
						zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER);

						final ZRemoteLocalPlayer rlp = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
						// If the tapped file is already playing, the player is only brought into
						// focus and its play list is kept.
						final File curr = rlp.zGetCurrentPlay();
						if( curr != null && curr.equals(f)){//current over
							zGetParent().zGetUISystem().zSetModuleFocus(ZDeclare.ZEnumModule.ZMODULE_LOCAL_PLAYER);
							return;
						}
						// The play list holds only the plain files of the folder now shown, in the
						// same sorted order as the rows.
						final ArrayList<File> fs = new ArrayList<File>();
						for(File tf : mItems){
							if( tf.isFile()){
								fs.add(tf);
							}
						}

						if( rlp != null )rlp.zSetPlayList(new ZDirPlayerList(fs.toArray(new File[fs.size()]), f));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public boolean zOpenDirParent(){
			boolean r = false;

			File currDir = null;

			final ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
			if( rlb != null ){
				currDir = rlb.zGetCurrDir();
			}
			// At the storage root the path strings compare equal, so the browser stops there
			// instead of climbing above external storage.
			if( currDir == null ){
				r = false;
			}else{
				final File FSD = Environment.getExternalStorageDirectory();
				if( FSD == null || currDir.getPath().equals(FSD.getPath())){
					r = false;
				}else{
					// getParentFile can be null, in which case zOpenDir returns an empty list and
					// this still reports true.
					mItems = zOpenDir(currDir.getParentFile());
					notifyDataSetChanged();
					r = true;
				}
			}
			return r;
		}
		public String zGetName(){
			File currDir = null;

			final ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
			if( rlb != null ){
				currDir = rlb.zGetCurrDir();
			}
			return (currDir != null)?(currDir.getName()):(null);
		}

		/**
		 * A null folder gives an empty list; if listFiles returns null (not a folder, or it cannot
		 * be read), null is returned and the remembered folder is not changed.
		 */
		private ArrayList<File> zOpenDir(File dir){
			if(dir == null) return new ArrayList<File>();
			final File[] fss = dir.listFiles();
			if( fss == null ) return null;

			final ZRemoteLocalBrower rlb = zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
			// The remembered folder is set before the entries are filtered, so it always matches
			// the listing this method returns.
			if( rlb != null ){
				rlb.zSetCurrDir(dir);
			}

			final ArrayList<File> r = new ArrayList<File>();
			final ArrayList<File> fs = new ArrayList<File>();
			for( File f : fss ){
				if( f.isDirectory() ){
					r.add(f);
				}else{
					String str = f.getName();
					if( str !=null && (str.endsWith(Suffix[0]) || str.endsWith(Suffix[1]))){
						fs.add(f);
					}
				}
			}

			Collections.sort(r, new ZModuleLocalPlayer.DirComparator());
			Collections.sort(fs, new ZModuleLocalPlayer.DirComparator());

			// Appending files after folders gives the fixed layout: folders first, then books.
			r.addAll(fs);

			return r;
		}
		@Override
		public int getCount() {
			return (mItems!=null) ? (mItems.size()) : (0);
		}
		@Override
		public Object getItem(int position) {
			return (mItems!=null && position>=0 && position < mItems.size())?(mItems.get(position)):(null);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if( mItems != null && position >= 0 && position < mItems.size()){
				final File f = mItems.get(position);
				if( f == null || f.getName() == null ) return null;

				final View view = (convertView!=null) ? (convertView) : (LayoutInflater.from(mContext).
						inflate(R.layout.zview_local_browerlistitem, null));
				if( view == null){
					return view;
				}
				final ImageView im = (ImageView)view.findViewById(R.id.zImage);
				if( f.isDirectory() ){
					im.setImageResource(R.drawable.ic_folder);
				}else{
					im.setImageResource(R.drawable.ic_txt);
				}

				String breakfile = ZTxtHistory.zGetLastFilePath();
				// Highlights the last read file and every folder on its path.
				if( breakfile != null && (breakfile.equals(f.getPath()) || breakfile.startsWith(f.getPath() + File.separator))){
					view.setBackgroundResource(R.drawable.ic_text_select);
				}else{
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				TextView txt = (TextView)view.findViewById(R.id.ztitle);
				txt.setText(f.getName());

				return view;
			}
			return null;
		}
		
		public void onItemClick(int position){
			final File f = (File)getItem(position);
			zOpenItem(f);
		}
		
		/**
		 * Reloads the list for f through zOpenDir without changing the title.
		 */
		public void zOpenItem(File f){
			if( f != null ){
				mItems = zOpenDir(f);
				notifyDataSetChanged();
			}
		}
	}
	
}
