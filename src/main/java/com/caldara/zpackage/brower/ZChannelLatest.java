/*
 * Channel built with the shared static IDS array, an empty title and the end flag set to false, so
 * every instance holds the same ids array object.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZChannelLatest extends ZAbsChannel{

	private static final long serialVersionUID = -3162045379347035341L;
	public final static int[] IDS = new int[2];
	
	public ZChannelLatest(long version,final ArrayList<ZChannelItem> items) {
		super(IDS,version, "", false, items);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
