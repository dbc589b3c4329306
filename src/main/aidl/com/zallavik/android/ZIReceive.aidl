package com.zallavik.android;

import com.zallavik.android.ZIComeFrom;

// activity -> service
interface ZIReceive
{
	byte[] zReceive(String sAddr, in byte[] data);

	boolean zRegister(String sName, ZIComeFrom wr);

	void zUnRegister(String sName);

	void zOnStartConnect();
}
