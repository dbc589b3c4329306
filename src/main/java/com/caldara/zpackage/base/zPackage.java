/*
 * Abstract message pairing a request object and a response object under one package name. zComm
 * writes that name before each request and matches reply entries back to stations by it.
 */
package com.caldara.zpackage.base;

/**
 * 描述:所有请求的抽象类
 */

public abstract class zPackage {

  public int zErrID = zPackageDef.zOK;

  public abstract String zGetPackageName(); // 返回包的名称

  public abstract zPackage.zRequest zGetRequestPackage(); // 返回请求的数据，供系统调用

  public abstract zPackage.zResponse zGetResponsePackage(); // 返回响应的数据，供系统调用

  /**
   * An inner rather than static class, so each request reports the name of the package instance
   * that created it.
   */
  public abstract class zRequest extends zPackageBase // 继承此类做为请求实体传给网络通讯
  {
    public String zGetPackageName() {
      return zPackage.this.zGetPackageName();
    }
  }

  public abstract class zResponse extends zPackageBase // 继承此类做为请求应答
  {
    public String zGetPackageName() {
      return zPackage.this.zGetPackageName();
    }
  }

}
