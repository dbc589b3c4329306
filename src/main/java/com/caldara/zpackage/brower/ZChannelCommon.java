/*
 * Concrete channel type that adds only a public constructor and its own serialVersionUID to
 * ZAbsChannel.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZChannelCommon extends ZAbsChannel{

	private static final long serialVersionUID = -523862218661256302L;
	
	public ZChannelCommon(final int[] ids, long version,final String title,
			boolean isEnd,final ArrayList<ZChannelItem> items) {
		super(ids,version, title, isEnd, items);
	}

}
