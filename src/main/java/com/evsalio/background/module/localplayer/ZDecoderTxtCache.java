/*
 * Builds and reads a page index for a text file, kept in a binary cache file in the given cache
 * directory. Callers pass each sentence's byte offset and bytes to add, which groups sentences
 * into pages of roughly 3000 to 4000 bytes, ending a page after an overflow sentence that closes a
 * line or sentence where one is found. The cache holds an 8-byte version, a 36-byte header, one
 * 12-byte record per sentence, then one 8-byte record per page. The page table is held in memory
 * while decoding and written after the sentence records by zClose or zEndDecode. A cache whose
 * version and source modification time still match is resumed; any other is truncated and
 * restarted, and zGetText maps a page's records back to decoded text.
 */
package com.evsalio.background.module.localplayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ZDecoderTxtCache {
    /**
     * Values of the header's state field: sentences are still being appended, or decoding finished
     * and page records are read from disk on demand.
     */
    public static final int STATE_DECODING = 1;
    public static final int STATE_DECODEEND = 2;
    /**
     * Byte thresholds for the page being built: once its total reaches PAGESIZE, new sentences go
     * to the overflow lists, and reaching PAGESIZE_MAX flushes it as a page.
     */
    public static final int PAGESIZE = 3000;
    public static final int PAGESIZE_MAX = 4000;
    public static final String DCACHE_STUFFIX = ".che";
    /**
     * Stored as the cache's first 8 bytes; a cache holding any other value is discarded and
     * rebuilt by zInit.
     */
    public static final long VERSION = 1152921504606846978L;

    private final File mFile;
    private final String mCodeString;
    private final ZVersion mZVersion = new ZVersion();
    private final ZHeader mZHeader = new ZHeader();
    /**
     * Page table held in memory while decoding, filled by AddPage or loaded by zInit and cleared
     * by zClose and zEndDecode; after that zGetPage reads page records from the cache file.
     */
    private final ArrayList<ZPage> mZPages = new ArrayList<ZPage>();
    /**
     * Both are null without a cache directory or when the text cannot be opened; mCache alone is
     * null when only the cache file fails to open.
     */
    private final RandomAccessFile mInput, mCache;
    /**
     * Byte offset in the text just past the last recorded sentence, the text's length once
     * decoding ended, or -1 for a new or rebuilt cache.
     */
    private long mLastDecodedOffset = -1;

    /**
     * Appends the cache suffix, so "a.txt" gives "a.txt.che"; ZTxtHistory builds the same name to
     * find cache files of books no longer listed.
     */
    public static String zGetCacheFileName(String txtname) {
        return txtname == null ? null : txtname + DCACHE_STUFFIX;
    }

    public ZDecoderTxtCache(File file, File cacheDir, String codeString) {
        this.mCodeString = codeString;
        this.mFile = file;
        RandomAccessFile in = null;
        RandomAccessFile out = null;
        // Without a cache directory no file is opened and zInit does nothing.
        if (cacheDir != null && cacheDir.getPath() != null) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            String cacheFileName = zGetCacheFileName(file.getName());
            File cacheFile = new File(cacheDir.getPath() + "/" + cacheFileName);
            try {
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                in = new RandomAccessFile(file, "r");
                out = new RandomAccessFile(cacheFile, "rw");
                out.seek(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mInput = in;
        mCache = out;
        // zInit reads mFile and both streams, so it runs after they are assigned.
        zInit();
    }

    /**
     * Flushes the page being built if it holds sentences, rewrites the page table after the
     * sentence records, then closes both files.
     */
    public void zClose() {
        synchronized (this) {
            AddPage();
            zSavePages();
            synchronized (this.mZPages) {
                this.mZPages.clear();
            }
            try {
                if (mInput != null) {
                    mInput.close();
                }
                if (mCache != null) {
                    mCache.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public long zLastTimeDecode() {
        return mLastDecodedOffset;
    }

    /**
     * Checks an existing cache in order: version, then source modification time, then, for an
     * unfinished decode, that every loaded page has sentences and the last page ends at the
     * header's sentence count; any failure restarts the cache.
     */
    private void zInit() {
        if (mCache != null) {
            boolean cacheInvaild = false;
            int versionSize = mZVersion.sizeof();
            try {
                mCache.seek(0);
                // The length check runs first, so a cache shorter than version plus header (44
                // bytes) is rebuilt without reading past its end.
                if (mCache.length() >= (versionSize + mZHeader.sizeof()) && ((ZVersion) readObject(mZVersion)).mVersion == VERSION) {
                    readObject(mZHeader);
                    if (mZHeader.mLastModified == mFile.lastModified()) {
                        if (STATE_DECODEEND == mZHeader.zGetState()) {
                            mLastDecodedOffset = mFile.length();
                        } else if (mZHeader.mSentenceCount > 0) {
                            ZSentence sen = new ZSentence();
                            // Offset of the last sentence record; for example, with records
                            // starting at 44 and 10 sentences it is 44 + 9 * 12 = 152.
                            long fset = mZHeader.mSentenceAddrStart + (long) (mZHeader.mSentenceCount - 1) * sen.sizeof();
                            mCache.seek(fset);
                            readObject(sen);
                            if (sen.mAddrOffset >= 0 && sen.mSizeOfBytes > 0) {
                                mLastDecodedOffset = sen.mAddrOffset + sen.mSizeOfBytes;
                            }
                        }
                        // Page records follow the sentence records. They are loaded only while
                        // decoding, because new sentence writes overwrite them and zSavePages must
                        // rewrite the full table; a finished cache leaves them on disk.
                        mCache.seek(mZHeader.mPageAddstart);
                        ZPage lastpage = null;
                        if (STATE_DECODING == mZHeader.zGetState()) {
                            int pages = mZHeader.zGetPages();
                            for (int i = 0; i < pages; i++) {
                                ZPage page = new ZPage();
                                readObject(page);
                                mZPages.add(page);
                                if (page.mCountOfSentence > 0) {
                                    lastpage = page;
                                } else {
                                    cacheInvaild = true;
                                    break;
                                }
                            }
                            // Pages must reach the header's count: a last page starting at
                            // sentence 40 with 10 sentences needs a count of 50. A decoding cache
                            // with no pages also fails here.
                            if (!cacheInvaild && (lastpage == null || (lastpage.mSentenceIndexStart + lastpage.mCountOfSentence) != mZHeader.mSentenceCount)) {
                                cacheInvaild = true;
                            }
                        }
                        if (cacheInvaild) {
                            mZPages.clear();
                        } else {
                            cacheInvaild = false;
                        }

                    } else {
                        cacheInvaild = true;
                    }
                } else {
                    cacheInvaild = true;
                }
                if (cacheInvaild) {
                    mLastDecodedOffset = -1;

                    mZVersion.mVersion = VERSION;
                    mZHeader.mLastModified = mFile.lastModified();
                    mZHeader.mPageAddstart = 0;
                    mZHeader.mPagesCount = 0;
                    mZHeader.mSentenceCount = 0;
                    // A new cache's sentence records begin right after version and header, at 8 +
                    // 36 = 44.
                    mZHeader.mSentenceAddrStart = mZHeader.sizeof() + versionSize;
                    mZHeader.mState = STATE_DECODING;
                    // Truncating drops the old cache's sentence and page records.
                    mCache.setLength(0);
                    mCache.seek(0);
                    writeObject(mZVersion);
                    writeObject(mZHeader);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current page's sentences as one page. Overflow sentences are decoded with the
     * text's charset, and each ending is tried in order, newline first; the first overflow
     * sentence ending with it closes the page. Sentences up to it join this page, and the rest
     * carry over to start the next one. With no match, all overflow sentences carry over.
     */
    private void AddPage() {
        String[] endString = new String[5];
        endString[0] = "\n";
        endString[1] = "。";
        endString[2] = "？";
        endString[3] = ".";
        endString[4] = "?";
        // Does nothing before the first add or when no sentence is waiting, so repeated flushes
        // write no empty page.
        if (mZPageCurr != null && mZPageCurr.mSentencesLessPAGESIZE.size() > 0) {
            ArrayList<String> sstr = new ArrayList<String>();
            for (byte[] b : mZPageCurr.mSentecesdataGreaterPAGESIZE) {
                try {
                    sstr.add(new String(b, mCodeString));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            int index = -1;
            for (String es : endString) {
                for (int i = 0; i < sstr.size(); i++) {
                    if (sstr.get(i).endsWith(es)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    break;
                }
            }
            if (index >= 0) {
                for (int i = 0; i <= index; i++) {
                    mZPageCurr.mSentencesLessPAGESIZE.add(mZPageCurr.mSentencesGreaterPAGESIZE.get(i));
                }
            }

            int scnt = mZHeader.zGetSentences();
            // Next free sentence record: version plus header plus 12 bytes per recorded sentence.
            // This lands where a previously saved page table starts, which zSavePages later
            // rewrites from memory.
            long offsent = new ZVersion().sizeof() + mZHeader.sizeof() + scnt * new ZSentence().sizeof();
            try {
                mCache.seek(offsent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (ZSentence sentence : mZPageCurr.mSentencesLessPAGESIZE) {
                writeObject(sentence);
            }
            ZPage page = new ZPage();
            // Read before zSentenceAdd, so the page starts at the first sentence just written.
            page.mSentenceIndexStart = mZHeader.zGetSentences();
            page.mCountOfSentence = mZPageCurr.mSentencesLessPAGESIZE.size();
            synchronized (mZPages) {
                mZPages.add(page);
            }
            // zSentenceAdd also moves the page table start past the new records.
            mZHeader.zSentenceAdd(mZPageCurr.mSentencesLessPAGESIZE.size());
            mZHeader.zPagesAdd(1);
            try {
                // The header follows the 8-byte version and is rewritten after every page, so the
                // counts on disk track each flush.
                mCache.seek(new ZVersion().sizeof());
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeObject(mZHeader);
            mZPageCurr.mSentencesLessPAGESIZE.clear();
            mZPageCurr.len = 0;
            {
                // Carried-over sentences start the next page, and their bytes count toward its
                // length.
                int size = mZPageCurr.mSentencesGreaterPAGESIZE.size();
                for (int k = index + 1; k < size; k++) {
                    ZSentence sen = mZPageCurr.mSentencesGreaterPAGESIZE.get(k);
                    mZPageCurr.mSentencesLessPAGESIZE.add(sen);
                    mZPageCurr.len = mZPageCurr.len + sen.mSizeOfBytes;
                }
            }
            mZPageCurr.mSentecesdataGreaterPAGESIZE.clear();
            mZPageCurr.mSentencesGreaterPAGESIZE.clear();
        }
    }

    /**
     * Records one sentence by byte offset and length. The bytes themselves are kept only for
     * overflow sentences, which AddPage decodes to find a break.
     */
    public synchronized void add(long startaddr, byte[] data) {
        // Without a cache file nothing is indexed.
        if (mCache == null) {
            return;
        }
        int len = data.length;
        ZSentence sen = new ZSentence();
        sen.mAddrOffset = startaddr;
        sen.mSizeOfBytes = len;
        if (mZPageCurr == null) {
            mZPageCurr = new ZPageCurr();
        }
        // For example, at length 2900 a 200-byte sentence still joins the page (3100); the next
        // 500 bytes go to overflow (3600), and another 500 reach 4100, which flushes the page.
        if (mZPageCurr.len < PAGESIZE) {
            mZPageCurr.mSentencesLessPAGESIZE.add(sen);
        } else {
            mZPageCurr.mSentecesdataGreaterPAGESIZE.add(data);
            mZPageCurr.mSentencesGreaterPAGESIZE.add(sen);
        }

        mZPageCurr.len = mZPageCurr.len + len;
        if (mZPageCurr.len >= PAGESIZE_MAX) {
            AddPage();
        }
    }

    /**
     * Writes the whole in-memory page table just after the last sentence record, where zInit and
     * zGetPage look for it.
     */
    private void zSavePages() {
        if (mCache == null) {
            return;
        }
        int scnt = mZHeader.zGetSentences();
        long offsent = new ZVersion().sizeof() + mZHeader.sizeof() + scnt * new ZSentence().sizeof();
        try {
            mCache.seek(offsent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (mZPages) {
            for (ZPage page : mZPages) {
                writeObject(page);
            }
        }
    }

    public synchronized void zEndDecode() {
        // The state is set before flushing, so the header rewritten by AddPage records the
        // finished decode; it is written once more for a decode that left no page to flush.
        mZHeader.zSetState(STATE_DECODEEND);
        // Each pass writes one page; sentences carried over from overflow need further passes
        // until none remain.
        while (mZPageCurr != null && mZPageCurr.len > 0) {
            AddPage();
        }
        zSavePages();
        if (mCache != null) {
            try {
                mCache.seek(new ZVersion().sizeof());
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeObject(mZHeader);
        }
        synchronized (mZPages) {
            mZPages.clear();
        }
    }

    /**
     * Returns the page record, or null for a page past the end or with no sentences. The in-memory
     * table is used while it holds the page; otherwise the record is read from disk.
     */
    private ZPage zGetPage(int page) {
        ZPage pg = new ZPage();
        if (mZPages.size() > 0 && page < mZPages.size()) {
            pg = mZPages.get(page);
        } else {
            try {
                if (page < mZHeader.zGetPages()) {
                    int scnt = mZHeader.zGetSentences();
                    long offsent = new ZVersion().sizeof() + mZHeader.sizeof() + scnt * new ZSentence().sizeof();
                    // Page records follow the sentence records; with 100 sentences, page 2 lies at
                    // 44 + 1200 + 2 * 8 = 1260.
                    offsent = offsent + pg.sizeof() * page;
                    // A record starting past the file's end gives null; one that cannot be fully
                    // read leaves zero counts and so also gives null.
                    if (offsent > mCache.length()) {
                        return null;
                    }
                    mCache.seek(offsent);
                    readObject(pg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pg.mCountOfSentence > 0 ? pg : null;
    }

    public synchronized int zGetSentancesOfPage(int page) {
        ZPage pg = zGetPage(page);
        return pg != null ? pg.mCountOfSentence : 0;
    }

    public synchronized int zGetPagesHasDecode() {
        return mZHeader.zGetPages();
    }

    /**
     * Returns the page's sentences in order, decoded with the text's charset, or null when the
     * page has no sentences. A zero length, a short read or any read error, including a missing
     * text stream, gives an empty string, so the array length matches the page's count.
     */
    public synchronized String[] zGetText(int page) {
        ZPage pg = zGetPage(page);
        if (pg != null && pg.mCountOfSentence > 0) {
            String[] texts = new String[pg.mCountOfSentence];
            // Sentence records are contiguous, so the page's first record follows version and
            // header by 12 bytes per earlier sentence.
            long offset = new ZVersion().sizeof() + mZHeader.sizeof() + pg.mSentenceIndexStart * new ZSentence().sizeof();
            try {
                mCache.seek(offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ZSentence sen = new ZSentence();
            for (int i = 0; i < texts.length; i++) {
                readObject(sen);
                if (sen.mSizeOfBytes > 0) {
                    try {
                        mInput.seek(sen.mAddrOffset);
                        byte[] buf = new byte[sen.mSizeOfBytes];
                        if (buf.length == mInput.read(buf)) {
                            texts[i] = new String(buf, mCodeString);
                        } else {
                            texts[i] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        texts[i] = "";
                    }
                } else {
                    texts[i] = "";
                }
            }
            return texts;
        }
        return null;
    }

    /**
     * Both work at the cache's current position, so callers seek first.
     */
    private ZDecoderTxtCacheBase readObject(ZDecoderTxtCacheBase o) {
        if (o != null) {
            o.readObject(mCache);
        }
        return o;
    }

    private void writeObject(ZDecoderTxtCacheBase o) {
        if (o != null) {
            o.writeObject(mCache);
        }
    }

    /**
     * Header record of 36 bytes: three 8-byte fields, then three 4-byte fields, in the order read
     * and written below.
     */
    class ZHeader extends ZDecoderTxtCacheBase {
        long mLastModified = 0;
        long mSentenceAddrStart = 0;
        long mPageAddstart = 0;
        int mPagesCount = 0;
        int mSentenceCount = 0;
        private int mState = STATE_DECODING;

        @Override
        public int sizeof() {
            return 8 + 8 + 8 + 4 + 4 + 4;
        }

        public synchronized int zGetState() {
            return mState;
        }

        public synchronized void zSetState(int state) {
            mState = state;
        }

        public synchronized int zGetPages() {
            return mPagesCount;
        }

        public synchronized void zPagesAdd(int v) {
            mPagesCount = mPagesCount + v;
        }

        public synchronized int zGetSentences() {
            return mSentenceCount;
        }

        /**
         * Keeps the page table start just after the sentence records: 8 + 36 + 12 per sentence, so
         * 50 sentences give 44 + 600 = 644.
         */
        public synchronized void zSentenceAdd(int v) {
            mSentenceCount = mSentenceCount + v;
            mPageAddstart = new ZVersion().sizeof() + this.sizeof() + new ZSentence().sizeof() * mSentenceCount;
        }

        @Override
        public synchronized void readObject(RandomAccessFile raf) {
            mLastModified = readLong(raf);
            mSentenceAddrStart = readLong(raf);
            mPageAddstart = readLong(raf);
            mPagesCount = readInt(raf);
            mSentenceCount = readInt(raf);
            mState = readInt(raf);
        }

        @Override
        public synchronized void writeObject(RandomAccessFile raf) {
            writeLong(raf, mLastModified);
            writeLong(raf, mSentenceAddrStart);
            writeLong(raf, mPageAddstart);
            writeInt(raf, mPagesCount);
            writeInt(raf, mSentenceCount);
            writeInt(raf, mState);
        }
    }

    /**
     * 8-byte marker at the cache's start, compared with VERSION by zInit.
     */
    class ZVersion extends ZDecoderTxtCacheBase {
        long mVersion = VERSION;


        @Override
        public int sizeof() {
            return 8;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mVersion = readLong(raf);
        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeLong(raf, mVersion);
        }

    }

    /**
     * One sentence: its byte offset in the text and its length in bytes, 12 bytes on disk.
     */
    class ZSentence extends ZDecoderTxtCacheBase {
        long mAddrOffset = 0;
        int mSizeOfBytes = 0;

        @Override
        public int sizeof() {
            return 8 + 4;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mAddrOffset = readLong(raf);
            mSizeOfBytes = readInt(raf);

        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeLong(raf, mAddrOffset);
            writeInt(raf, mSizeOfBytes);
        }
    }

    /**
     * One page: index of its first sentence record and how many records follow, 8 bytes on disk.
     */
    class ZPage extends ZDecoderTxtCacheBase {
        int mSentenceIndexStart = 0;
        int mCountOfSentence = 0;

        @Override
        public int sizeof() {
            return 4 + 4;
        }

        @Override
        public void readObject(RandomAccessFile raf) {
            mSentenceIndexStart = readInt(raf);
            mCountOfSentence = readInt(raf);
        }

        @Override
        public void writeObject(RandomAccessFile raf) {
            writeInt(raf, mSentenceIndexStart);
            writeInt(raf, mCountOfSentence);
        }
    }

    /**
     * Page being assembled; created by the first add and reused after every flush.
     */
    private ZPageCurr mZPageCurr = null;

    /**
     * The first list holds sentences accepted before the page reached PAGESIZE; the other two hold
     * overflow sentences and their raw bytes side by side. len counts the bytes in both.
     */
    class ZPageCurr {
        final ArrayList<ZSentence> mSentencesLessPAGESIZE = new ArrayList<ZSentence>();
        final ArrayList<ZSentence> mSentencesGreaterPAGESIZE = new ArrayList<ZSentence>();
        final ArrayList<byte[]> mSentecesdataGreaterPAGESIZE = new ArrayList<byte[]>();
        int len = 0;
    }
}
