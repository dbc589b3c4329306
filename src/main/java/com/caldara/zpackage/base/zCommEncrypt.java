package com.caldara.zpackage.base;

/**
 * 描述:加密类 如需增加加密方式可以同步修改如下两个函数。 zEncryptV? zDecryptV?
 */

public final class zCommEncrypt {

  private static final byte[] zBytesKey = "ENCRYPTION_KEY_PLACEHOLDER"
      .getBytes();

  /**
   * 
   * 功 能: 加密 参 数: zBytes 字节串 返 回: NULL - 参数错误
   */
  public static final byte[] zEncryptV1(final byte[] zBytes) {
    if (null == zBytes) return null;

    final byte[] kk = zBytesKey;
    if (null == kk || kk.length <= 0 || zBytes.length <= 0) return zBytes;
    int kt = 0;
    for (int i = 0; i < zBytes.length; i++) {
      if (kt >= kk.length) kt = 0;
      zBytes[i] += kk[kt++]; // 字节累加加密,key循环用
    }
    return zBytes;
  }

  /****
   * 功 能: 解密 参 数: zBytes - 待解密数据 返 回: null 参数无效
   */
  public static final byte[] zDecryptV1(final byte[] zBytes) {
    if (null == zBytes) return null;

    final byte[] kk = zBytesKey;
    if (null == kk || kk.length <= 0 || zBytes.length <= 0) return zBytes;
    int kt = 0;
    for (int i = 0; i < zBytes.length; i++) {
      if (kt >= kk.length) kt = 0;
      zBytes[i] -= kk[kt++]; // 字节累减解密，key循环用
    }

    return zBytes;
  }

}
