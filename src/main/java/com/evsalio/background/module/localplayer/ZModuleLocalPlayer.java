/*
 * Reads local .txt books aloud through text-to-speech and offers playback control to remote
 * callers. A play list from a caller reaches MyService, which posts NEWFILE to zHandlerEvent. The
 * handler closes any running zReader, takes the next file from the list and starts a new zReader
 * thread, which decodes pages and speaks them one sentence at a time. The reader posts its
 * position back as TEXT messages and posts NEXT when the book ends, so the handler moves on to the
 * next file. Pause, seek, fast-forward and rewind work through the shared mPause flag and the
 * reader's request fields, and phone calls and advertisement audio pause and resume through the
 * same path.
 */
package com.evsalio.background.module.localplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.melritix.zTtsManager;
import com.melritix.zTtsPcmOutHardWare;
import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.state.localplayer.ZStateLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.localbook.ZLocalBookAction;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZModuleLocalPlayer extends ZModule
{
	/**
	 * Position within a decoded book as a page number and a sentence index on that page; a
	 * sentence of -1 stands for the spoken title that comes before sentence 0.
	 */
	static class PageSentence
	{
		int page=0;
		int sentence=0;
	}
	/**
	 * Messages are handled on the looper this handler was bound to when the module was built; the
	 * reader thread and MyService only post here, and mzReader is created and dropped only in
	 * handleMessage or zClose.
	 */
	class zHandlerEvent extends Handler
	{
		static final int TEXT=1;
		static final int TITLE=2;
		static final int NEXT=3;
		static final int NEWFILE=4;
		/**
		 * Set by zClose so that messages still queued, or posted later by a reader thread, are
		 * ignored after shutdown.
		 */
		private volatile boolean mIsExit=false;
		/**
		 * Last position reported by the reader; each TEXT message replaces the object, and
		 * MyService reads it from other threads.
		 */
		private PageSentence mPage=new PageSentence();
		private zReader mzReader=null;
		public int zGetPagesHasDecoded()
		{
			return (null!=mzReader)?mzReader.zGetPagesHasDecoded():0;
		}
		public String[] zGetText(int page)
		{
			// The field is copied to a local so that a concurrent close setting it to null cannot
			// strike between the check and the call.
			zReader reader=mzReader;
			if( null==reader )
				return null;
			return reader.zGetTexts(page);
		}
		public void zPlay()
		{
			if( null!=mzReader )
				mzReader.zPlay();
		}
		public void zPause()
		{
			if( null!=mzReader )
				mzReader.zPause();
		}
		public void zFF()
		{
			if( null!=mzReader )
				mzReader.zFF();
		}
		public void zFB()
		{
			if( null!=mzReader )
				mzReader.zFB();
		}
		public void zSeek(int page, int index)
		{
			if( null!=mzReader )
				mzReader.zSeek(page, index);
		}
		
		public File zGetPlayFile()
		{
			return (null==mzReader)?null:mzReader.mFile;
		}
		
		void zClose()
		{
			// The handler is marked closed before pending messages are dropped; zReader.zClose
			// joins the reader thread, so this call blocks until run returns.
			mIsExit=true;
			removeMessages(zHandlerEvent.TEXT);
			removeMessages(zHandlerEvent.TITLE);
			removeMessages(zHandlerEvent.NEXT);
			removeMessages(zHandlerEvent.NEWFILE);
			if( null!=mzReader )
			{
				mzReader.zClose();
				mzReader=null;
			}
		}
		
		private void zSetNewFile()
		{
			Message msg=new Message();
			msg.what=zHandlerEvent.NEWFILE;
			sendMessage(msg);
		}


		private void zSetTextIndex(int page, int index)
		{
			// Each message gets a fresh PageSentence because the handler stores the object itself
			// as mPage rather than copying its fields.
			Message msg=new Message();
			msg.what=zHandlerEvent.TEXT;
			PageSentence ps=new PageSentence();
			ps.page=page;
			ps.sentence=index;
			msg.obj=ps;
			sendMessage(msg);
		}
		
		private void zSetTitle(String title)
		{
			Message msg=new Message();
			msg.what=zHandlerEvent.TITLE;
			msg.obj=title;
			sendMessage(msg);				
		}
		
		private void zSetNext()
		{
			sendEmptyMessage(zHandlerEvent.NEXT);	
		}
		
		public void handleMessage(Message msg)
		{
			if( mIsExit )
				return;

			switch(msg.what)
			{
			case TEXT:
				mPage=(PageSentence)msg.obj;
		        zUpdateUI();
				break;
			case TITLE:
				break;
			case NEXT:
			// A finished book and a new play list both arrive here; other pending NEXT or NEWFILE
			// messages are removed so one request opens one file.
			case NEWFILE:
				{
					removeMessages(zHandlerEvent.NEXT);
					removeMessages(zHandlerEvent.NEWFILE);
					
					// The old reader is closed first, which waits for its thread to end, so the
					// old and new readers do not speak at once.
					if( null!=mzReader )
					{
						mzReader.zClose();
						mzReader=null;
					}
					File fileCurrent=null;
					if( null!=mZPlayerList )
						fileCurrent=mZPlayerList.zNext();
					if( null!=fileCurrent )
					{
						// Strips the SD card root from the path before recording the book; for
						// example, a root of /sdcard and a file /sdcard/books/a.txt give
						// /books/a.txt.
						File sd=zIO.zGetSDFile();
						String path=fileCurrent.getPath();
						String sdpath=null;
						if( null!=sd )
							sdpath=sd.getPath();
						if( null!=sdpath && null!=path )
						{
							if( path.startsWith(sdpath) )
								path=path.substring(sdpath.length());
						}
						if( null!=path )
						{
							if( null!=mZLocalBookAction )
								mZLocalBookAction.zAddBook(path);
						}
						try {
							// The shown position is reset to page 0, sentence -1 (the title) until
							// the new reader posts its own.
							if( null!=mPage )
							{
								mPage.page=mPage.sentence=0;
								mPage.sentence=-1;
							}
							mzReader=new zReader(fileCurrent);
							// A new book starts paused until zOnTitlesEnd has set
							// mIsTitlesComplete; after that, new books start playing at once.
							mMyService.zSetPause(!mIsTitlesComplete);
						} catch (zDecoderTxt.DecoderTxtException e) {
							e.printStackTrace();
							zSetNewFile();
						}
					}
				}
				break;
			}
		}
	}
	
	// inner class MyService
	//--------------------------------------------------
	private final MyService mMyService=new MyService();
	/**
	 * Module-wide pause flag, written by MyService, zReader.zPlay and zPause and zOnTitlesEnd, and
	 * polled by the reader loop; it starts paused.
	 */
	private volatile boolean mPause=true;
	/**
	 * Cleared on each new play list, so the next reader created by the handler starts paused until
	 * zOnTitlesEnd sets it again.
	 */
	private volatile boolean mIsTitlesComplete=false;
	private final zHandlerEvent mHandlerEvent=new zHandlerEvent();
	private ZRemoteLocalPlayer.ZPlayerList mZPlayerList=null;
	private BroadcastReceiverMgr mBroadcastReceiverMgr=null;
	private ZAdvMgr mZAdvMgr=null;
	private ZLocalBookAction mZLocalBookAction=null;

	/**
	 * Remote service returned by zGetProxyService; each call passes through to the handler or the
	 * current reader and reads the shared position without locking.
	 */
	class MyService extends ZUnicastRemoteObject implements ZRemoteLocalPlayer
	{
		/**
		 * Value stored for callers and returned unchanged by zGetCache.
		 */
		private volatile Serializable mCache=null;
		/**
		 * Advertisement that is playing now; ZAdvMgr sets it while the audio plays and clears it
		 * on completion.
		 */
		private volatile ZAdvT mzAdvT=null;
		
		@Override
		public Serializable zGetCache()
		{
			return mCache;
		}

		@Override
		public void zSetCache(Serializable cache)
		{
			mCache=cache;
		}

		@Override
		public void zSetPlayList(ZPlayerList list)
		{
			// A null list is ignored and the current book keeps playing.
			if( null==list )
				return;
			
			ZState state=zGetState();
			
			mIsTitlesComplete=false;
			if( null!=state && state instanceof ZStateLocalPlayer )
				((ZStateLocalPlayer)state).zReStart();
			
			mZPlayerList=list;
			// NEWFILE is posted rather than the file being opened here, so the reader is replaced
			// only on the handler's thread.
			mHandlerEvent.zSetNewFile();
		}

		@Override
		public int zGetIndexPlaying()
		{
			PageSentence ps=mHandlerEvent.mPage;
			if( null!=ps )
				return ps.sentence;
			return 0;
		}

		@Override
		public int zGetPagePlaying()
		{
			PageSentence ps=mHandlerEvent.mPage;
			if( null!=ps )
				return ps.page;
			return 0;
		}

		@Override
		public String[] zGetSentences(int page)
		{
			return mHandlerEvent.zGetText(page);
		}

		@Override
		public int zGetPagesHasDecoded()
		{
			return mHandlerEvent.zGetPagesHasDecoded();
		}
		
		@Override
		public boolean zIsPause()
		{
			return mPause;
		}
		
		@Override
		public void zSetIndex(int page, int index)
		{
			mHandlerEvent.zSeek(page, index);
		}
		
		@Override
		public void zSetPause(boolean pause)
		{
			// The flag is set before the engine is paused or resumed, so the reader loop sees the
			// new state; the reader is read once into a local because the handler may replace it.
			mPause=pause;
	        zUpdateUI();

			zReader reader=mHandlerEvent.mzReader;
			zTtsManager tts=null;
			if( null!=reader )
				tts=reader.mTtsManager;
			if( null!=tts )
			{
				if( pause )
					tts.zPause();
				else
					tts.zResume();
			}
		}

		@Override
		public void zOnFB()
		{
			mHandlerEvent.zFB();
		}

		@Override
		public void zOnFF()
		{
			mHandlerEvent.zFF();
		}

		@Override
		public File zGetCurrentPlay()
		{
			return mHandlerEvent.zGetPlayFile();
		}

		@Override
		public ZAdvT zGetAdvT()
		{
			return mzAdvT;
		}

	}
	//--------------------------------------------------
	// end inner class MyService
	
	// inner class BroadcastReceiverMgr
	//--------------------------------------------------
	class BroadcastReceiverMgr extends BroadcastReceiver
	{
		/**
		 * Records whether speech was running when the call began, so that speech is resumed after
		 * the call only if it was running then.
		 */
		boolean mIsPalyingWhenCallCome=false;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			ZLog.info("[Broadcast]"+action);
			doReceivePhone(context, intent);		
		}
		
		/**
		 * handle phone state changed
		 * 
		 * @param context
		 * @param intent
		 */
		public void doReceivePhone(Context context, Intent intent)
		{
			String phoneNumber=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);	
			TelephonyManager telephony=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The decision uses the telephony manager's current call state; the intent's number is
			// used only for logging.
			int state=telephony.getCallState();
			switch( state )
			{
			case TelephonyManager.CALL_STATE_RINGING:
				//prevent read at the same time
				ZLog.info("[Broadcast]\ufffd\u0234\ufffd\u04f5\u7ef0="+phoneNumber);
				
				mIsPalyingWhenCallCome=!mMyService.zIsPause();
				if( mIsPalyingWhenCallCome )
				{
					mMyService.zSetPause(true);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				ZLog.info("[Broadcast]\ufffd\u7ef0\ufffd\u04b6\ufffd="+phoneNumber);
				// Resumes only if playback was running when the call arrived; if it was already
				// paused then, it stays paused.
				if( mIsPalyingWhenCallCome )
				{
					mIsPalyingWhenCallCome=false;
					mMyService.zSetPause(false);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				ZLog.info("[Broadcast]\u0368\ufffd\ufffd\ufffd\ufffd="+phoneNumber);
				// An off-hook state with no ring before it, as with an outgoing call, pauses
				// running speech and sets the flag so that the idle state resumes it.
				if( !mIsPalyingWhenCallCome && !mMyService.zIsPause() )
				{
					mIsPalyingWhenCallCome=true;
					if( mIsPalyingWhenCallCome )
					{
						mMyService.zSetPause(true);
					}
				}
				break;
			}
		}
	}
	//--------------------------------------------------
	// end inner class BroadcastReceiverMgr

	// inner class ZAdvMgr
	//--------------------------------------------------
	class ZAdvMgr implements ZAdv.ZAdvEvent,MediaPlayer.OnCompletionListener
	{
		/**
		 * Player for the advertisement audio; a new one is made for each advertisement and
		 * released on completion, on failure or on close.
		 */
		private MediaPlayer mMediaPlayer=null;
		/**
		 * Whether the book was speaking when the advertisement arrived, so completion resumes the
		 * book only in that case.
		 */
		private boolean mIsPalyingWhenCome=false;

		public ZAdvMgr(Context context)
		{
			// Registration with ZAdv is posted to a handler, so it runs on a later pass of this
			// thread's looper after the constructor has returned, not inside it.
			Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					ZModuleInit mi=zGetState().zGetModule(ZModuleInit.class);
					if( null!=mi )
					{
						ZAdv adv=mi.zGetAdv();
						if( null!=adv )
							adv.zRegister(ZAdvMgr.this);
					}
				}
			};
			
			handler.sendEmptyMessage(0);
		}
		
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Clears the advertisement, then either resumes the book, which also refreshes the UI,
			// or only refreshes the UI.
			mMyService.mzAdvT=null;
			if( mIsPalyingWhenCome )
				mMyService.zSetPause(false);
			else
				zUpdateUI();
			if( null!=mMediaPlayer )
			{
				mMediaPlayer.release();
				mMediaPlayer=null;
			}
		}
		
		public void zClose()
		{
			ZModuleInit mi=zGetState().zGetModule(ZModuleInit.class);
			if( null!=mi )
			{
				ZAdv adv=mi.zGetAdv();
				if( null!=adv )
					adv.zUnRegister(this);
			}
			
			if( null!=mMediaPlayer )
			{
				mMediaPlayer.release();
				mMediaPlayer=null;
			}
		}

		@Override
		public String zGetRemark()
		{
			return "";
		}

		@Override
		public boolean zOnAdvPlay(ZAdvT advt)
		{
			// Returns true when the advertisement carried an audio file and playback was
			// attempted, even if starting it failed; otherwise false.
			boolean ret=false;
			
			ZLog.info("");
			// Recorded before the pause below, which would make zIsPause report true.
			mIsPalyingWhenCome=!mMyService.zIsPause();
			if( null!=advt )
			{
				File audio=advt.zGetAudio();
				if( null!=audio )
				{
					mMediaPlayer=new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(this);
					mMyService.mzAdvT=advt;
					// The book is paused before the audio starts so the two do not overlap.
					mMyService.zSetPause(true);
					try
					{
						mMediaPlayer.setDataSource(audio.getPath());
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						mMediaPlayer.release();
						mMediaPlayer=null;
						onCompletion(null);
					}
					ret=true;
				}
			}

			return ret;
		}
	}
	// --------------------------------------------------
	// end inner class ZAdvMgr
	
	// inner class ZPlayerListSub
	//--------------------------------------------------
	public static class DirComparator implements Comparator<File>
    {
		@Override
		public int compare(File o1, File o2)
		{
			// Orders files by File.compareTo, that is, by abstract pathname; as all the files come
			// from one directory, this amounts to ordering by file name.
			return o1.compareTo(o2);
		}
    }		
	
	/**
	 * Play list over the .txt files of one directory; it starts at a chosen file and wraps to the
	 * first file after the last.
	 */
	public static class ZPlayerListSub implements ZRemoteLocalPlayer.ZPlayerList
	{
		private static final long serialVersionUID=2000989799774392090L;
		private int mIndex=-1;
		private final File[] mFiles;
		private ZPlayerListSub(File[] fs, File fstart)
		{
			mFiles=fs;
			if( null!=fstart && null!=mFiles )
			{
				int i=0;
				for(; i<mFiles.length; i++)
				{
					if( fstart.equals(mFiles[i]) )
					{
						// Stored one below the match so that the first zNext returns fstart
						// itself; if fstart is absent the index stays -1 and the first file comes
						// first. For example, files a, b, c with start b give mIndex 0, and zNext
						// then yields b, c, a, b.
						mIndex=i-1;
						break;
					}
				}
			}
		}
		@Override
		public File zNext()
		{
			File f=null;
			// A null or empty array gives null; otherwise the index wraps to 0 once it passes the
			// end.
			if( null!=mFiles && mFiles.length>0 )
			{
				mIndex++;
				if( mIndex<=0 )
					mIndex=0;
				else if( mIndex>=mFiles.length )
					mIndex=0;
				f=mFiles[mIndex];
			}
			return f;
		}
		
		//创建此对象，path是文件全路经名
		public static ZPlayerListSub zCreate(String path)
		{
			ZPlayerListSub ret=null;
			File f=new File(path);
			
			// Single-pass loop, so that each failed check can break out and return null: the path
			// is not a regular file, it has no parent, the directory is empty, or it holds no .txt
			// files.
			for(;;)
			{
				if( !f.isFile() )
					break;
				
				File pdir=f.getParentFile();
				if( null==pdir )
					break;
				
				File[] sfs=pdir.listFiles();
				if( null==sfs || 0>=sfs.length )
					break;
				
				ArrayList<File> afile=new ArrayList<File>();
				for(File fc:sfs)
				{
					if( !fc.isFile() )
						continue;
					String fpath=fc.getName();
					if( null==fpath )
						continue;
					// Only these two exact-case suffixes are accepted, so a name ending in .Txt is
					// left out.
					if( fpath.endsWith(".txt") || fpath.endsWith(".TXT") )
						afile.add(fc);
				}
				Collections.sort(afile, new DirComparator());	
				
				if( 0<afile.size() )
					ret=new ZPlayerListSub(afile.toArray(new File[afile.size()]), f);
				
				break;
			}
			
			return ret;
		}
	}
	//--------------------------------------------------
	// end inner class ZPlayerListSub
	
	// inner class zReaderCmd
	//--------------------------------------------------
	enum zReaderCmd
	{
		zRCMD_PLAY, zRCMD_FF, zRCMD_FB
	}
	// --------------------------------------------------
	// end inner class zReaderCmd

	// inner class zReader
	//--------------------------------------------------
	class zReader extends Thread
	{
		/**
		 * Least number of characters skipped by one fast-forward or rewind step; it is counted
		 * with String.length, so in characters rather than bytes.
		 */
		private static final int DFF_BYTES=100;
		/**
		 * The run loop's condition tests this field and mTtsManager; zClose sets mTtsManager to
		 * null so the loop ends, and sets this field to null only after join.
		 */
		private volatile zDecoderTxt mDecoderTxt=null;
		private volatile zTtsManager mTtsManager=null;
		private zTtsPcmOutHardWare mTtsPcmOutHardWare=null;
		public final File mFile;
		private final ZTxtHistory.ZItem mTxtBreak;
		/**
		 * Pending jump set from another thread; the run loop acts on it and resets it to PLAY.
		 */
		private volatile zReaderCmd mCmd=zReaderCmd.zRCMD_PLAY;
		/**
		 * Pending seek target; the run loop handles it before mCmd.
		 */
		private volatile PageSentence mSeek=null;

		/**
		 * Set by zClose; run tests it after each spoken sentence and leaves the loop.
		 */
		volatile boolean zIsClose = false;
		
		/**
		 * Loads the saved position, opens the decoder and speech engine, then starts the thread; a
		 * decoder error is thrown before start, so no thread runs for a failed file.
		 */
		public zReader(File txt) throws zDecoderTxt.DecoderTxtException
		{
			mFile=txt;
			if( null!=txt )
				mTxtBreak=ZTxtHistory.zGetHistory(txt);
			else
				mTxtBreak=null;
			mDecoderTxt=new zDecoderTxt(txt.getPath(), ZTxtHistory.zGetCacheDirFile());
			mTtsPcmOutHardWare=new zTtsPcmOutHardWare(zGetContext());
			mTtsManager=new zTtsManager(zGetContext(),
					mTtsPcmOutHardWare, 0);
			start();
		}
		
		public int zGetPagesHasDecoded()
		{
			return (null!=mDecoderTxt)?mDecoderTxt.zGetPagesHasDecoded():0;
		}
		
		public void zSeek(int page, int index)
		{
			PageSentence ps=new PageSentence();
			ps.page=page;
			ps.sentence=index;
			mSeek=ps;

			if( null!=mTtsManager )
				mTtsManager.zTtsStop();
		}
		
		public void zPlay()
		{
			// Acts only when paused, so repeated play calls do not reset a pending FF or FB
			// request to PLAY.
			if( mPause )
			{
				mPause=false;
				mCmd=zReaderCmd.zRCMD_PLAY;

				if( null!=mTtsManager )
					mTtsManager.zResume();
			}
		}
		
		public void zPause()
		{
			mPause=true;

			if( null!=mTtsManager )
				mTtsManager.zPause();
		}
		
		public void zFF()
		{
			// zFF, zFB and zSeek only record the request and stop the engine; the run loop
			// performs the jump on its next pass.
			mCmd=zReaderCmd.zRCMD_FF;

			if( null!=mTtsManager )
				mTtsManager.zTtsStop();
		}
		
		public void zFB()
		{
			mCmd=zReaderCmd.zRCMD_FB;

			if( null!=mTtsManager )
				mTtsManager.zTtsStop();
		}
		
		/**
		 * Moves forward by more than DFF_BYTES characters: it sums the lengths of the sentences
		 * after index and stops at the first one that passes the limit. For example, from index 2
		 * with next lengths 40, 50 and 30, the sums are 40, 90 and 120, landing on sentence 5. If
		 * the page ends first, the result is sentence 0 of the next page; an undecoded page or an
		 * out-of-range index leaves the position unchanged.
		 */
		private PageSentence zFf(int page, int index)
		{
			PageSentence ps=new PageSentence();
			ps.page=page;
			ps.sentence=index;
			
			zDecoderTxt decoder=mDecoderTxt;
			if( null==decoder )
				return ps;
			String[] texts=decoder.zGetSentances(page);
			if( null==texts || texts.length<=index )
				return ps;
			
			int bytesds=0;
			int i=index+1;
			for(; i<texts.length; i++)
			{
				if( null==texts[i] )
					break;
				bytesds+=texts[i].length();
				if( bytesds>DFF_BYTES )
					break;
			}
			if( bytesds>DFF_BYTES && i<texts.length )
				ps.sentence=i;
			else
			{
				ps.page++;
				ps.sentence=0;
			}
			
			return ps;
		}
		
		/**
		 * Walks back, summing sentence lengths, until they pass DFF_BYTES, and moves to earlier
		 * pages at the start of a page. For example, on page 1 from index 2, with sentences 0 and
		 * 1 of 50 and 60 characters, the sum reaches 110 at sentence 0, giving page 1, sentence 0.
		 * Running out of text on page 0 gives page 0, sentence 0, and an undecoded earlier page
		 * gives its sentence 0.
		 */
		private PageSentence zFb(int page, int index)
		{
			PageSentence ps=new PageSentence();
			ps.page=page;
			ps.sentence=index;
			
			zDecoderTxt decoder=mDecoderTxt;
			if( null==decoder )
				return ps;
			String[] texts=decoder.zGetSentances(page);
			
			int bytesds=0;
			int i=index-1;
			for(;;)
			{
				if( i<0 )
				{
					if( ps.page<=0 )
					{
						ps.page=0;
						ps.sentence=0;
						break;
					}
					else
					{
						ps.page--;
						texts=decoder.zGetSentances(ps.page);
						i=(null!=texts)?texts.length-1:-1;
					}
				}
				
				if( i<0 || null==texts || i>=texts.length )
				{
					ps.sentence=0;
					break;
				}
				else
				{
					if( null==texts[i] )
						break;
					
					bytesds+=texts[i].length();
					if( bytesds>DFF_BYTES )
					{
						if( i<0 )
							i=0;
						ps.sentence=i;
						break;
					}

					i--;
				}
			}
	
			return ps;
		}

		public void zClose()
		{
			// Order matters: the flag is set and the engine closed so the thread leaves its loop,
			// join waits for run to return, and only then is the decoder closed, because run reads
			// it to the end.
			zIsClose = true;
			if (mTtsManager != null)
			{
				mTtsManager.zTtsStop();
				mTtsManager.zClose();
				mTtsManager = null;
			}
			if (mTtsPcmOutHardWare != null)
			{
				mTtsPcmOutHardWare.zRelease();
				mTtsPcmOutHardWare = null;
			}
			
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (mDecoderTxt != null)
			{
				mDecoderTxt.zClose();
				mDecoderTxt = null;
			}
			ZLog.info(" close");
		}
		
		/**
		 * Runs on the reader thread: speaks the title and then the sentences page by page, handles
		 * seek, FF and FB requests, polls mPause between sentences, and saves progress in
		 * ZTxtHistory.
		 */
		@Override
		public void run()
		{
			String texts[]=null;
			String txt=null;
			// Starts at -1 so that the first pass speaks the file name as a title before sentence
			// 0.
			int mzIndex=-1;
			int i=0;
			zDecoderTxt decoder=mDecoderTxt;
			if( null==decoder )
				return;
			
			
			mHandlerEvent.zSetTitle(decoder.zGetName());
			
			int page=0;
			int startindex=0;
			if( null!=mTxtBreak )
			{
				page=mTxtBreak.mPage;
				startindex=mTxtBreak.mSentence;
				// The saved spot is written back before it is moved back; for example, saved
				// sentence 10 resumes at 7 and saved sentence 2 at 0.
				ZTxtHistory.zAddToHistory(mFile, page, startindex);

				// resume a few sentences before the saved position
				if( startindex>=3 ) 
					startindex-=3;
				else
					startindex=0;
			}
			
			mHandlerEvent.zSetTextIndex(page,startindex);		
			
			texts=decoder.zGetSentances(page);
		//wait decoded
			i=5;
			while( --i>=0 )
			{
				texts=decoder.zGetSentances(page);
				if( null!=texts || decoder.zIsEndDecoded() )
					break;
				try
				{
					sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// Runs while the reader is open and pages remain, that is, while decoding is still
			// going or the current page is below the decoded count.
			while( null!=mTtsManager && null!=mDecoderTxt &&
					(!decoder.zIsEndDecoded()||page<decoder.zGetPagesHasDecoded()) )
			{
				// The resume index applies only once the title pass has raised mzIndex from -1 to
				// 0, so the title is spoken first and then sentence startindex.
				if( startindex!=0 && mzIndex==0 )
				{
					mzIndex=startindex;
					startindex=0;
				}
				
				// Each request is consumed and mCmd reset to PLAY; while paused, the new position
				// is posted at once so the display follows.
				if( null!=mSeek )
				{
					PageSentence ps=mSeek;
					mzIndex=ps.sentence;
					if( page!=ps.page )
					{
						page=ps.page;
						texts=null;
						ZTxtHistory.zAddToHistory(mFile, page, mzIndex);
					}
					mSeek=null;
					mCmd=zReaderCmd.zRCMD_PLAY;
					if( mPause )
						mHandlerEvent.zSetTextIndex(page,mzIndex);
				}
				else if( zReaderCmd.zRCMD_FF==mCmd )
				{
					PageSentence ps=zFf(page,mzIndex);
					mzIndex=ps.sentence;
					if( page!=ps.page )
					{
						page=ps.page;
						texts=null;
					}
					mCmd=zReaderCmd.zRCMD_PLAY;
					if( mPause )
						mHandlerEvent.zSetTextIndex(page,mzIndex);
				}
				else if( zReaderCmd.zRCMD_FB==mCmd )
				{
					PageSentence ps=zFb(page,mzIndex);
					mzIndex=ps.sentence;
					if( page!=ps.page )
					{
						page=ps.page;
						texts=null;
					}
					mCmd=zReaderCmd.zRCMD_PLAY;
					if( mPause )
						mHandlerEvent.zSetTextIndex(page,mzIndex);
				}
				
				// While paused, the loop only sleeps 1 ms and polls, so requests are still
				// handled.
				if( mPause )
				{
					try
					{
						sleep(1);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}

				if( null==texts )
				{
					texts=mDecoderTxt.zGetSentances(page);
				}

				if( null!=texts )
				{
					// Past the last sentence of a page, moves to sentence 0 of the next page and
					// saves that position if the page has text.
					if( mzIndex>=texts.length )
					{
						page++;
						mzIndex=0;
						texts=mDecoderTxt.zGetSentances(page);
						if( null!=texts && texts.length>0 )
							ZTxtHistory.zAddToHistory(mFile, page, mzIndex);
					}
				}
	
				txt=null;
				// Title pass: speaks the file name without its last extension, so story.txt gives
				// story; a name whose only dot comes first is kept whole.
				if( mzIndex<0 )
				{
					txt=decoder.zGetName();
					if( null!=txt )
					{
						int pos=txt.lastIndexOf('.');
						if( pos>0 )
							txt=txt.substring(0, pos);
					}
				}
				else if( null!=texts && mzIndex<texts.length )
				{
					txt=texts[mzIndex];
				}

				mHandlerEvent.zSetTextIndex(page,mzIndex);
				
				// No text yet, for example while the page is still decoding, so the loop waits 1
				// ms and retries the same position.
				if( null==txt )
				{
					try
					{
						sleep(1);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				
				zTtsManager tts=mTtsManager;
				if( null!=tts )
					tts.zTtsSayText(txt);

				if( zIsClose )
					break;

				mzIndex++;
			}
			
			ZLog.info("mzIndex="+mzIndex);
			// After every decoded page is done, the history is set to 0,0 so the book starts over
			// next time; otherwise the current position is saved.
			if( null!=mDecoderTxt )
			{
				if( page>=mDecoderTxt.zGetPagesHasDecoded() )
					ZTxtHistory.zAddToHistory(mFile, 0, 0);
				else
					ZTxtHistory.zAddToHistory(mFile, page, mzIndex);
			}
			
			// Only a natural end posts NEXT. zClose sets zIsClose first, so a closed reader
			// does not advance the list.
			if( !zIsClose )
				mHandlerEvent.zSetNext();
			ZLog.info("end  run");
		}
		
		public String[] zGetTexts(int page)
		{
			return (null!=mDecoderTxt)?mDecoderTxt.zGetSentances(page):null;
		}
	}
	//--------------------------------------------------
	// end inner class zReader

	public ZModuleLocalPlayer(ZState state) throws ZBackException
	{
		super(state);
	}

	@Override
	public ZUnicastRemoteObject zGetProxyService()
	{
		return mMyService;
	}

	@Override
	public ZDeclare.ZEnumModule zGetType()
	{
		return ZDeclare.ZEnumModule.ZMODULE_LOCAL_PLAYER;
	}

	// 开机语音播报播放完毕，自动开始播放书籍
	public void zOnTitlesEnd()
	{
		// Only the flags change here; the engine is not resumed directly, and readers created
		// after this start unpaused.
		mIsTitlesComplete=true;
		mPause=false;
	}

	@Override
	public void zOnStart() throws ZBackException
	{
		super.zOnStart();
		
		// Creates the helpers and registers for phone-state broadcasts; zOnClose releases each of
		// them.
		mZAdvMgr=new ZAdvMgr(zGetContext());
		mZLocalBookAction=new ZLocalBookAction(zGetContext());
		mBroadcastReceiverMgr=new BroadcastReceiverMgr();
		zGetContext().registerReceiver(mBroadcastReceiverMgr,
				new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}
	
	@Override
	public void zOnClose()
	{
		if( null!=mZAdvMgr )
		{
			mZAdvMgr.zClose();
			mZAdvMgr=null;
		}
		
		if( null!=mZLocalBookAction )
		{
			mZLocalBookAction.zClose();
			mZLocalBookAction=null;
		}

		if( null!=mBroadcastReceiverMgr )
		{
			zGetContext().unregisterReceiver(mBroadcastReceiverMgr);
			mBroadcastReceiverMgr=null;
		}
		
		// The handler is closed last, after the helpers and the receiver; it stops the reader and
		// waits for its thread before the base class closes.
		mHandlerEvent.zClose();
		super.zOnClose();
	}

}
