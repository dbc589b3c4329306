/*
 * Keeps a book's sections in memory, filling them from the server in chunks and caching them
 * between sessions. The constructor restores a saved snapshot for the same path and then starts a
 * forced sync. zSync asks for the range after the loaded prefix. MyCommStation's callback stores
 * the returned sections, posts an event through a Handler bound to the constructing thread, and
 * fetches more while fewer than 10 are loaded. Only one request is in flight at a time. zClose
 * saves the snapshot and unregisters the station, after which no further requests are sent.
 */
package com.caldara.zpackage.book;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

import java.io.Serializable;

/**
 * 描述:书籍读取相关的类
 */

public class zBooksGet {

  private zCommStation mCommStation = null;
  private boolean IsClose = false;
  private zBookReaderEvent mBookReaderEvent = null;

  /**
   * Server version of the loaded sections; 0 means unknown. A reply with a different version
   * discards what is loaded.
   */
  private long mVersion = 0;
  /**
   * Null until the total is known. A null slot is a section not yet loaded, and only the unbroken
   * loaded prefix counts as ready.
   */
  private zSection[] mSections = null;

  private int mModeSection = 0;
  private int mModeReader = 0;
  private int mModeAuthor = 0;
  private int mModeTrans = 0;
  private final String mPath;

  public zBooksGet(Context context, String path, int sectionid, int ModeSection, int ModeReader,
      int ModeAuthor, int ModeTrans) {
    mModeSection = ModeSection;
    mModeReader = ModeReader;
    mModeAuthor = ModeAuthor;
    mModeTrans = ModeTrans;
    mPath = path;

    // 自动加载文件内容
    zSectionsDown sd = (zSectionsDown) zObject2.zLoad(zSectionsDown.class, null);
    // The snapshot is used only when its path matches. A snapshot with no sections restores the
    // version but leaves mSections null.
    if (null != sd && null != mPath && mPath.equals(sd.mPath)) {
      mVersion = sd.mVersion;
      if (sd.mSections.size() > 0) {
        this.mSections = new zSection[sd.mSections.size()];
        for (int i = 0; i < mSections.length; i++)
          this.mSections[i] = sd.mSections.get(i);
      }
    }

    this.mCommStation = new MyCommStation(context);

    // Forced, so a request goes out even when the cached sections are already complete. sectionid
    // stretches the requested range up to that section.
    zSync(true, sectionid);

  }

  /**
   * Saves the current sections under mPath before unregistering. IsClose makes MyCommStation
   * refuse further sends even if a callback arrives later.
   */
  public synchronized void zClose() {
    zSectionsDown sd = new zSectionsDown(mPath, mVersion, mSections);
    zObject2.zSave(sd, null); // 存下文件（自动转换成文件流）

    this.IsClose = true;
    if (mCommStation != null) {
      mCommStation.zRelease();
      mCommStation = null;
    }
  }

  /**
   * A negative length is clamped to 0, and every slot starts empty.
   */
  private zSection[] zCreateSection(int len) {
    if (len < 0) len = 0;
    zSection[] ss = new zSection[len];
    while (--len >= 0)
      ss[len] = null;
    return ss;
  }

  /**
   * Counts loaded sections up to the first gap. With slots [a, b, null, d] it returns 2.
   */
  public synchronized int zReadySections() {
    if (null == mSections) return 0;
    int r = 0;
    while (r < mSections.length && mSections[r] != null)
      ++r;

    return r;
  }

  /**
   * Returns the contents of that same ready prefix, or null when the total is not yet known.
   */
  public synchronized String[] zGetReadySections() {
    if (null != mSections) {
      int r = 0;
      while (r < mSections.length && mSections[r] != null)
        ++r;

      final String[] rs = new String[r];
      while (--r >= 0)
        rs[r] = mSections[r].mContent;
      return rs;
    }
    return null;
  }

  public static class SectionNotReadyException extends Exception
  {
    private static final long serialVersionUID = 8341850067812421696L;
  };

  /**
   * Throws when the total is unknown, or when the section is not loaded yet; in the second case it
   * first asks for that section. An index out of range returns null.
   */
  public synchronized String zSectionContent(int index) throws SectionNotReadyException {
    String ret = null;
    if (null == this.mSections) throw new SectionNotReadyException();
    if (index < mSections.length && index >= 0) {
      if (null == mSections[index]) {
        zSetReader(index); // 没有内容通知从新加载
        throw new SectionNotReadyException();
      }
      ret = mSections[index].mContent;
    }
    return ret;
  }

  public synchronized int zSections() throws SectionNotReadyException {
    if (null == this.mSections) throw new SectionNotReadyException();
    return mSections.length;
  }

  public static interface zBookReaderEvent {
    public final static int EVENT_CONTENT_CHANGE = 1;
    public final static int EVENT_NEW = 2;
    public final static int EVENT_NO_PERMISSION = 3;
    public final static int EVENT_NO_BOOK = 4;
    public final static int EVENT_NO_SECTION = 5;

    void zOnBookReaderEvent(int event);
  }

  /**
   * Created without a Looper argument, so it binds to the thread that constructs zBooksGet, which
   * must have a Looper. Events raised on the sending thread are delivered on that thread.
   */
  private Handler mEventHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (null != mBookReaderEvent) mBookReaderEvent.zOnBookReaderEvent(msg.what);
    }
  };

  private class MyCommStation extends zCommStation {
    /**
     * True while a request is in flight. It is cleared on every callback path so that the next
     * zSync can send.
     */
    volatile boolean zIsSend = false;

    public MyCommStation(Context context) {
      super(context, new zBooksRead_V2());
    }

    @Override
    protected void OnCallBack(int PackageID, int ErrId) {
      // A transport error or timeout is retried right away with a forced request starting from
      // section 0.
      if (ErrId != zPackageDef.zOK) {
        this.zIsSend = false;
        zSync(true, 0);
        return;
      }

      synchronized (zBooksGet.this) {
        zBooksRead_V2 pck = (zBooksRead_V2) zGetPackage();
        String err = pck.zClientGetErrInfo();
        // A server error empties the sections and version, so later reads see zero sections. Only
        // the event matching the error is posted.
        if (err != null) {
          mSections = zCreateSection(0);
          mVersion = 0;
          if (err.equals(zBooksRead_V2.zERR_NOFILE)) {
            mEventHandler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_BOOK);
          } else if (err.equals(zBooksRead_V2.zErr_NOSECTION)) {
            mEventHandler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_SECTION);
          } else if (err.equals(zBooksRead_V2.zErr_PERMISSION)) {
            mEventHandler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_PERMISSION);
          }
          this.zIsSend = false;
          return;
        }

        int what = zBookReaderEvent.EVENT_CONTENT_CHANGE;
        long ver = pck.zClientGetVersion();
        // Keeps the loaded sections when the local version is unknown or equals the reply's;
        // otherwise it drops them and reports a content change.
        if (0 == mVersion || (0 != mVersion && mVersion == ver)) { // 同版本数据
          what = zBookReaderEvent.EVENT_NEW;
        } else {
          what = zBookReaderEvent.EVENT_CONTENT_CHANGE;
          mSections = null;
        }
        mVersion = ver;

        int total = pck.zClientGetTotalCount();
        // Resizes to the reported total when it differs, which also discards every loaded section.
        if (null == mSections || mSections.length != total) mSections = zCreateSection(total);

        int start = pck.zClientGetSectionStart();
        String[] read = pck.zClientGetSection(start);
        // Example: start 4 with three strings fills slots 4 to 6. Strings that would land past the
        // end of the array are dropped.
        for (int i = 0; null != read && i < read.length && (start + i) < mSections.length; i++) {
          mSections[start + i] = new zSection();
          mSections[start + i].mContent = read[i];
        }

        mEventHandler.sendEmptyMessage(what);
      }
      this.zIsSend = false;
      // Keeps fetching until at least 10 sections, or all of them, are loaded. zIsSend was cleared
      // just above, so this send is not refused.
      if (null != mSections && zReadySections() < 10 && zReadySections() < mSections.length)
        zSync(false, 0);
    }

    @Override
    public int zSendPackage() {
      // Returns -1 when a request is already pending or the reader is closed.
      if (this.zIsSend || IsClose) return -1;
      this.zIsSend = true;
      return super.zSendPackage();
    }
  }

  public void zSetReader(int index) {
    // Example: with 8 sections ready, reading index 4 triggers a fetch because 9 > 8, while index
    // 2 does not.
    if ((index + 5) > zReadySections()) zSync(false, index);
  }

  /**
   * Builds a request for the sections after the ready prefix and sends it unless one is already
   * pending.
   */
  public void zSync(boolean force, int curindex) {
    if (null == mCommStation) return;


    int start = zReadySections();
    // This default is kept when the total is still unknown, because zSections then throws before
    // count is reassigned.
    int count = 2;
    try {
      count = zSections() - start;
      // When nothing is left to load, only a forced sync asks again, for zDEFAULT_REQUEST_CNT
      // sections.
      if (count <= 0) {
        if (!force) return;
        count = zBooksRead_V2.zDEFAULT_REQUEST_CNT;
      }
      if (count > zBooksRead_V2.zDEFAULT_REQUEST_CNT) count = zBooksRead_V2.zDEFAULT_REQUEST_CNT;
    } catch (SectionNotReadyException e1) {

    }

    // Extends the range to reach curindex. For example, start 4, count 2 and curindex 10 give
    // count 7, which covers sections 4 to 10.
    if ((start + count) < curindex) count = (curindex - start) + 1;

    // Rechecks mCommStation under the lock because zClose may have cleared it after the first
    // check.
    synchronized (this) {
      if (null == mCommStation) return;
      zBooksRead_V2 pck = (zBooksRead_V2) mCommStation.zGetPackage();
      pck.zClientSetRequest(mPath, mVersion, start, count, mModeSection, mModeAuthor, mModeReader,
          mModeTrans);

      mCommStation.zSendPackage();
    }
  }

  public static class zSection implements Serializable {
    private static final long serialVersionUID = 4570882780755659769L;

    String mContent = null; // 分段的内容
  }

  /**
   * Snapshot written by zClose and read back by the constructor. Null slots are copied too, so
   * gaps in the loaded sections survive a save.
   */
  public static class zSectionsDown implements Serializable {
    private static final long serialVersionUID = -8816693957844242358L;

    /**
     * zSectionsDown 功能: 存储已经下载好的片段。
     */
    public zSectionsDown(String p, long v, zSection[] s) {
      mPath = p;
      mVersion = v;

      if (null == s) return;

      for (zSection it : s)
        mSections.add(it);

    }

    final String mPath; // 文件路径
    final long mVersion; // 版本号
    final java.util.ArrayList<zSection> mSections = new java.util.ArrayList<zSection>(); // 分段的内容
  }

}
