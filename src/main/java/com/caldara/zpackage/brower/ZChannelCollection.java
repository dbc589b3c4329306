/*
 * Keeps two persisted lists, favourites and browsing history, each stored as one serializable
 * object through zObject2. Every call loads the object, edits it and saves it again. Both lists
 * keep the newest entry first and drop an older equal entry before inserting, so each entry
 * appears once. History is capped at zHistoryMax entries.
 */
package com.caldara.zpackage.brower;

import com.caldara.terminal.io.zObject2;

import java.io.Serializable;
import java.util.ArrayList;

public class ZChannelCollection {
	
	/**
	 * 查看收藏夹
	 * */
	public static ZChannelItem[] zGetCollection(){
		ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, ZChannelManager.DPACKAGE);
		// Returns null when nothing has been stored, and an empty array when a stored collection
		// is empty.
		return colle == null ? null : colle.mItems.toArray(new ZChannelItem[colle.mItems.size()]);
	}
	
	/***
	 * 添加收藏
	 * */
	public static void zCollectionAdd(final ZChannelItem item){
		ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, ZChannelManager.DPACKAGE);
		if(colle == null){
			colle = new ZCollection();
		}
		// The loop breaks straight after the removal, so the for-each iterator never steps over
		// the changed list.
		for(ZChannelItem it : colle.mItems){
			if(it.equals(item)){
				colle.mItems.remove(it);
				break;
			}
		}
		colle.mItems.add(0, item);
		zObject2.zSave(colle, ZChannelManager.DPACKAGE);
	}
	
	/***
	 * 删除收藏
	 * */
	public static void zCollectionDelete(final ZChannelItem item){
		ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, ZChannelManager.DPACKAGE);
		if(colle == null){return;}
		for(ZChannelItem it : colle.mItems){
			if(it.equals(item)){
				colle.mItems.remove(it);
				break;
			}
		}
		zObject2.zSave(colle, ZChannelManager.DPACKAGE);
	}
	
	/**
	 * 查看浏览记录
	 * */
	public static ZChannelHistory[] zGetHistory(){
		ZHistory history = (ZHistory) zObject2.zLoad(ZHistory.class, ZChannelManager.DPACKAGE);
		return history == null ? null : history.mItems.toArray(new ZChannelHistory[history.mItems.size()]);
	}
	
	/**
	 * 添加history
	 * */
	private final static int zHistoryMax = 10;
	public static void zHistoryAdd(final ZChannelCommon ch,final ZChannelItem item){
		// Records only items of a channel marked as ended, and only when the item is one of that
		// channel's own items.
		if(ch == null || !ch.zIsEnd() || item == null){
			return;
		}
		ZChannelItem[] ss = ch.zGetChannelItems();
		if(ss == null || ss.length <= 0){
			return;
		}
		boolean zIsHave = false;
		for(ZChannelItem it : ss){
			if(it.equals(item)){
				zIsHave = true;
				break;
			}
		}
		if(!zIsHave){
			return;
		}
		ZChannelHistory hisch = new ZChannelHistory(ch,item);
		ZHistory history = (ZHistory) zObject2.zLoad(ZHistory.class, ZChannelManager.DPACKAGE);
		if(history == null){
			history = new ZHistory();
		}
		// ZChannelHistory uses the equals it inherits from ZChannelItem, which compares the
		// channel's ids and title but not the remembered item. Opening a second item in the same
		// channel therefore replaces that channel's earlier entry and moves it to the front.
		for(ZChannelHistory hc : history.mItems){
			if(hc.equals(hisch)){
				history.mItems.remove(hc);
				break;
			}
		}
		history.mItems.add(0, hisch);
		if(history.mItems.size() <= zHistoryMax){
			zObject2.zSave(history, ZChannelManager.DPACKAGE);
			return;
		}
		// With eleven entries after the insert, the first ten, newest first, are kept and the
		// oldest is dropped.
		ArrayList<ZChannelHistory> tmp = new ArrayList<ZChannelHistory>();
		for(int i = 0;i < zHistoryMax;++i){
			tmp.add(history.mItems.get(i));
		}
		history.mItems.clear();
		history.mItems.addAll(tmp);
		zObject2.zSave(history, ZChannelManager.DPACKAGE);
	}
	
	static class ZCollection implements Serializable{
		private static final long serialVersionUID = 365801375133376482L;
		private final ArrayList<ZChannelItem> mItems = new ArrayList<ZChannelItem>();
	}
	
	static class ZHistory implements Serializable{
		private static final long serialVersionUID = 4025854769627709672L;
		private final ArrayList<ZChannelHistory> mItems = new ArrayList<ZChannelHistory>();
	}
	
	public static class ZChannelHistory extends ZChannelItem{
		private static final long serialVersionUID = -3530045335331688690L;
		private ZChannelItem mItem = null;
		private ZChannelHistory(final ZChannelCommon ch,final ZChannelItem item){
			super(ch.zGetIds(),ch.zGetTitle(),null);
			mItem = item;
		}
		public ZChannelItem zGetLastItem(){
			return mItem;
		}
	}
	
}
