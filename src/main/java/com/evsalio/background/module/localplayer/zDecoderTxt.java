/*
 * Splits a text file into short sentence chunks on a low-priority background thread and serves
 * them through a cache keyed by byte offset. The encoding comes from the file's leading byte-order
 * mark, with GB2312 as the default. It selects one of four word readers plus matching punctuation
 * tables. Each zParaphrase call reads whole characters until a breaking mark, keeps any following
 * non-breaking marks, and pushes the first ordinary character back so the next call starts there.
 * The thread resumes at the cache's last decoded offset, stores each chunk with its start offset,
 * and signals a listener when it stops; zClose stops it and then closes the cache.
 */
package com.evsalio.background.module.localplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class zDecoderTxt implements zDecoderTxtDataOut {
	/**
	 * Upper bound in bytes for one chunk; the loop stops once the count reaches it, and half of it
	 * (90, already even) is the extra step back used by a backward Seek.
	 */
	public static final int MAX_BYTES_ONCE_PARAPHRASE = 90*2;

	/**
	 * Single-byte marks that do not end a sentence themselves but, once one has ended, are kept in
	 * it instead of starting the next one.
	 */
	private static final byte[] tab_nointerrupt_en_gb = {13,34,39,32,46};//\r " ' space . 
	/**
	 * Single-byte marks that end a sentence; they are checked against one-byte words only.
	 */
	private static final byte[] tab_en_gb = {44,63,10,59,58,33};//, ? \n ; : !  
	/**
	 * Multi-byte tables match a word only if its length equals the entry's and every byte is
	 * equal.
	 */
	private static final byte[][] tab_cn_gb = {{-93,-84},{-95,-93},{-93,-65},{-93,-69},{-93,-70},{-93,-95},{-95,-94}};//， 。 ？ ； ： ！ 、
	private static final byte[][] tab_nointerrupt_cn_gb = {{-95,-81},{-95,-79}};//’ ”
	private static final byte[][] tab_cn_utf8 = {{-17,-68,-116},{-29,-128,-126},{-17,-68,-97},{-17,-68,-101},{-17,-68,-102},{-17,-68,-127},{-29,-128,-127}};//， 。 ？ ； ： ！ 、
	private static final byte[][] tab_nointerrupt_cn_utf8 = {{-30,-128,-103},{-30,-128,-99}};//’ ”

	/**
	 * UTF-16 has no one-byte words, so the single-byte tables are passed as null and their marks
	 * appear here in two-byte form; the LE tables are these pairs with the bytes swapped.
	 */
	private static final byte[][] tab_cn_utf16be = {{0,44},{0,63},{0,10},{0,59},{0,58},{0,33},{-1,12},{48,2},{-1,31},{-1,27},{-1,26},{-1,1},{48,1}};//, ? \n ; : ! ， 。 ？ ； ： ！ 、
	private static final byte[][] tab_nointerrupt_cn_utf16be = {{0,13},{0,39},{0,34},{0,32},{0,46},{32,25},{32,29}};//\r ' " space . ’ ”
	private static final byte[][] tab_cn_utf16le = {{44,0},{63,0},{10,0},{59,0},{58,0},{33,0},{12,-1},{2,48},{31,-1},{27,-1},{26,-1},{1,-1},{1,48}};//, ? \n ; : ! ， 。 ？ ； ： ！ 、
	private static final byte[][] tab_nointerrupt_cn_utf16le = {{13,0},{39,0},{34,0},{32,0},{46,0},{25,32},{29,32}};//\r ' " space . ’ ”

	/**
	 * Reads fixed two-byte units; a short read at end of file gives null, so a trailing odd byte
	 * is never returned.
	 */
	private static ZWordRead zWordReadUTF16be = new ZWordRead(){
		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[2];
			if(input.read(tmp)!= tmp.length)return null;
			return tmp;
		};
		@Override
		public boolean isDot(byte[] word) {return (word.length == 2 && word[0] == 0 && word[1] == 0x2e);}
		@Override
		public boolean isNum(byte[] word) {
			// Accepts a unit whose high byte is zero and low byte an ASCII digit, or one with high
			// byte -1 and low byte in the ten-value range 0x10 to 0x19; null or a wrong length
			// gives false.
			return (null == word)?false:
				((2 != word.length)?false:
				 ((word[0] == 0 && word[1] >= '0' && word[1] <= '9')?true:
				  ((-1 == word[0] && word[1] >= 0x10 && word[1] <= 0x19))));
		};
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			// Rounds the step down to an even count so units stay paired, e.g. 5 becomes 4 and -3
			// becomes -4; a step of 1 becomes 0 and nothing moves.
			if(seek%2 != 0)
				seek -= 1;
			if(0 == seek)return;
			long offset = 0;
			try {	
				offset = input.mFInput.getFilePointer();
				long filelen = input.mFInput.length();

				offset += seek;

				// Going back adds a further 90-byte margin, so seek -100 from position 1000 lands
				// at 810 before realigning.
				if(seek < 0){
					int margin = MAX_BYTES_ONCE_PARAPHRASE/2;
					if(margin%2 != 0)margin++;
					offset -= margin;
				}

				// Targets past either end are clamped with no realignment; otherwise one chunk is
				// read and discarded so reading resumes at the next sentence boundary.
				if(offset <= 0)input.seek(0);
				else if(offset >= filelen)input.seek(filelen);
				else{
					input.seek(offset);
					zParaphrase(input, 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Same as the big-endian reader, with the two bytes of each unit in the opposite order.
	 */
	private static ZWordRead zWordReadUTF16le = new ZWordRead(){
		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] tmp = new byte[2];
			if(input.read(tmp)!= tmp.length)return null;

			return tmp;
		};
		@Override
		public boolean isDot(byte[] word) {return (word.length == 2 && word[1] == 0 && word[0] == '.');}
		@Override
		public boolean isNum(byte[] word) {
			return (null == word)?false:
				((2 != word.length)?false:
				 ((word[1] == 0 && word[0] >= '0' && word[0] <= '9')?true:
				  ((-1 == word[1] && word[0] >= 0x10 && word[0] <= 0x19))));
		};
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			if(seek%2 != 0)
				seek -= 1;
			if(0 == seek)return;
			long offset = 0;
			try {	
				offset = input.mFInput.getFilePointer();
				long filelen = input.mFInput.length();

				offset += seek;

				if(seek < 0){
					int margin = MAX_BYTES_ONCE_PARAPHRASE/2;
					if(margin%2 != 0)margin++;
					offset -= margin;
				}

				if(offset <= 0)input.seek(0);
				else if(offset >= filelen)input.seek(filelen);
				else{
					input.seek(offset);
					zParaphrase(input, 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * UTF-8 words are one to four bytes, sized from the lead byte's high bits.
	 */
	private static ZWordRead zWordReadUTF8 = new ZWordRead(){
		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] ret = null;
			byte[] tmp = new byte[1];
			if(input.read(tmp)!= tmp.length){ret = null;}
			else if(tmp[0] >= 0){ret = tmp;}else{
				int wordsbytes = 3;
				if((tmp[0] & 0xe0) == 0xc0){//2byte
					wordsbytes = 2;
				}else if((tmp[0] & 0xf0) == 0xe0){//3byte
					wordsbytes = 3;
				}else if((tmp[0] & 0xf8) == 0xf0){//4byte
					wordsbytes = 4;				
				}else{//invalid lead byte, skip it
					tmp[0] = '?';
					return ReadWord(input);
				}			
				ret = new byte[wordsbytes];		
				ret[0] = tmp[0];
				// If the file ends before all continuation bytes arrive, the partial word becomes
				// null, which the chunker treats as end of input.
				ret = (input.read(ret,1,wordsbytes-1)!= wordsbytes-1)?null:ret;
			}
			return ret;
		};
		@Override
		public boolean isDot(byte[] word) {return  word[0] == 0x2e;}
		@Override
		public boolean isNum(byte[] word) {
			// ASCII digits, or a three-byte word with the given first two bytes and a last byte in
			// a ten-value range.
			boolean ret = (null == word)?
					false:
						(((word[0] >= '0') && (word[0] <= '9'))?true:
							(3 == word.length && -17 == word[0] && -68 == word[1] && word[2] >= -112 && word[2] <= -103));	
			return ret;
		};
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			// No alignment step here: a landing point inside a character is handled by ReadWord
			// skipping continuation bytes.
			if(0 == seek)return;
			long offset = 0;
			try {	
				offset = input.mFInput.getFilePointer();
				long filelen = input.mFInput.length();

				offset += seek;

				if(seek < 0){
					int margin = MAX_BYTES_ONCE_PARAPHRASE/2;
					if(margin%2 != 0)margin++;
					offset -= margin;
				}

				if(offset <= 0)input.seek(0);
				else if(offset >= filelen)input.seek(filelen);
				else{
					input.seek(offset);
					zParaphrase(input, 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * A non-negative byte is one character; a negative byte starts a two-byte character whose
	 * second byte is taken as is.
	 */
	private static ZWordRead zWordReadGBK = new ZWordRead(){
		@Override
		public byte[] ReadWord(ZTXTINPUT input) {
			byte[] ret = null;
			byte[] tmp = new byte[1];
			if(input.read(tmp)!= tmp.length){ret = null;}
			else if(tmp[0] >= 0){ret = tmp;}else{
				ret = new byte[2];		
				ret[0] = tmp[0];
				if(input.read(tmp)!= tmp.length){ret = null;}
				else{ret[1] = tmp[0];}
			}

			return ret;
		};
		@Override
		public boolean isDot(byte[] word) {return  word[0] == 0x2e;}
		@Override
		public boolean isNum(byte[] word) {
			// Besides ASCII digits, accepts a two-byte word with lead -93 and second byte in the
			// ten-value range -80 to -71.
			boolean ret = (null == word)?
					false:
						(((word[0] >= '0') && (word[0] <= '9'))?true:
							(2 == word.length && -93 == word[0] && word[1] >= -80 && word[1] <= -71));	
			return ret;
		};
		@Override
		public void Seek(ZTXTINPUT input, long seek) {
			if(0 == seek)return;
			long offset = 0,cur = 0;
			try {	
				offset = input.mFInput.getFilePointer();
				cur = offset;
				long filelen = input.mFInput.length();

				offset += seek;

				if(seek < 0){
					int margin = MAX_BYTES_ONCE_PARAPHRASE/2;
					if(margin%2 != 0)margin++;
					offset -= margin;
				}

				if(offset <= 0)input.seek(0);
				else if(offset >= filelen)input.seek(filelen);
				else{
					// Moving forward reads whole characters from the current position until at
					// least seek bytes are consumed, so it may overshoot by one byte; the clamped
					// offset only serves to detect the file ends.
					if(seek > 0){//向后移动
						for(int i = 0;i < seek;){
							byte[] tmp = ReadWord(input);
							if(null == tmp)return;
							i+=tmp.length;
						}
						zParaphrase(input, 0);
						return;
					}		
					// From cur 1000 with seek -100 the walk starts at 810 and stops once its byte
					// count reaches or passes 190.
					input.seek(offset);

					// walk forward from the new offset to the old position; passing it by a byte shows
					// the new offset is a second byte, so reading restarts one byte later
					int cnt = 0;
					while(true){
						byte[] tmp = ReadWord(input);
						if(null == tmp)return;
						cnt+=tmp.length;
						if(cnt+offset > cur){input.seek(offset+1);break;}
						else if(cnt+offset == cur){input.seek(offset);break;}
					}					
					zParaphrase(input, 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Picks tables and word reader from the input's encoding name; a nonzero ffbytes first moves
	 * the pointer relatively through that reader's Seek, and an unknown name returns null without
	 * reading.
	 */
	public static byte[] zParaphrase(ZTXTINPUT input,long ffbytes){
		return (input.mEncode.contains("GB2312")) ?
				zParaphrase(input, ffbytes, tab_en_gb, tab_nointerrupt_en_gb, tab_cn_gb, tab_nointerrupt_cn_gb, zWordReadGBK):
					(input.mEncode.contains("UTF-8")?
							zParaphrase(input, ffbytes, tab_en_gb, tab_nointerrupt_en_gb, tab_cn_utf8, tab_nointerrupt_cn_utf8, zWordReadUTF8):
								(input.mEncode.contains("UTF-16BE")?
										zParaphrase(input, ffbytes, null, null, tab_cn_utf16be, tab_nointerrupt_cn_utf16be, zWordReadUTF16be):
											(input.mEncode.contains("UTF-16LE")?
													zParaphrase(input, ffbytes, null, null, tab_cn_utf16le, tab_nointerrupt_cn_utf16le, zWordReadUTF16le):
														null)));
	}

	/**
	 * Reads words into nbytes until the sentence is over. A breaking mark sets interrupt, after
	 * which further breaking or non-breaking marks are still appended, and the first other word is
	 * removed and unread. For GB text "Yes, no", the bytes Y e s are kept and the comma sets
	 * interrupt. The space is kept as a non-breaking mark, and n is pushed back, giving the five
	 * bytes "Yes, ".
	 */
	private static byte[] zParaphrase(ZTXTINPUT input,long ffbytes,
			byte[] tabint, 
			byte[] tabunint,
			byte[][] tabints, 
			byte[][] tabunints,
			ZWordRead readword){
		byte[] ret = null;	
		// Five spare bytes cover the last word: the loop can run at 179 bytes and append up to
		// four more before the size check.
		byte[] nbytes = new byte[MAX_BYTES_ONCE_PARAPHRASE+5];
		int cnt = 0;
		boolean interrupt = false,
				interrupt_end = false;

		// The two previous words feed the dot rule; once word_last_last is set, word_last is not
		// null, because a null word ends the loop before being stored.
		byte[] word_last = null, word_last_last = null;
		if(0 != ffbytes){readword.Seek(input, ffbytes);}

		while(true){
			boolean is_biaodian1 = false;
			byte[] word = readword.ReadWord(input);
			// End of input, or a failed or short read, finishes the chunk with whatever was
			// gathered.
			if(null == word){interrupt = interrupt_end = true;}
			else if(1 == word.length){
				nbytes[cnt] = word[0];
				cnt+=word.length;
				if(null != tabint){
					for(int i = 0;i < tabint.length;i++){
						if(tabint[i] == word[0]){
							is_biaodian1 = true;
							break;
						};
					}	
				}
				// Non-breaking marks count only after a break, so inside a sentence they are
				// ordinary characters.
				if(interrupt && (null != tabunint)){
					for(int i = 0;i < tabunint.length;i++){
						if(tabunint[i] == word[0]){
							is_biaodian1 = true;
							break;
						};
					}							
				}
			}else{
				if(word.length>1){
					for(int i = 0;i < word.length;i++){
						nbytes[cnt + i] = word[i];
					}
					cnt+=word.length;

					if(null != tabints){
						for(int i = 0;i < tabints.length;i++){
							if(word.length != tabints[i].length)continue;
							int j = 0;
							for(j = 0;j < tabints[i].length;j++){
								if(tabints[i][j] != word[j])break;
							}
							if(j >= tabints[i].length){
								is_biaodian1 = true;
								break;
							}						
						}
					}
					if(interrupt && (null != tabunints)){
						for(int i = 0;i < tabunints.length;i++){
							if(word.length != tabunints[i].length)continue;
							int j = 0;
							for(j = 0;j < tabunints[i].length;j++){
								if(tabunints[i][j] != word[j])break;
							}
							if(j >= tabunints[i].length){
								is_biaodian1 = true;
								break;
							}						
						}
					}
				}						
			}

			if(is_biaodian1)interrupt = true;

		// a dot only stays inside a sentence when it sits between two digits
		if((null != word_last_last) && (readword.isDot(word_last))){
			if(!readword.isNum(word_last_last) || !readword.isNum(word)){
				interrupt = true;
			}
		}

		// The word that followed the break is not part of this chunk: it is taken off the count
		// and the file pointer is moved back by its length.
		if(!is_biaodian1 && interrupt){
			if(null != word)cnt -= word.length;
			if(null != word)
			try {
				input.seek(input.mFInput.getFilePointer()-word.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			interrupt_end = true;
			}
			
			// A chunk can be cut at the size limit mid-sentence; the next call simply continues
			// from there.
			if(interrupt_end || (cnt >= MAX_BYTES_ONCE_PARAPHRASE)){break;}
			word_last_last = word_last;
			word_last = word;
		}
		// Null means nothing was read, which callers take as end of file.
		if(cnt <= 0){ret=null;}else{
			ret = new byte[cnt];
			System.arraycopy(nbytes, 0, ret, 0, cnt);
		}

		return ret;
	}


	/**
	 * Listener told when the background decode stops, whether it finished the file or was closed.
	 */
	public interface ZDecoderTxtEvent{
		public void ZDecoderTxtEventOnDecoderEnd(zDecoderTxt thiz);
	}
	public static class DecoderTxtException extends Exception{
		private static final long serialVersionUID = -139808934923381424l;		
	}
	private final MYRUNNABLE mRunnable;
	private zDecoderTxt.ZDecoderTxtEvent mZDecoderTxtEvent = null;
	private final String mName;
	private final String mPath;
	private final File mCacheDir;//缓存目录

	/**
	 * mCacheDir must be set before MYRUNNABLE is built, since its constructor reads it; the thread
	 * starts here, so decoding begins as soon as the object exists. A null cache path, or one
	 * naming a regular file, throws DecoderTxtException.
	 */
	public zDecoderTxt(String path,File cachedir) throws DecoderTxtException{
		mCacheDir = cachedir;
		if(null == mCacheDir || mCacheDir.isFile()){throw new DecoderTxtException();}	
		if(!mCacheDir.exists()){mCacheDir.mkdirs();}	

		mRunnable = new MYRUNNABLE(path);//创建runnable对象
		mPath = path;
		mRunnable.setPriority(Thread.MIN_PRIORITY);//设置线程的优先级
		mRunnable.start();	

		mName = (new File(path)).getName();
	}

	/**
	 * mIsExit is polled between chunks, mIsEndDecode records that the whole file was read, and
	 * zIsEnd marks that the thread has finished.
	 */
	private class MYRUNNABLE extends Thread {
		private volatile boolean zIsEnd = false;
		volatile boolean mIsExit = false,mIsEndDecode = false;
		private final String mPath;
		final String mEncode;
		private final ZDecoderTxtCache mCacheTxt;

		/**
		 * Opens the file just long enough to detect its encoding, then builds the cache for that
		 * file and encoding.
		 */
		public MYRUNNABLE(String path) throws DecoderTxtException {
			mPath = path;
			ZTXTINPUT in = new ZTXTINPUT(mPath);
			mEncode = in.zGetEnconde();
			in.zClose();
			mCacheTxt = new ZDecoderTxtCache(new File(path),mCacheDir,mEncode);
		}

		private void zProc() {
			ZTXTINPUT txtInput = null;
			try {
				txtInput = new ZTXTINPUT(mPath);
			} catch (DecoderTxtException e1) {
				e1.printStackTrace();
				return;
			}

			// Resume point from earlier runs; if it already covers the whole file, the thread ends
			// without marking completion.
			long havebeendecode = mCacheTxt.zLastTimeDecode();
			byte[] ss;

			if(havebeendecode >= txtInput.mFile.length()){
				txtInput.zClose();
				return;
			}
			if(havebeendecode>0)txtInput.seek(havebeendecode);

			while(true){			
				{
					ss = zParaphrase(txtInput, 0);
					// Exit is only checked between chunks, so zClose waits for at most the current
					// chunk.
					if(null == ss || mIsExit || null == txtInput.mFInput)break;
					try {
						// After a chunk the pointer sits just past its last kept byte, so
						// subtracting its length gives its start offset.
						mCacheTxt.add(txtInput.mFInput.getFilePointer()-ss.length,ss);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Only a null chunk means the file was read to the end; stopping through mIsExit or a
			// closed input leaves mIsEndDecode false.
			if(null == ss)mIsEndDecode = true;
			txtInput.zClose();
		}

		@Override
		public void run() {
			zProc();
			if(mIsEndDecode)mCacheTxt.zEndDecode();

			// The callback runs on the decoder thread, and also after an early exit, since zIsEnd
			// is set either way; a listener set after the end is called by zSetZDecoderTxtEvent.
			synchronized(zDecoderTxt.this){
				zIsEnd = true;
				if(null != mZDecoderTxtEvent){mZDecoderTxtEvent.ZDecoderTxtEventOnDecoderEnd(zDecoderTxt.this);}
			}
		}
	};
	/**
	 * Shares the object lock with the end block in run, so a listener set before the end is called
	 * by the thread and one set after is called here, never both.
	 */
	public synchronized void zSetZDecoderTxtEvent(zDecoderTxt.ZDecoderTxtEvent evt){this.mZDecoderTxtEvent = evt;if(null != evt && zIsEndDecoded()){evt.ZDecoderTxtEventOnDecoderEnd(this);}}
	@Override
	public int zGetPagesHasDecoded(){return (null != mRunnable)?mRunnable.mCacheTxt.zGetPagesHasDecode(): 0;}
	@Override
	public String[]  zGetSentances(int page){return (null != mRunnable)?mRunnable.mCacheTxt.zGetText(page): null;}
	@Override
	public int  zSentancesOfPage(int page){return (null != mRunnable)?mRunnable.mCacheTxt.zGetSentancesOfPage(page):0;}
	@Override
	public boolean zIsEndDecoded(){return (null != mRunnable)?mRunnable.zIsEnd:false;}
	@Override
	public String zGetName(){return mName;}
	@Override
	public String zGetPath(){return mPath;}
	@Override
	public void zClose() {
		if(null != mRunnable){
			mRunnable.mIsExit = true;
			try {
				mRunnable.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			mRunnable.mCacheTxt.zClose();
		}	
	}

	/**
	 * Returns null for null or empty input; each byte becomes two uppercase hex digits, e.g.
	 * {0x0A, -1} gives "0AFF".
	 */
	public static String bytesToHexString(byte[] src){   
		StringBuilder stringBuilder = new StringBuilder("");   
		if (src == null || src.length <= 0) {   
			return null;   
		}   
		for (int i = 0; i < src.length; i++) {   
			int v = src[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length() < 2) {   
				stringBuilder.append(0);   
			}   
			stringBuilder.append(hv);   
		}   
		return stringBuilder.toString().toUpperCase();   
	}   

	/**
	 * Wraps a read-only RandomAccessFile and prints I/O errors: reads return -1 and seek does
	 * nothing on failure or after zClose.
	 */
	class ZTXTINPUT{
	    public File mFile = null;
	    public RandomAccessFile mFInput = null;
	    public String mEncode = "GB2312";
	    
	    /**
	     * A missing file becomes DecoderTxtException; the encoding is detected and the pointer
	     * rewound before the constructor returns.
	     */
	    public ZTXTINPUT(String path) throws DecoderTxtException{     
	        mFile = new File(path);     
	        try {     
	            mFInput = new RandomAccessFile(mFile, "r");     
	        } catch (FileNotFoundException e) {     
	            e.printStackTrace();     
	            throw new DecoderTxtException();
	        }     
	        zGetEnconde();    
	    } 
	    
	    public void zClose(){        	
	        if(null != mFInput){
	            try {
					mFInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	mFInput = null;
	        }
		}
	    
	    public int read(byte[] b, int off, int len){
	    	if(null == mFInput)return -1;
	    	
	    	try {
				return mFInput.read(b, off, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	return -1;
	    }
	    public int read(byte[] b){
	    	if(null == mFInput)return -1;
	    	
	    	try {
				return mFInput.read(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	return -1;
	    }
	    
	    void seek(long pos){
	    	if(null == mFInput){
	    		return;
	    	}
	    	try {
				mFInput.seek(pos);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Compares the first three bytes with the byte-order marks; fewer than three bytes or no
	     * match keeps the GB2312 default, and the pointer is put back at 0 either way.
	     */
	    private String zGetEnconde() throws DecoderTxtException{
	        if(null == mFInput)return null;
	        byte[] tbyte = new byte[3];
	        if(tbyte.length != read(tbyte, 0, tbyte.length)){seek(0);return mEncode;}

	        if((-1 == tbyte[0]) && (-2 == tbyte[1])){
	            mEncode = "UTF-16LE"; 
	        }else if((-2 == tbyte[0]) && (-1 == tbyte[1])){
	            mEncode = "UTF-16BE"; 
	        }else if(-17 == tbyte[0] && -69 == tbyte[1] && -65 == tbyte[2]){//utf8
	            mEncode = "UTF-8";                
	        }
	        seek(0);
	        return mEncode;
	    }   		
	}

	/**
	 * ReadWord returns one character's bytes, or null at the end. isDot and isNum feed the number
	 * rule for dots. Seek moves relative to the current pointer and realigns to a chunk boundary.
	 */
	private interface ZWordRead{
    	public byte[] ReadWord(ZTXTINPUT input);
    	public boolean isDot(byte[] word);
    	public boolean isNum(byte[] word);   
    	public void Seek(ZTXTINPUT input,long seek);
	}
}
