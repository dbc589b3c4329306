/*
 * Read request and reply for a book's sections, registered under the package name "zBR_V1".
 * sRequest carries the path, the first section, how many sections to read and four mode values.
 * sResponse carries the first section returned, the file's total section count and the section
 * texts. Each class writes and reads its fields in one fixed order through the Data streams
 * supplied by zPackageBase, so both sides of the exchange must keep that order.
 */
package com.caldara.zpackage.book;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 描述:读取数据。
 * 
 * 请求格式: String mPath; //读取的文件路径 int section_start; //分片起始位置
 * int section_length; //分片长度 int vtm_mode_section; //语音对象 int vtm_mode_author; //声音对象
 * int vtm_mode_reader; //阅读器 int vtm_mode_trans; //翻译方式
 * 
 * 应答格式: int section_start; //分片起始位置（请求返回） int
 * file_sections; //文件总分片数 List<String> sections //分片内容
 */

public final class zBooksRead_V1 extends zPackage {

  public final static String NAME = "zBR_V1";

  public final static int VTM_READ_ALL = 0; // 全部读
  public final static int VTM_READ_EMPH = 1; // 突出显示
  public final static int VTM_READ_NONE = 2; // 停止读

  /**
   * One request object and one response object per package, reused for every send. Callers fill
   * msRequest before sending and read msResponse after the callback.
   */
  private sRequest msRequest = new sRequest();
  private sResponse msResponse = new sResponse();

  @Override
  public String zGetPackageName() {
    return NAME;
  }

  @Override
  public zRequest zGetRequestPackage() {
    return msRequest;
  }

  @Override
  public zResponse zGetResponsePackage() {
    return msResponse;
  }

  public final class sResponse extends zResponse {
    public ArrayList<String> mSections = null;
    public int msection_start = 0;
    public int mfile_sections = 0;

    @Override
    public boolean zDeserialize(DataInputStream dis) // 反序列化
    {
      boolean ret = false;
      try {
        // Reads in the same order zSerialize writes: start, total, list length, then one UTF
        // string per section.
        this.msection_start = dis.readInt();
        this.mfile_sections = dis.readInt();
        int slen = dis.readInt();
        // A fresh list on every call, so sections from an earlier reply are not kept.
        mSections = new ArrayList<String>();
        while (slen-- > 0)
          mSections.add(dis.readUTF());
        // Reached only when every field was read. A short stream raises EOFException, which is an
        // IOException, and the method returns false.
        ret = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return ret;
    }

    @Override
    public boolean zSerialize(DataOutputStream dos) // 序列化
    {
      boolean ret = false;
      int slen = 0;
      // A null list is written with length 0, which zDeserialize reads back as an empty list
      // rather than null.
      if (null != mSections) slen = mSections.size();
      try {
        dos.writeInt(msection_start);
        dos.writeInt(mfile_sections);
        dos.writeInt(slen);
        if (null != mSections) {
          Iterator<String> it = mSections.iterator();
          // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
          // encoded bytes. One oversized section therefore makes the whole serialization return
          // false.
          while (it.hasNext())
            dos.writeUTF(it.next());
        }
        ret = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return ret;
    }

  }

  public final class sRequest extends zRequest {
    public String mPath = null;
    public int msection_start = 0;
    public int msection_length = 0;
    public int mvtm_mode_section = 0;
    public int mvtm_mode_author = 0;
    public int mvtm_mode_reader = 0;
    public int mvtm_mode_trans = 0;

    public boolean zDeserialize(DataInputStream dis) // 反序列化
    {
      boolean ret = false;
      try {
        this.mPath = dis.readUTF();
        this.msection_start = dis.readInt();
        this.msection_length = dis.readInt();
        this.mvtm_mode_section = dis.readInt();
        this.mvtm_mode_author = dis.readInt();
        this.mvtm_mode_reader = dis.readInt();
        this.mvtm_mode_trans = dis.readInt();
        ret = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return ret;
    }

    /**
     * When this returns false, zPackageBase.zSerialize returns null and zComm leaves this request
     * out of the batch.
     */
    public boolean zSerialize(DataOutputStream dos) // 序列化
    {
      boolean ret = false;
      try {
        // Order must match zDeserialize above: path, start, length, then the section, author,
        // reader and trans modes.
        dos.writeUTF(mPath);
        dos.writeInt(msection_start);
        dos.writeInt(msection_length);
        dos.writeInt(mvtm_mode_section);
        dos.writeInt(mvtm_mode_author);
        dos.writeInt(mvtm_mode_reader);
        dos.writeInt(mvtm_mode_trans);
        ret = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return ret;
    }

  }

}
