/*
 * Base for the fixed-size records of the text cache: each subclass reports its byte size and reads
 * or writes its fields at the file's current position using these little-endian helpers. I/O
 * errors are printed rather than thrown, so a failed read yields 0 and a failed write is only
 * logged.
 */
package com.evsalio.background.module.localplayer;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class ZDecoderTxtCacheBase
{
    public abstract int sizeof();
    public abstract void readObject(RandomAccessFile in);
    public abstract void writeObject(RandomAccessFile out);

    /**
     * Writes 4 bytes, least significant first, so 0x01020304 becomes 04 03 02 01.
     */
    public void writeInt(RandomAccessFile raf,int v)
    {
        try
        {
            raf.write(i2b(v));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void writeLong(RandomAccessFile raf,long v)
    {
        try
        {
            raf.write(i2b(v));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the value from 4 little-endian bytes; a short read prints a marker and returns 0,
     * so a truncated record reads as zeros.
     */
    public int readInt(RandomAccessFile raf)
    {
        int r = 0;
        int size = 4;
        byte[] bs = new byte[size];
        try
        {
            if(size == raf.read(bs))
            {
                for(int i = 0; i < bs.length; i++)
                {
                    r = r | ((0xff & bs[i])<<(i*8));
                }
            }
            else
            {
                System.out.println("2err");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Same as readInt over 8 bytes; the 0xffL mask keeps each byte unsigned before the 64-bit
     * shift.
     */
    public long readLong(RandomAccessFile raf)
    {
        long r = 0;
        int size = 8;
        byte[] bs = new byte[size];
        try
        {
            if(size == raf.read(bs))
            {
                for(int i = 0; i < bs.length; i++)
                {
                    r = r | ((0xffL & bs[i])<<(i*8));
                }
            }
            else
            {
                System.out.println("3err");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * The boxed type picks the width: int arguments arrive as Integer and give 4 bytes, long
     * arguments arrive as Long and give 8.
     */
    private byte[] i2b(Number v)
    {
        byte[] b = null;
        if(v == null)
        {
            ;
        }
        else if(v instanceof Integer)
        {
            final int size = 4;
            b = new byte[size];
            final int k = 0xff;
            // Each right shift moves the next higher byte down, and only its low 8 bits are
            // stored.
            long vv = v.intValue();
            for(int i = 0; i < b.length; i++)
            {
                b[i] = (byte)(k & vv);
                vv = vv >> 8;
            }
        }
        else if(v instanceof Long)
        {
            final int size = 8;
            b = new byte[size];
            final long k = 0xffL;
            long vv = v.longValue();
            for(int i = 0; i < b.length; i++)
            {
                b[i] = (byte)(k & vv);
                vv = vv >> 8;
            }
        }
        else
        {
            System.out.println("3err");
        }

        return b;
    }
}
