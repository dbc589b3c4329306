/*
 * Reads a networked book aloud. zopen builds a section source over the path and a speech engine
 * over a PCM output. zPlay then starts a background thread that speaks the title taken from the
 * path, then fetches and speaks each section in turn from mCurSection. Jumps requested by
 * zSetSection reach that thread through mWaitSetSection and take effect at the top of its loop.
 * Section starts and the end of the book reach the callback through a Handler, and zclose stops
 * the thread before freeing the reader and the audio output.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;
import com.evsalio.activity.d.R;
import com.caldara.zpackage.book.zBooksGet;

public class zBookPlayer implements zServiceBookReader 
{
	protected String mNetPath = null;
	/**
	 * Next section the reading thread will fetch; set by zopen before the section source is built,
	 * because its constructor reads this as its start position.
	 */
	private int mCurSection = 0;
	
	/**
	 * Minus one means no pending jump; any value of zero or more replaces mCurSection once, on the
	 * reading thread, and is then reset.
	 */
	private volatile int mWaitSetSection = -1;
	private MyBookReader mBookReader = null;
	private zServiceBookReaderCallBack mCallBack = null;
	private zTts mTts = null;
	private zTtsPcmOutHardWare mTtsPcmOutHardWare = null;
	private Context mContext = null;
	/**
	 * Spoken in place of a section when fetching keeps failing past the timeout; null when built
	 * without a Context.
	 */
	private final String mTextWhenNetBad;
	public zBookPlayer(Context context) 
	{
		mContext = context;

		if(context != null) mTextWhenNetBad = mContext.getResources().getText(R.string.zXnet_read_bad).toString();
		else mTextWhenNetBad = null;
	}
	
	@Override
	public int zSections()
	{
		// Returns 0 both when nothing is open and when the section count is not yet known.
		if(mBookReader != null) {
			try {
				return mBookReader.zSections();
			} catch (zBooksGet.SectionNotReadyException e) {
				e.printStackTrace();//err
			}
		}
		return 0;
	}
	public String[] zGetReadySections() {
		return mBookReader != null ? mBookReader.zGetReadySections() : null;
	}
	public int zReadySections() {
		return  mBookReader != null ? mBookReader.zReadySections() : 0;
	}
	public int zCurrentSection() { return mCurSection < 0 ? 0 : mCurSection; }
	@Override
	public boolean zSetSection(int SectionID) {
		if(mBookReader != null){
			int  ready_Section = zReadySections();
			// When the request is at or beyond the ready sections and the book has more sections
			// than are ready, the target is clamped to the last ready one: with 5 of 20 ready, a
			// request for 8 becomes 4. With none ready it becomes -1, which cancels any pending
			// jump.
			mWaitSetSection = SectionID >= ready_Section && ready_Section < zSections() ? ready_Section - 1 : SectionID;
			mTts.zTtsStop();
			return true; 
		}
		
		return false;
	}
	@Override
	public void zclose() {
		mNetPath = null;
		mCurSection = 0;
		mCallBack = null;
		// The reading thread ends in mTts.zClose before the book reader it reads goes.
		if(mTts != null) mTts.zClose();
		mTts = null;
		if(mBookReader != null) mBookReader.zClose();
		
		mBookReader = null;
		if(mTtsPcmOutHardWare != null) mTtsPcmOutHardWare.zRelease();
		
		mTtsPcmOutHardWare = null;
	}
	@Override
	public boolean zopen(String netpath, int startSection, int modeSection, int modeReader, int modeAuthor, int modeTrans,
			zServiceBookReaderCallBack callback) {
		// Opening fails while a reader is still open or with no path; the zclose call resets
		// leftover state before the new fields are set.
		if(mBookReader == null && netpath != null){
			zclose();
			mNetPath = netpath;
			mCurSection = startSection;
			mCallBack = callback;
			mBookReader = new MyBookReader(mContext, mNetPath, modeSection, modeReader, modeAuthor, modeTrans);
			mTtsPcmOutHardWare = new zTtsPcmOutHardWare(mContext);
			mTts = new zTts(mTtsPcmOutHardWare);
			return true;
		}
		
		return false;
	}
	public void zSetCallBack(zServiceBookReaderCallBack callback){
		mCallBack = callback;
	}
	@Override
	public boolean zSetRole(String role) {
		return mTts != null ? mTts.zTtsSetRole(role) : false;
	}
	@Override
	public boolean zSetSpeed(int speed) {
		return mTts != null ? mTts.zTtsSetSpeed(speed) : false;
	}
	@Override
	public void zPause() {
		if(mTts != null) mTts.zPause();
	}
	@Override
	public void zAutoPlay() {
		
	}
	@Override
	public void zPlay() {
		if(mTts != null) {
			// A thread that exists means reading has begun, so a second call resumes it instead of
			// starting another thread.
			if(mTts.zIsRead()) mTts.zResume();
			else mTts.startRead();
		}
	}
	
	/**
	 * Speech engine that owns the reading thread; closing stops speech through the base class and
	 * waits for the thread to finish.
	 */
	class zTts extends zTtsManager
	{
		public zTts(zTtsPcmOutHardWare pcm) {
			super(mContext, pcm, 0);
		}
		@Override
		public void zClose() {
			// Makes the reading loop exit so the join below can return; set first, so that the loop
			// does not go on to the next section once the speech stops.
			mClose = true;
			super.zClose();
			if(mSayThread != null){
				try {
					mSayThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();//err
				}
			}
			// Cleared so a later startRead creates a fresh thread.
			mSayThread = null;
		}
		public void startRead() {
			if(mSayThread == null){
				mSayThread = new SayThread();
				mSayThread.start();
			}
		}
		public boolean zIsRead() {
			return mSayThread != null ? true : false;
		}
		private SayThread mSayThread = null;
		/**
		 * Volatile because it is written by the closing thread and read by the reading thread.
		 */
		private volatile boolean mClose = false;
		
		class SayThread extends Thread {
			private static final long TimeOutMs = 1000 * 10;
			private String mText = null;
			@Override
			public void run() {
				long ttime = System.currentTimeMillis();
				String title = null;
					
				if(mNetPath != null) {
					// The title is the text after the last '/'; a path with no '/' gives no title.
					int pos = mNetPath.lastIndexOf("/");
					if (pos >= 0) title = mNetPath.substring(pos + 1);
				}
					
				// strip a leading numeric prefix such as "12-" from the title
				if(title != null) {
					int pos = title.indexOf('-');
					// A dash at either end is ignored; a prefix that fails to parse leaves the
					// title whole, so "abc-x" stays "abc-x" while "12-x" becomes "x".
					if(pos > 0 && pos < title.length() - 1) {
						String ss = title.substring(0, pos);
						try {
							Integer.parseInt(ss);
							title = title.substring(pos + 1);
						} catch (NumberFormatException e) {
							e.printStackTrace();//err
						}
					}
				}
					
				if(title != null) zTtsSayText(title);
				while (mBookReader != null && !mClose) {
					if(mWaitSetSection >= 0){
						mCurSection = mWaitSetSection;
						mWaitSetSection = -1;
					}
					
					try {
						mText = mBookReader.zSectionContent(mCurSection);
						// Each successful fetch resets the timer, so the timeout measures how long
						// fetching has been failing.
						ttime = System.currentTimeMillis();
					} catch (zBooksGet.SectionNotReadyException e) {
						mText = null;
						e.printStackTrace();
						
						// After 10 s of failures the network message is spoken and the timer
						// restarts, so it repeats about every 10 s; until then the thread retries
						// every 100 ms.
						if((System.currentTimeMillis() - ttime) > TimeOutMs) {
							ttime = System.currentTimeMillis();
							zTtsSayText(mTextWhenNetBad);
							continue;
						} else if(mText == null) {
							try {
								sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();//err
							}
							continue;
						}
					}
			
					// A null section text without an exception is treated as the end of the book:
					// OnEnd is posted with ErrID 0 and the thread returns.
					if(mText != null) {
						OnStartReaderSectionArg arg = new OnStartReaderSectionArg();
						arg.FileName = mNetPath;
						arg.SectionId = mCurSection;
						arg.SayText = mText;
						Message msg = new Message();
						msg.obj = arg;
						if(mBookReader != null) mBookReader.zSetReader(mCurSection);
						MyHandler.sendMessage(msg);
						
						zTtsSayText(mText);
						mCurSection++;
					} else {
						OnEndArg arg = new OnEndArg();
						arg.FileName = mNetPath;
						arg.ErrID = 0;
						Message msg = new Message();
						msg.obj = arg;
						MyHandler.sendMessage(msg);
						return;
					}
				}
				mText = null;
			}
		}
			
		/**
		 * Built with the looper of the thread that creates zTts, so callbacks run there and not on
		 * the reading thread; messages that arrive after zclose clears mCallBack are dropped.
		 */
		private Handler MyHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				Object argobj = msg.obj;
				if(argobj == null || mCallBack==null) return ;
	
				if(argobj instanceof OnStartReaderSectionArg){
					OnStartReaderSectionArg arg = (OnStartReaderSectionArg)argobj;
					mCallBack.OnStartReaderSection(arg.FileName, arg.SectionId, arg.SayText);
				} else if(argobj instanceof OnEndArg){
					OnEndArg arg = (OnEndArg)argobj;
					mCallBack.OnEnd(arg.FileName, arg.ErrID);
				}
	    	}  
		};
	}

	class MyBookReader extends zBooksGet
	{
		public MyBookReader(Context context, String path, int modeSection, int modeReader, int modeAuthor, int modeTrans) {
			super(context, path, mCurSection, modeSection, modeReader, modeAuthor, modeTrans);
		}
	}
}
