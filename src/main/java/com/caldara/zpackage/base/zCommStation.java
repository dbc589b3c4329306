/*
 * Base endpoint that registers itself with zComm on construction and carries one package.
 * Subclasses override OnSendMsg to join other stations' batches and OnCallBack to receive results,
 * which arrive on zComm's sending thread.
 */
package com.caldara.zpackage.base;

import android.content.Context;

public class zCommStation {

  protected zPackage mPackage = null;
  private Context mContext = null;

  public zCommStation(Context context, zPackage Package) {
    mContext = context;
    mPackage = Package;
    zComm.zAddStation(this);
  }

  public Context zGetContext() {
    return this.mContext;
  }

  /**
   * Call this when done. Otherwise the static station set keeps this station and keeps offering it
   * batches.
   */
  public void zRelease() {
    zComm.zDelStation(this);
  }

  public zPackage zGetPackage() {
    return mPackage;
  }

  public int zSendPackage() {
    return zComm.SendMsg(this);
  }

  protected void OnCallBack(int PackageID, int ErrId) {/* 实现这个接口，处理消息返回 */
  }

  public boolean OnSendMsg(int PackageID, String PackageName) {
    return false;
  } /* 实现这个接口将是否发送返回 */

}
