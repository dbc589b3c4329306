/*
 * Recommended channel listing with the fixed ids {0, 1}, an empty title and no end-channel flag,
 * carrying only a version and its items.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZChannelRecommend extends ZAbsChannel {
	public static final int[] IDS = {0 , 1};
	private static final long serialVersionUID = -6046747799861980310L;

	public ZChannelRecommend(long version, ArrayList<ZChannelItem> items) {
		super(IDS, version, "" , false, items);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
