/*
 * Keeps a list of at most 15 recently opened books, newest first, each with the page and sentence
 * reached and the file's modification time, stored and loaded through zObject2 under the name
 * "bookcache". Each public call loads the list, changes it and saves it again, so no list is held
 * between calls. Adding an entry also deletes decoder cache files in the bookcache data folder
 * that match no listed book, and listing drops entries whose files are gone.
 */
package com.evsalio.background.module.localplayer;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ZTxtHistory {
    /**
     * Resolved once at class load; DPACKAGE_BOOK is a constant string, so it is already set
     * although declared below. If the data folder was unavailable then, zGetCacheDirFile tries
     * again, but zCheckCacheFile uses only this field.
     */
    private static final File mCacheDirFile = zCacheDirFile();
    public static File zGetCacheDirFile() {
        return mCacheDirFile != null ? mCacheDirFile : zCacheDirFile();
    }

    private static File zCacheDirFile() {
        File dataDir = zIO.zGetPathData();
        File r;
        if (dataDir == null) {
            r = null;
        } else {
            r = new File(dataDir.getPath() + "/" + DPACKAGE_BOOK);
            if (!r.exists()) {
                r.mkdirs();
            }
        }
        return r;
    }

    private static final int DCNT = 15;
    private static final String DPACKAGE_BOOK = "bookcache";

    /**
     * Items are inserted at index 0, so the first is the most recent; the result is null when the
     * history is empty.
     */
    public static String zGetLastFilePath() {
        ZLocalBookHistory lbh = ZLocalBookHistory.zLoad();
        return lbh.mItems.size() > 0 ? lbh.mItems.get(0).mFile.getPath() : null;
    }

    /**
     * Only existing regular files are recorded; adding a book again moves it to the front with the
     * new position.
     */
    public static void zAddToHistory(File f,int page,int sentence) {
        if(f != null && f.isFile()) {
            ZLocalBookHistory lbh = ZLocalBookHistory.zLoad();
            ZItem item = new ZItem(f,page,sentence);
            lbh.zAdd(item);
            lbh.zSave();
        }
    }

    public static ZItem zGetHistory(File f) {
        if(f == null) {
            return null;
        } else {
            ZLocalBookHistory lbh = ZLocalBookHistory.zLoad();
            ZItem it = lbh.zGetItem(f);
            // A book with no entry, or changed since its entry was saved, starts at page 0,
            // sentence 0. An entry saved without the time (0) is kept.
            if(it == null || (it.mLastModified != 0 && it.mLastModified != f.lastModified())) {
                it = new ZItem(f, 0, 0);
            }
            return it;
        }
    }

    public static ZItem[] zHistoryListItems() {
        return ZLocalBookHistory.zLoad().zGetItems();
    }

    /**
     * The file's modification time is captured when the item is created, so zGetHistory can reset
     * the position once the book changes.
     */
    public static class ZItem implements Serializable {
        public final File mFile;
        public final int mPage, mSentence;
        private final long mLastModified;
        private static final long serialVersionUID = -3414352594249468335L;
        public ZItem(File f,final int page,final int sentence) {
            this.mFile = f;
            this.mLastModified = f.lastModified();
            this.mPage = page;
            this.mSentence = sentence;
        }
        /**
         * Matches by bare file name, not full path, or by identity; cache file names are also
         * built from the name alone.
         */
        public boolean zFileEquals(Object o) {
            boolean r = false;
            if(o != null && (o instanceof ZItem)) {
                ZItem it = (ZItem)o;
                r = (mFile != null && it.mFile != null && mFile.getName().equals(it.mFile.getName())) || super.equals(o);
            }
            return r;
        }
    }

    public static class ZLocalBookHistory implements Serializable {
        private final ArrayList<ZItem> mItems = new ArrayList<ZItem>();
        private static final long serialVersionUID = 4965074008831447752L;

        /**
         * Replaces any entry with the same name, inserts at the front and trims to 15 by dropping
         * the oldest. The loop breaks right after removing, since continuing the for-each would
         * throw ConcurrentModificationException.
         */
        public void zAdd(ZItem item) {
            if (item != null) {
                for (ZItem it : mItems) {
                    if (it.zFileEquals(item)) {
                        mItems.remove(it);
                        break;
                    }
                }
                mItems.add(0, item);
                for (; mItems.size() > DCNT; ) {
                    mItems.remove(DCNT);
                }
                zCheckCacheFile();
            }
        }

        /**
         * Drops entries whose file is missing, restarting the scan after each removal for the same
         * reason as in zAdd, and saves only when something was dropped.
         */
        ZItem[] zGetItems() {
            boolean isEnd;
            boolean isSave = false;
            for(isEnd = false; !isEnd;) {
                isEnd = true;
                for (ZItem it : mItems) {
                    if (it.mFile == null || !it.mFile.isFile()) {
                        mItems.remove(it);
                        isSave = true;
                        isEnd = false;
                        break;
                    }
                }
            }
            if(isSave) {
                zSave();
            }
            return mItems.toArray(new ZItem[mItems.size()]);
        }
        /**
         * Unlike zAdd, this matches the full path through File.equals.
         */
        ZItem zGetItem(File f) {
            if(f != null) {
                for (ZItem it : mItems) {
                    if (it.mFile.equals(f)) {
                        return it;
                    }
                }
            }
            return null;
        }
        void zSave() {
            zObject2.zSave(this,DPACKAGE_BOOK);
        }
        /**
         * When zObject2 returns null, an empty history is used.
         */
        public static ZLocalBookHistory zLoad() {
            ZLocalBookHistory lbh = (ZLocalBookHistory)zObject2.zLoad(ZLocalBookHistory.class,DPACKAGE_BOOK);
            return lbh != null ? lbh : new ZLocalBookHistory();
        }

        /**
         * Deletes every .che file in the cache folder that is not named after a listed book: with
         * "a.txt" listed, "a.txt.che" stays and "b.txt.che" is deleted. Each listed book claims
         * one cache file and leaves the working copy once matched.
         */
        private void zCheckCacheFile() {
            if (mCacheDirFile != null && mCacheDirFile.isDirectory()) {
                File[] caches = mCacheDirFile.listFiles();
                if (caches != null && caches.length > 0) {
                    ArrayList<ZItem> ss = new ArrayList<ZItem>();
                    ss.addAll(mItems);
                    for (File ch : caches) {
                        if (ch.isFile() && ch.getName().endsWith(ZDecoderTxtCache.DCACHE_STUFFIX)) {
                            boolean isOrphan = true;
                            for (ZItem it : ss) {
                                if (ch.getName().equals(ZDecoderTxtCache.zGetCacheFileName(it.mFile.getName()))) {
                                    isOrphan = false;
                                    ss.remove(it);
                                    break;
                                }
                            }
                            if (isOrphan) {
                                ch.delete();
                            }
                        }
                    }
                }
            }
        }
    }
}
