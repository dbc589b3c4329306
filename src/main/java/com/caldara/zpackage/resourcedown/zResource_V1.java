/*
 * Describes the resource-list package: the request has no payload, and the response carries
 * resource records. Each record is written as UTF name, UTF format, int type, UTF URL, UTF intro
 * and UTF remark, preceded by an int count. Client code reads the parsed records through
 * zGetClientResource, and zSetData puts records into the response for serialization.
 */
package com.caldara.zpackage.resourcedown;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * class zResource_V1 extends zPackage
 */
public class zResource_V1 extends zPackage {
    public final static String NAME = "zResource_V1";
    public final static int zTYPE_PACK_TTS = 0;
    public final static int zTYPE_PACK_APK = 1;

    private zSRequest mRequest;
    private zSResponse mResponse;
    public zResource_V1()
    {
        mRequest = new zSRequest();
        mResponse = new zSResponse();
    }


    /**
     * Stores the array in the response holder, which zSerialize writes; the array is not copied.
     */
    public void zSetData(zResourceData[] data)
    {
        mResponse.mItems = data;
    }

    /**
     * 提取客户端一项或多项
     */
    public zResourceData[] zGetClientResource()
    {
        // Null when no response with a positive count has been read.
        return mResponse.mItems;
    }

    @Override
    public String zGetPackageName() {
        return NAME;
    }

    @Override
    public zRequest zGetRequestPackage() {
        return mRequest;
    }

    @Override
    public zResponse zGetResponsePackage() {
        return mResponse;
    }

    /**
     * 资源包结构
     */
    public static final class zResourceData {
        public final String name;   //文件名
        public final String intr;   //文件简介
        public final String format; //后缀名
        public final int type;        //类型
        public final String url;   //下载URL
        public final String remark;     //备注

        /**
         * Argument order (name, url, format, type, intr, remark) differs from the wire order, so
         * callers must match by position; null strings become "".
         */
        public zResourceData (String n,String u,String fo,int ty,String ro,String re)
        {
            n = (n == null)?"":n;
            u = (u == null)?"":u;
            fo = (fo == null)?"":fo;
            ro = (ro == null)?"":ro;
            re = (re == null)?"":re;
            name = n;
            format = fo;
            type = ty;
            url = u;
            intr = ro;
            remark = re;
        }
    }

    class zSRequest extends zRequest
    {
        /**
         * The request carries no data: both directions leave the stream untouched and report
         * success.
         */
        @Override
        public boolean zDeserialize(DataInputStream instream) {
            return true;
        }

        @Override
        public boolean zSerialize(DataOutputStream outstream) {
            return true;
        }
    }

    class zSResponse extends zResponse
    {
        public volatile zResourceData[] mItems = null;
        @Override
        public boolean zDeserialize(DataInputStream instream) {
            try {
               int cnt =  instream.readInt();
               // A count of zero or less leaves mItems null instead of an empty array.
               if(cnt > 0)
               {
                   zResourceData[] items = new zResourceData[cnt];
                   for(int i=0;i < cnt; i++)
                   {
                       String name = instream.readUTF( );
                       String format = instream.readUTF( );
                       int type = instream.readInt();
                       String url = instream.readUTF();
                       String intr = instream.readUTF();
                       String remark = instream.readUTF();
                       // Maps wire fields to the constructor's argument order: url moves to second
                       // place and format to third.
                       items[i] = new zResourceData(name,url,format,type,intr,remark);
                   }
                   // Assigned only after every record is read, so a read error partway leaves the
                   // previous array in place.
                   mItems = items;
               }
               else
               {
                   mItems = null;
               }
                return true;
            } catch (IOException e) {
               e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean zSerialize(DataOutputStream outstream) {
            int cnt = 0;
            if(mItems != null)
            {
                // Counts only non-null entries so the written count matches the records that
                // follow; [a, null, b] writes 2 and two records.
                for(zResourceData it : mItems) if(it != null) cnt++;
            }
            try {
                outstream.writeInt(cnt);
                if(cnt > 0)
                {
                    for(zResourceData it : mItems)
                    {
                        if(it != null)
                        {
                            // A string longer than writeUTF's 65535-byte limit throws, which is
                            // caught and returns false.
                            outstream.writeUTF(it.name);
                            outstream.writeUTF(it.format);
                            outstream.writeInt(it.type);
                            outstream.writeUTF(it.url);
                            outstream.writeUTF(it.intr);
                            outstream.writeUTF(it.remark);
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}
