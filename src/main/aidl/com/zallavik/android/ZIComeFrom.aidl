package com.zallavik.android;

// service -> activity: a call or reply written to the activity's side
interface ZIComeFrom
{
	byte[] zWrite(String sAddr, in byte[] data);
}
