/*
 * Error codes passed as ErrId to zCommStation.OnCallBack; zComm decodes a response payload only
 * when the code is zOK.
 */
package com.caldara.zpackage.base;

public class zPackageDef {

  public final static int zOK = 0;

  public final static int zErrID_NULL = 1; // 空对象错误

  public final static int zErrID_BUSY = 2; // 通信异常繁忙（已经请求，未应答）

  public final static int zErrID_NONE = 3; // 服务器未应答


  public final static int zErrID_TIMEOUT_LOCAL = 4;   //本地连接超时

}
