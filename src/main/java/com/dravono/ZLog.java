/*
 * Logs under one fixed tag, prefixing each message with the caller's file name, line number and
 * method name.
 */
package com.dravono;

import android.util.Log;

public class ZLog {
	private static final String tag = "zlog";

	private static String zGetTag()
	{
	  	String ret = "unkown";
	  	StackTraceElement[] stacks = (new Throwable()).getStackTrace();

	  	// Frame 0 is zGetTag, frame 1 the public logging method, so frame 2 is their caller.
	  	if (stacks!=null && stacks.length > 2 && stacks[2]!=null) {
	  		ret = stacks[2].getFileName() + ":"
	  			+ stacks[2].getLineNumber() + " " + stacks[2].getMethodName() + ":";
	  	}
	  	
	  	return ret;
	}
	
	public static void info(String str) 
	{  
	  Log.i(tag, zGetTag() + str);
	}
	
	public static void error(String str) 
	{  
	  Log.e(tag, zGetTag() + str);
	}		
	public static void warn(String str) 
	{  
	  Log.w(tag, zGetTag() + str);
	}
}
