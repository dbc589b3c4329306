/*
 * Opens a book with the four VTM modes read from the stored settings rather than passed by the
 * caller, and exposes the opened path.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;

import com.caldara.terminal.settings.data.zSettings;

public class zBookPlayer2 extends  zBookPlayer
{
	/**
	 * Kept here because the parent's Context field is private.
	 */
	private final Context mContext;
	
	public zBookPlayer2(Context context) {
		super(context);
		mContext = context;
	}
	public String zGetPath() { return mNetPath; }
	public boolean zopen(String netpath, int startId, zServiceBookReaderCallBack callback) {
		// Without a Context the settings cannot be read, so opening fails.
		if(mContext == null) return false;
		zSettings set = new zSettings(mContext);
		final int modeSection = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION);
		final int modeReader = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER);
		final int modeAuthor = set.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR);
		final int modeTrans =  set.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS);
		return zopen(netpath, startId, modeSection, modeReader, modeAuthor, modeTrans, callback);
	}
}
