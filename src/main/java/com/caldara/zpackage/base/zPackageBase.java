package com.caldara.zpackage.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 描述:定义所有的传输对象的基类
 */

public abstract class zPackageBase {

  /**
   * 序列化 功能: 将对象序列化成字节流返回给调用者 参数: 返回: null 序列化错误
   */
  public byte[] zSerialize() {
    boolean ret = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      ret = zSerialize(dos);
      dos.close();
      baos.close();
      if (ret) return baos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * zSerialize 功能: 子类实现这个函数，输出和获得数据真实的方式 ，比如网络数据流，文件流等 参数: dos 数据输出流
   */
  public abstract boolean zSerialize(DataOutputStream dos);

  /**
   * 反序列化 功能:通过数据流反序列化 参数:data 数据流字节流接口 返回:false 反序列化错误，true 正常
   */
  public boolean zDeserialize(byte[] data) {
    boolean ret = false;
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try {
      ret = zDeserialize(dis);
      dis.close();
      bais.close();
      if (ret) return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * zDeserialize 功能: 子类实现zSerialize反函数
   * 
   * @param dis 数据流输入
   */
  public abstract boolean zDeserialize(DataInputStream dis);

}
