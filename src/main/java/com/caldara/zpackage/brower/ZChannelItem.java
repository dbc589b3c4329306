/*
 * Serializable value for one channel entry, identified by an id path, a title and a secondary
 * text. It has value equality over all three, plus helpers that split a numbered title such as
 * "12-Intro".
 */
package com.caldara.zpackage.brower;

import java.io.Serializable;
import java.util.Arrays;

public class ZChannelItem implements Serializable,Cloneable {
	
	private static final long serialVersionUID = -1569228399072941775L;
	
	private final int ids[];
	private final String title;
	private final String secondary;
	
	/**
	 * The ids array is cloned on entry; getIds returns that internal copy.
	 */
	public ZChannelItem(final int[] ids, String title, String secondary) {
		if(ids != null){
			this.ids = ids.clone();
		}else{
			this.ids = null;
		}
		this.title = title;
		this.secondary = secondary;
	}
	public int[] getIds(){
		return ids;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Strips a leading integer and its dash, so "12-Intro" becomes "Intro". A title that starts
	 * with the dash, or whose part before the first dash is not an integer, comes back unchanged.
	 */
	public String getSimpleTitle(){
		String simple = title;
		if(simple != null){
			int pos = simple.indexOf('-');
			if(pos > 0){
				try{
					Integer.parseInt(simple.substring(0, pos));
					simple = simple.substring(pos+1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return simple;
	}
	/**
	 * Returns the integer before the first dash, so "12-Intro" gives 12. A missing dash, a leading
	 * dash or a non-integer prefix gives 0.
	 */
	public int zGetTitleIndex(){
		String str = title;
		if(str != null){
			int pos = str.indexOf('-');
			if(pos > 0){
				try{
					return Integer.parseInt(str.substring(0, pos));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public String getSecondary() {
		return secondary;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if(!(o instanceof ZChannelItem)){
			return false;
		}
		if(o == this){
			return true;
		}
		ZChannelItem item = (ZChannelItem)o;
		if(ids == null || item.ids == null){
			if(ids != null || item.ids != null){
				return false;
			}
		}else{
			if(ids.length != item.ids.length){
				return false;
			}
			for(int i = 0;i < ids.length;++i){
				if(ids[i] != item.ids[i]){
					return false;
				}
			}
		}
		if(title == null || item.title == null){
			if(title != null || item.title != null){
				return false;
			}
		}else if(!title.equals(item.title)){
			return false;
		}
		if(secondary == null || item.secondary == null){
			if(secondary != null || item.secondary != null){
				return false;
			}
		}else if(!secondary.equals(item.secondary)){
			return false;
		}
		return true;
	}
	
	/** Agrees with equals: ids by their elements, then title and secondary. */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{Arrays.hashCode(ids), title, secondary});
	}
	
}
