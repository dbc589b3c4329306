/*
 * Fetches a list of downloadable resources, then downloads and unpacks chosen entries.
 * Construction starts a zStation that sends a zResource_V1 request. Its callback merges records
 * that share a name into one entry with several URLs, then posts the result to a Handler, which
 * retries errors for about 30 seconds and reports through zXReaderResourceEvent. zDownLoad runs in
 * an AsyncTask and tries each URL of an entry in turn into a temporary file, which is renamed only
 * when complete. zDownLoadTtsPack then unpacks the archive into the SD directory. The volatile
 * zIsExit flag, set by zClose, is checked by the handler and by both tasks so they stop reporting
 * and copying.
 */
package com.caldara.zpackage.resourcedown;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 资源管理
 * 创建时即获取资源列表，结果通过 zXReaderResourceEvent 返回
 * 释放
 * zres.zClose();
 */
public class ZXReaderResource {
    /**
     * Log tag used by the download task.
     */
    static final  String tag = "zXReaderResource";
    final Context mContext;
    /**
     * Set to null by zClose, after which the list request no longer reports anything.
     */
    zStation mStation;
    /**
     * Calls arrive from the station's Handler; on a connection error the flag tells whether
     * another attempt is being made.
     */
    public static interface zXReaderResourceEvent
    {
        public void zXReaderResourceGet(ArrayList<zResourceData> items);
        public void zXReaderResourceConnectErr(boolean isReCnnectected);
    }

     /**
      * Progress reports come from onProgressUpdate; completion passes the destination file, or
      * null when no URL produced a complete file.
      */
     public static  interface zXReaderResourceDownEvent
     {
        public void zXReaderResourceDownCompleted(zResourceData res,File dest);
        public void zXReaderResourceDownProgress(zResourceData res,long completed,long total);
     }

    /**
     *  多个URL来源 ,name id mUrls[url1,url1]
     */
    public static final class  zResourceData
    {
        public final String name;
        public final String intr;
        private final String format;
        public final int type;
        public final String remark;
        /**
         * Alternative download sources for one name, tried in list order; extra URLs are appended
         * in zStation.OnCallBack.
         */
        private final ArrayList<String> mUrls;
    /**
     * Copies the fields of the first record seen for a name and starts the URL list with that
     * record's URL.
     */
    public zResourceData(zResource_V1.zResourceData it)
    {
        mUrls = new ArrayList<String>();
        this.name = it.name;
        this.intr = it.intr;
        this.format = it.format;
        this.type = it.type;
        this.remark = it.remark;
        mUrls.add(it.url);
    }
    }

    /**
     * Shared by the station handler and every running download task; once true it is never reset.
     */
    volatile boolean zIsExit = false;
    public void zClose()
    {
        // Set first so running downloads stop at their next read and their completion callbacks
        // are suppressed.
        zIsExit = true;
        if(mStation !=null)
        {
            // Detaching the event makes the handler ignore queued messages, so a pending error
            // retry does not resend.
            mStation.mzXReaderResourceEvent = null;
            mStation.zRelease();
            mStation = null;
        }
    }

    public ZXReaderResource(Context context,zXReaderResourceEvent event)
    {
        // Must be assigned before zStation is built, because zStation passes mContext to its base
        // constructor.
        mContext = context;
        mStation = new zStation(event);
    }

    public void zDownLoad(zResourceData res,zXReaderResourceDownEvent event)
    {
        // Each call starts a new task, so several downloads can run at once and share zIsExit.
        new zDownLoadTtsPack(res,event).execute();
    }

    private class zDownLoadTtsPack extends zDownLoad
    {
        public zDownLoadTtsPack(zResourceData res,zXReaderResourceDownEvent event) {
            super(res, event);
        }

        /**
         * Downloads through zDownLoad, then unpacks the resulting archive into the SD directory;
         * the return value is the download result unchanged.
         */
        @Override
        protected String doInBackground(String... params) {
            String r = super.doInBackground(params);
            File sd = zIO.zGetSDFile();
            // Unpacking needs an SD directory and an existing destination file; otherwise only the
            // download result is returned.
            if(sd !=null && sd.getPath() != null && mDest != null && mDest.isFile())
            {
             if(mDest.getPath() != null)
             {
                 if(zIsExit)
                 {
                     // After zClose the file at the destination is deleted instead of unpacked.
                     mDest.delete();
                     return r;
                 }
                 if(r == null) return r; // not downloaded this time: an older file is not unpacked
                String zipFile = mDest.getPath();
                String destination = sd.getPath();
                 try {
                     ZipFile zip = new ZipFile(zipFile);
                     Enumeration<? extends ZipEntry> en = zip.entries();
                     byte[] buffer = new byte[8192];
                     // The trailing separator makes the prefix test exact: with root "/sdcard/",
                     // an entry resolving to "/sdcardX/a" or to "/x" through "../" does not match.
                     String destRoot = new File(destination).getCanonicalPath() + File.separator;
                     while(en.hasMoreElements())
                     {
                        ZipEntry entry = en.nextElement();
                        // Folders are not created from directory entries; they come from mkdirs on
                        // each file's parent.
                        if(entry.isDirectory())
                        {
                           continue;
                        }
                         File file = new File(destination,entry.getName());
                         // 跳过解压到目标目录之外的条目
                         if(!file.getCanonicalPath().startsWith(destRoot))
                         {
                             continue;
                         }
                         InputStream input = zip.getInputStream(entry);
                         if(!(file.getParentFile()).exists())
                         {
                             file.getParentFile().mkdirs();
                         }
                         // FileOutputStream truncates an existing file, so unpacked files replace
                         // earlier copies.
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                         int length = 0;
                         while((length = input.read(buffer)) != -1 )
                         {
                             bos.write(buffer,0,length);
                         }
                         bos.close();
                         input.close();
                     }
                     zip.close();
                 } catch (IOException e1) {
                     // An IOException stops unpacking at the failing entry; entries already
                     // written stay on disk.
                     e1.printStackTrace();
                 }
             }
            }
            return r;
        }

    }

    /**
     * Downloads one resource in the background; the result string is the destination path on
     * success, otherwise null.
     */
    private class zDownLoad extends AsyncTask<String,Integer,String>
    {
        final zResourceData mRes;
        /**
         * Volatile because the background thread writes the sizes and onProgressUpdate reads them
         * on the UI thread.
         */
        volatile long mSizeTotal = 0;
        volatile long mSizeCompleted = 0;
        final zXReaderResourceDownEvent mEvent;
        final File mDest;
        public zDownLoad(zResourceData res,zXReaderResourceDownEvent event) {
            mRes = res;
            mEvent = event;
            File dres =  zIO.zGetPathDataResource();
            if(dres != null && dres.getPath() != null)
            {
                // Name and format are joined with no separator, so name "voice" and format ".zip"
                // give ".../voice.zip".
                File dest = new File(dres.getPath() + "/" + mRes.name + mRes.format);
                // A destination that resolves outside the resource directory leaves mDest null,
                // and doInBackground then returns null at once.
                mDest = zIsInside(dres, dest) ? dest : null;
            }
            else
            {
                mDest = null;
            }
        }

        /**
         * True only when the file's canonical path lies strictly under base; an IOException counts
         * as outside.
         */
        private boolean zIsInside(File base, File file)
        {
            try {
                String root = base.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(root);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Without a destination or any URL, nothing is downloaded and the completion callback
            // receives null.
            if (mDest == null || mDest.getPath() == null || mRes == null || mRes.mUrls == null || mRes.mUrls.size() <= 0) {
                return null;
            }
                // Data goes to a ".zx" sibling first, so the destination only ever holds a file
                // that passed the size check.
                File tmpfile = new File(mDest.getPath() + ".zx");
                String done = null;
                // URLs are tried in order until one yields a complete file; an exception moves on
                // to the next URL.
                for (String surl : mRes.mUrls) {
                    try {
                        URL url = new URL(surl);
                        URLConnection connection = url.openConnection();
                        if (connection != null) {
                            connection.connect();
                            long lenghtOfFile = connection.getContentLength();
                            // getContentLength is -1 when the size is unknown, so such sources are
                            // skipped, since completeness could not be checked.
                            if (lenghtOfFile > 0) {
                                InputStream snetinput = url.openStream();
                                if (snetinput != null) {
                                    mSizeTotal = lenghtOfFile;
                                    InputStream input = new BufferedInputStream(snetinput);
                                    OutputStream output = new FileOutputStream(tmpfile);
                                    byte data[] = new byte[1024];
                                    long total = 0;
                                    long count = 0;
                                    while ((count = input.read(data)) != -1) {
                                        // On zClose the copy stops; the short temp file then fails
                                        // the size check below and is not renamed.
                                        if (zIsExit) {
                                            break;
                                        }
                                        total += count;
                                        mSizeCompleted = total;
                                        // Called with no values; onProgressUpdate reads the
                                        // volatile size fields instead.
                                        publishProgress();
                                        output.write(data, 0, (int) count);
                                    }
                                    output.flush();
                                    output.close();
                                    input.close();
                                    // Example: a 5000-byte source that stops at 3000 bytes fails
                                    // here, so the next URL overwrites the same temp file.
                                    if (tmpfile.length() == lenghtOfFile && tmpfile.renameTo(mDest)) {
                                        done = mDest.getPath();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i(tag, "doInBackground exit!");
            return done;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if(mEvent !=null)
            {
                // Reports the bytes copied so far and the advertised total.
                mEvent.zXReaderResourceDownProgress(mRes,mSizeCompleted,mSizeTotal);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Suppressed after zClose, so callers get no completion once they have closed.
            if(mEvent !=null && !zIsExit)
            {
                mEvent.zXReaderResourceDownCompleted(mRes,s != null ? mDest : null);
            }
        }
    }

    class zStation extends zCommStation {
       /**
        * Message codes posted from OnCallBack to mHandler.
        */
       final int zCONNECT_ERR = 1;
       final int zCONNECT_OK = 2;
       final int zCONNECT_NODATA = 3;
       final zResource_V1 mPack;
       volatile zXReaderResourceEvent mzXReaderResourceEvent = null;
       volatile ArrayList<zResourceData> mItems = null;
       /**
        * The Handler is created on the thread that builds zStation, and its messages run on that
        * thread's Looper; mStartMs marks the start of the 30-second retry window.
        */
       Handler mHandler = new Handler()
       {
           final long mStartMs = System.currentTimeMillis();
           @Override
           public void handleMessage(Message msg) {
               if(mzXReaderResourceEvent !=null)
               {
                   switch (msg.what)
                   {
                       case zCONNECT_ERR:
                           // Example: an error 5 s after start reports true and resends; one at 31
                           // s, or after zClose, reports false and stops retrying.
                           if((System.currentTimeMillis() - mStartMs) <= 30000 && !zIsExit)
                           {
                               mzXReaderResourceEvent.zXReaderResourceConnectErr(true);
                               zSendPackage();
                           }
                           else
                           {
                               mzXReaderResourceEvent.zXReaderResourceConnectErr(false);
                           }
                           break;
                       case zCONNECT_OK:
                           // mItems is assigned in OnCallBack before this message is posted, so it
                           // holds the merged list here.
                           mzXReaderResourceEvent.zXReaderResourceGet(mItems);
                           break;
                       case zCONNECT_NODATA:
                           mzXReaderResourceEvent.zXReaderResourceConnectErr(false);
                           break;
                   }
               }
           }
       };
       public zStation(zXReaderResourceEvent event)
       {
          super(mContext, new zResource_V1());
          // Typed view of the package given to the base class, used to read the received resource
          // records.
          mPack = (zResource_V1)mPackage;
          mzXReaderResourceEvent = event;
          // The list request starts as soon as the station exists; results arrive through
          // OnCallBack.
          zSendPackage();
       }

        /**
         * On error, schedules a retry message; on success, merges the records by name and posts OK
         * or NODATA to the handler.
         */
        @Override
        protected void OnCallBack(int PackageID, int ErrId) {
            if(ErrId != zPackageDef.zOK)
            {
                Log.e("zStation", "ErrId=" + ErrId);
                // The one-second delay spaces retries, so about 30 attempts fit in the retry
                // window.
                mHandler.sendEmptyMessageDelayed(zCONNECT_ERR, 1000);
            }
            else
            {
                zResource_V1.zResourceData[] r = mPack.zGetClientResource();
                if(r !=null)
                {
                    ArrayList<zResourceData> items = new ArrayList<zResourceData>();
                    zResourceData d = null;
                    // Records with equal names merge: A(url1), B(url2), A(url3) become
                    // A[url1,url3] and B[url2], and the first A's other fields are kept.
                    for(zResource_V1.zResourceData it : r)
                    {
                        d = null;
                        for(zResourceData td : items)
                        {
                            if(it.name.equals(td.name))
                            {
                                d = td;
                                break;
                            }
                        }
                        if(d == null)
                        {
                            d = new zResourceData(it);
                            items.add(d);
                        }
                        else
                        {
                            d.mUrls.add(it.url);
                        }
                    }
                    // An empty record array gives no entries and is reported as NODATA rather than
                    // as an empty list.
                    if(items.size() <=0)
                    {
                        mItems = null;
                        mHandler.sendEmptyMessage(zCONNECT_NODATA);
                    }
                    else
                    {
                        mItems = items;
                        mHandler.sendEmptyMessage(zCONNECT_OK);
                    }
                }
                else
                {
                    mHandler.sendEmptyMessage(zCONNECT_NODATA);
                }
            }
        }
    }
}
