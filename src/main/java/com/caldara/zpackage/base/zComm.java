/*
 * Batches outgoing requests from registered stations into one binary message, sends it on a
 * background thread through a SOAP call, and routes each reply entry back to its station by
 * package name. Stations join a shared static set when they are constructed. When one calls
 * SendMsg, every other registered station is asked through OnSendMsg whether to join the batch.
 * The batch is written as a count followed by name, length and bytes per request, then encrypted
 * and posted with the ids stored under the "sKeyNetIds" preference. SendThread parses the reply,
 * fills the matching response packages and calls OnCallBack on the stations with the batch id.
 */
package com.caldara.zpackage.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldara.terminal.ksoap2.zKSoap2;
import com.caldara.terminal.ksoap2.zKSoap2TimeOutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 描述:对与 zComm 服务进行通信。
 */

public class zComm {

  private final static String MODULE_NAME = "ZComm"; // 网路通讯WebService的模块名

  private final static String NAME_SPACE = "http://comm.example"; // 网络通讯WebService的命名空间。

  private final Context mContext;

  public zComm(Context context) {
    mContext = context;
  }

  /**
   * Batch id shared by all stations. SendMsg gives the current value to the new batch and then
   * increments it, so ids start at 1.
   */
  private static int mPackageSID = 1; // 当前包ID号，每个MSG自增。

  // 通信通道
  private static Set<zCommStation> mStation = new HashSet<zCommStation>();

  /**
   * Called by the zCommStation constructor. A station stays in the set, and keeps being offered
   * other stations' batches, until zDelStation removes it.
   */
  public static void zAddStation(zCommStation zCS) {
    synchronized (mStation) {
      mStation.add(zCS);
    }
  }

  public static void zDelStation(zCommStation zCS) {
    synchronized (mStation) {
      mStation.remove(zCS);
    }
  }

  /**
   * Returns the batch id that the callbacks for this send will carry. The calling station is
   * always the first entry in the batch.
   */
  public static int SendMsg(zCommStation zCS) {
    ArrayList<zCommStation> mStats = new ArrayList<zCommStation>();
    mStats.add(zCS);
    zCommStation sta = null;
    synchronized (mStation) {
      Iterator<zCommStation> it = mStation.iterator();
      while (it.hasNext()) {
        sta = it.next();
        if (sta == null) break;
        // 其他愿意一同发送的站点
        if (sta != zCS && sta.OnSendMsg(mPackageSID, zCS.zGetPackage().zGetPackageName())) {
          // Reached when another station, shown the batch id and the initiator's package name,
          // returned true from OnSendMsg. The base version returns false, so only stations that
          // override it join.
          mStats.add(sta);
        }
      }
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    if (mStats.size() <= 0) return 0;

    try {
      int written = 0; // entries whose request serialized; the batch's count
      // The count is first written as the station total and is patched at offset 0 below, once the
      // skipped entries are known.
      dos.writeInt(mStats.size());
      Iterator<zCommStation> it = mStats.iterator();
      while (it.hasNext()) {
        zCommStation ssta = it.next();
        zPackage.zRequest request = ssta.zGetPackage().zGetRequestPackage();
        byte[] data = request.zSerialize();
        // zSerialize returns null when the package's own zSerialize reports failure or throws, and
        // that entry is left out. Its station stays in the list, so it can still receive
        // zErrID_NONE after the reply is parsed.
        if (data != null) {
          dos.writeUTF(request.zGetPackageName());
          dos.writeInt(data.length);
          dos.write(data);
          written++;
        }
      }

      dos.close();
      baos.close();

      String ids = "";
      Context context = zCS.zGetContext();
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) ids = prefs.getString("sKeyNetIds", "");
      }

      byte[] bytes = baos.toByteArray();
      // Example: with three stations where one request fails to serialize, the header value 3
      // becomes 2, matching the two entries that follow.
      ByteBuffer.wrap(bytes).putInt(0, written);
      // The context comes from the initiating station and may be null. It is only used to build
      // the SOAP client on the worker thread.
      new SendThread(context, mPackageSID, mStats, ids, bytes).start();


    } catch (IOException e) {
      e.printStackTrace();
    }

    // Post-increment, so the value returned equals the id just handed to SendThread.
    return mPackageSID++;
  }

  /**
   * Encrypts the request bytes in place with zEncryptV1, passes them with the ids to the "commV1"
   * operation, then Base64-decodes and decrypts the reply. A null ids value is sent as the text
   * "null"; a null request or a null reply yields null.
   */
  private byte[] zSComm(String NetIds, byte[] RequestData) throws zKSoap2TimeOutException {
    zKSoap2 ks = new zKSoap2(this.mContext, MODULE_NAME, NAME_SPACE);

    if (NetIds == null) NetIds = "null";
    if (RequestData == null) return null;

    ks.zAddParameter("ids", NetIds);
    ks.zAddParameter("data", zCommEncrypt.zEncryptV1(RequestData));
    Object result = ks.zGetResponse("commV1");
    if (result == null) return null;

    return zCommEncrypt.zDecryptV1(ks.zBase64Decode(result.toString()));
  }

  static class SendThread extends Thread // 发送信息线程
  {
    private String mids = null;
    private byte[] mdata = null;
    private ArrayList<zCommStation> mList = null;
    private int mPacksID = 0;
    private Context mContext = null;

    public SendThread(Context context, int SID, ArrayList<zCommStation> zCS, String ids,
        byte[] data) {
      mContext = context;
      mPacksID = SID;
      mids = ids;
      mdata = data;
      mList = zCS;
    }

    /**
     * Reports one error code to every station still in the list. It is used for the whole batch on
     * failure and, after parsing, for stations the reply did not cover.
     */
    private void zProcBat(int PackageID, int ErrId) {
      if (mList == null) return;
      Iterator<zCommStation> iterator = mList.iterator();
      while (iterator.hasNext()) {
        zCommStation obj = iterator.next();
        obj.OnCallBack(PackageID, ErrId);
      }
    }

    public void run() {
      byte[] ret = null;
      try {
        zComm ncs = new zComm(mContext);
        ret = ncs.zSComm(mids, mdata);
      } catch (zKSoap2TimeOutException e) {
        e.printStackTrace();
        // On a timeout no station gets data; each one is told zErrID_TIMEOUT_LOCAL.
        zProcBat(mPacksID, zPackageDef.zErrID_TIMEOUT_LOCAL); // 本地超时
        mList.clear();
        return;
      }

      // A null reply, whether the server returned nothing or there was no request data, is
      // reported to all stations as zErrID_NONE.
      if (ret == null) {
        zProcBat(mPacksID, zPackageDef.zErrID_NONE); // 服务器无效
        mList.clear();
        return;
      }

      zCommStation cs = null;
      ByteArrayInputStream bais = new ByteArrayInputStream(ret);
      DataInputStream dis = new DataInputStream(bais);
      try {
        // Reply layout: an entry count, then for each entry the package name and an error code,
        // followed by a length and that many payload bytes only when the code is zOK.
        for (int cnt = dis.readInt(); cnt-- > 0;) {
          String name = dis.readUTF();
          cs = null;
          Iterator<zCommStation> iterator = mList.iterator();
          while (iterator.hasNext()) {
            zCommStation ssta = iterator.next();
            if (name.equals(ssta.zGetPackage().zGetPackageName())) {
              cs = ssta;
              // Removing the matched station keeps the final zProcBat from calling it a second
              // time. The loop breaks right after, so the iterator is not advanced past the
              // removal.
              mList.remove(ssta);
              break;
            }
          }
          int ErrId = dis.readInt();
          if (ErrId == zPackageDef.zOK) {
            int dlen = dis.readInt();
            byte[] sda = new byte[dlen];
            dis.read(sda);
            // The payload is decoded into the station's own response object before OnCallBack, so
            // the callback can read the result.
            cs.zGetPackage().zGetResponsePackage().zDeserialize(sda);
          }
          cs.OnCallBack(mPacksID, ErrId);
        }
        dis.close();
        bais.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Stations still listed got no entry in the reply, or parsing stopped on an IOException;
      // they are told zErrID_NONE.
      zProcBat(mPacksID, zPackageDef.zErrID_NONE); // 服务器无效
      mList.clear();
    }

  }

}
