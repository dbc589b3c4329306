/*
 * Keeps a book's section texts in memory, filled from a server in batches. zCheckCache checks
 * about once a second. When a section near the current position is missing, it sends one request
 * and waits for OnCallBack, which stores the returned sections and posts the next check. mSections
 * stays null until the first answer sizes it to the book's total; a null slot is a section not yet
 * received. zClose only sets a flag, and the next check then sends nothing and releases the
 * connection.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;
import com.caldara.zpackage.book.zBooksRead_V1;

public class zBookReader 
{
	private zCommStation mCommStation = null;
	private String[] mSections = null;
	/**
	 * Section ids are 1-based; slot id-1 holds section id.
	 */
	private int mSectionCurrId = 1;
	private zCheckCache mzCheckCache = null;
	private boolean IsFirstCallGetNextSection = true;
	private boolean IsClose = false;
	private int mModeSection = 0;
	private int mModeReader = 0;
	private int mModeAuthor = 0;
	private int mModeTrans = 0;
	/**
	 * While set, handleMessage does nothing, so checking pauses until OnCallBack clears it and
	 * posts a new check.
	 */
	private boolean zIsWaitServerBack = false;
	private final String mPath;
	private static final int default_request_sections = 10;
		
	public zBookReader(Context context, String path, int sectionid, int modeSection, int modeReader, int modeAuthor, int modeTrans) {
		mModeSection = modeSection;
		mModeReader = modeReader;
		mModeAuthor = modeAuthor;
		mModeTrans = modeTrans;
		mPath = path;
		mSectionCurrId = sectionid;
		mCommStation = new MyCommStation(context);
		if(mCommStation != null){
			// The zCheckCache constructor runs the first check at once, so the first request is
			// sent while this object is being built.
			mzCheckCache = new zCheckCache();
		}
	}
	public void zClose() {
		IsClose = true;
	}
	public int zReadySections()
	{
		int r = 0;
		// Counts only the leading run of received sections: for slots [a, b, null, d] it returns
		// 2.
		for(int i=0;mSections != null && i<mSections.length && mSections[i] != null;i++) r++;
		return r;
	}
	public int zCurSection() {
		return mSectionCurrId;
	}
	public int zSetSection(int section_id) throws SectionNotReadyException
	{
		if(mSections == null) throw new SectionNotReadyException();
		int id = section_id;
		// Clamps into 1..length, so 0 becomes 1 and 25 of 20 becomes 20; the position moves even
		// when the exception follows.
		if(id <= 0) id = 1; else if(id > mSections.length) id = mSections.length;
		mSectionCurrId = id;
		if(mSections[id-1] == null) throw new SectionNotReadyException();
		return id;
	}
	public int zSections() throws SectionNotReadyException{
		if(mSections == null) throw new SectionNotReadyException();
		return mSections.length;
	}
	public String zGetNextSection() throws SectionNotReadyException
	{
		if(mSections == null) throw new SectionNotReadyException();
		if(mSectionCurrId > mSections.length) return null;
		if(mSectionCurrId <= 0) mSectionCurrId = 1;
		// The first call returns the current section without advancing, and later calls return the
		// following section and advance: from position 3 the calls give sections 3, 4, 5.
		if(IsFirstCallGetNextSection){
			if(mSections[mSectionCurrId-1] == null) throw new SectionNotReadyException();
			if(mSectionCurrId <= 0) mSectionCurrId = 1;
			IsFirstCallGetNextSection = false;
			return mSections[mSectionCurrId-1];
		}
		else if(mSectionCurrId >= mSections.length) return null;
		else if(mSections[mSectionCurrId] == null) throw new SectionNotReadyException();
		return mSections[mSectionCurrId++];
	}

	public void OnMessageRev(int ErrId) { }

	private class MyCommStation extends zCommStation	{
		public MyCommStation(Context context) {
			super(context, new zBooksRead_V1());
			zBooksRead_V1.sRequest sreq = (zBooksRead_V1.sRequest)zGetPackage().zGetRequestPackage();
			// The mode fields are set before the constructor builds this object, so their values
			// reach the request here; path, start and length are set per request by zCheckCache.
			sreq.mvtm_mode_section = mModeSection;
			sreq.mvtm_mode_reader = mModeReader;
			sreq.mvtm_mode_author = mModeAuthor;
			sreq.mvtm_mode_trans = mModeTrans;
		}
		
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zIsWaitServerBack = false;
			zBooksRead_V1.sResponse ss = (zBooksRead_V1.sResponse)mCommStation.zGetPackage().zGetResponsePackage();
			if(ErrId != zPackageDef.zOK){
				// Error codes 4 and 2 keep the stored sections and only post a new check; any
				// other error is handled as an empty response.
				if(4 == ErrId || 2 == ErrId){
					if(mzCheckCache != null) mzCheckCache.sendEmptyMessage(0);
					OnMessageRev(ErrId);
					return ;
				}
				ss.mSections = null;
				ss.mfile_sections = 0;
				ss.msection_start = 0;
			}
			if(ss.mfile_sections > 0 && ss.msection_start > 0 && ss.mSections != null && ss.mSections.size() > 0){
				// A new array is made only when none exists or the total changed, so sections
				// already received survive later batches.
				if(mSections == null || mSections.length != ss.mfile_sections){
					mSections = new String[ss.mfile_sections];
					for (int i = 0; i < mSections.length; i++) {
						mSections[i] = null;
					}
				}
				final int slen = ss.mSections.size();
				for (int i = 0; i < slen; i++) {
					// msection_start is 1-based: a batch starting at 11 fills slots 10, 11 and on,
					// and items past the end are dropped.
					final int idx = ss.msection_start + i - 1;
					if(idx < 0 || idx >= mSections.length) break;
					mSections[idx] = ss.mSections.get(i);
				}
				if(mzCheckCache != null) mzCheckCache.sendEmptyMessage(0);
		
				if(mzCheckCache != null) mzCheckCache.sendEmptyMessage(0);
				OnMessageRev(ErrId);
				
				return ;
			}
			// An empty response leaves a zero-length array, so zSections returns 0 instead of
			// throwing. The check goes on, to release the connection after zClose.
			mSections = new String[0];
			if(mzCheckCache != null) mzCheckCache.sendEmptyMessage(0);
			OnMessageRev(ErrId);
			
		}
	}

	public static class SectionNotReadyException extends Exception{
		private static final long serialVersionUID = -4742463800723134701L;
	
	}

	private class zCheckCache extends android.os.Handler
	{
		public zCheckCache() 	{
			handleMessage(null);
		}
		@Override
	    public void handleMessage(Message msg)
		{
			if(!zIsWaitServerBack){
				boolean IsConectServer = false;
				int i = 0;
				int avi = 0;
				int start = 1;
				if(mSections == null){
					IsConectServer = true;
				} else {
					// Scans forward from the current section until the first missing one, or until
					// 10 sections longer than 10 characters are found; the first gap becomes the
					// request start.
					while(avi < default_request_sections && !IsConectServer) {
						int ss = mSectionCurrId +  i;
						if(ss > mSections.length) break;
						if(ss <= 0) ss = 1;
						if(mSections[ss-1] == null) {
							IsConectServer = true;
							start = ss;
							break;
						}
						if(mSections[ss-1].length() > 10) avi++;
						i++;
					}
				}
			
				if(IsConectServer && !IsClose) {
					zBooksRead_V1.sRequest sreq = (zBooksRead_V1.sRequest)mCommStation.zGetPackage().zGetRequestPackage();
					sreq.mPath = mPath;
					sreq.msection_start = start;
					// The length runs up to the next received section, capped at 10: from start 5,
					// with sections 5 and 6 missing and 7 present, it is 2.
					int length = default_request_sections;
					if(mSections != null){
						length = 1;
						for(;length <= default_request_sections;length++){
							int sss = start+length-1;
							if(sss >= mSections.length) break;
							if(mSections[sss] == null) continue;
							break;
						}
						if(length > default_request_sections) length = default_request_sections;
					}
					sreq.msection_length = length;
					mCommStation.zSendPackage();
					// Set after sending, which pauses checking until the answer arrives.
					zIsWaitServerBack = true;
					return ;
				}
				
				// Polling continues until zClose; the following check then sends no more
				// requests and releases the connection.
				if(IsClose == false) {
					sendEmptyMessageDelayed(0, 1000);
					return ;
				}
				if(mCommStation != null) mCommStation.zRelease();
				mCommStation = null;
			}
		}
	}
}
