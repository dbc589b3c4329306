/*
 * Holds one channel's ids, version, title, end flag and item list as a serializable value. The ids
 * and the item list are kept as passed, not copied, so callers share them. Only the updating flag
 * can change after construction, and it is volatile so a change made on one thread is seen by
 * readers on others.
 */
package com.caldara.zpackage.brower;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class ZAbsChannel implements Serializable,Cloneable {

	private static final long serialVersionUID = 6313972228404952724L;
	
	private final int mIds[];
	private final long mVersion;
	private final String mTitle;
	private final boolean mIsEnd;
	private final ArrayList<ZChannelItem> mItems;
	private volatile boolean mIsUpdating = true;
	
	public ZAbsChannel(final int ids[],long version,final String title,boolean isEnd,final ArrayList<ZChannelItem> items){
		mIds = ids;
		mVersion = version;
		mTitle = title;
		mIsEnd = isEnd;
		if(items == null){
			mItems = new ArrayList<ZChannelItem>();
		}else{
			mItems = items;
		}
	}
	
	public boolean zIsUpdating(){
		return mIsUpdating;
	}
	
	public void zSetUpdating(boolean zIsUpdating){
		mIsUpdating = zIsUpdating;
	}
	
	public int[] zGetIds(){
		return mIds;
	}
	
	public long zGetVesion(){
		return mVersion;
	}
	
	public String zGetTitle(){
		return mTitle;
	}
	
	public boolean zIsEnd(){
		return mIsEnd;
	}
	
	public int zSize(){
		return mItems.size();
	}
	
	public ZChannelItem zGetChannelItem(int index){
		if(index < 0 || index >= mItems.size()){
			return null;
		}
		return mItems.get(index);
	}
	
	public ZChannelItem[] zGetChannelItems(){
		// Returns a new array on each call, unlike zGetChannelItemsList, which hands out the
		// backing list itself.
		return mItems.toArray(new ZChannelItem[mItems.size()]);
	}
	
	public ArrayList<ZChannelItem> zGetChannelItemsList(){
		return mItems;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Treats two channels as having the same items when their versions match; the item lists
	 * themselves are not compared.
	 */
	public boolean ZItemsEquals(final ZAbsChannel obj){
		if(obj == null){
			return false;
		}
		if(obj == this){
			return true;
		}
		return zGetVesion() == obj.zGetVesion();		
	}
	
}
