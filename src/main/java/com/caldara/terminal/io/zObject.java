/*
 * Saves and restores an object's state as a file under zIO.zGetPathData(), keyed with
 * zIO.zObjectKey. Subclasses give the file name, an optional subfolder, and the code that writes
 * and reads fields through Data streams. zSave serializes into memory and then calls zSaveFile,
 * which keys the bytes. zLoad calls zReadFile, which reverses the keying, and then deserializes.
 * zDelete removes the file. All three build the path the same way, so zName and zCreatePackage
 * must return stable values.
 */
package com.caldara.terminal.io;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class zObject {
    private static final String LOG_TAG = "zObject";
    
    /**
     * Reversible byte scrambling. Byte i of the data is shifted by key byte i mod key length, and
     * the data array is changed in place.
     */
    public static class zEncodeKey {
        private final String mKey;
        
        public zEncodeKey(final String key) {
            mKey = key;
        }
        
        /**
         *客户数据加密算法
         *@param clientData -客户数据
         */
        public byte[] zEncrypt(byte[] clientData) {
            if (clientData == null) {
                return null;
            } else {
                if (mKey == null) {
                    return clientData;
                }
                final byte[] key = mKey.getBytes();
                int keyLength = 0;
                // A null key, an empty key or empty data returns the input unchanged.
                if (key == null || (keyLength = key.length) <= 0 || clientData.length <= 0) {
                    return clientData;
                }
                int j = 0;
                // With key bytes {1, 2} and data {10, 20, 30}, the result is {11, 22, 31}, because
                // j wraps back to 0 after the last key byte.
                for (int i = 0; i != clientData.length; i++) {
                    if (j >= keyLength) {
                        j = 0;
                    }
                    // Byte addition wraps modulo 256, so zDecrypt's subtraction restores every
                    // value exactly.
                    clientData[i] += key[j++];
                }
                return clientData;
            }
        }
        
        /**
         *客户数据解密算法
         *@param clientData -客户数据
         */
        public byte[] zDecrypt(byte[] clientData) {
            if (clientData == null) {
                return null;
            } else {
                if (mKey == null) {
                    return clientData;
                }
                final byte[] key = mKey.getBytes();
                int keyLength = 0;
                if (key == null || (keyLength = key.length) <= 0 || clientData.length <= 0) {
                    return clientData;
                }
                int j = 0;
                for (int i = 0; i != clientData.length; i++) {
                    if (j >= keyLength) {
                        j = 0;
                    }
                    clientData[i] -= key[j++];
                }
                return clientData;
            }
        }
    }
    
    
    /**
     * Overwrites the file with the keyed bytes. Because the keying is done in place, the caller's
     * data array holds the keyed bytes after this call.
     */
    public static void zSaveFile(File file, byte[] data) {
        if (file == null || file.getPath() == null || data == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            new zEncodeKey(zIO.zObjectKey).zEncrypt(data);
            fos.write(data);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static byte[] zReadFile(File file) {
        if (file == null || file.getPath() == null) {
            return null;
        }
        FileInputStream fis = null;
        // Sizes the buffer from file.length(). A missing file gives length 0, and the
        // FileInputStream constructor then fails, so the method returns null.
        byte[] data = new byte[(int) file.length()];
        try {
            fis = new FileInputStream(file);
            // Expects the whole file in a single read call. A shorter read is turned into an
            // IOException, so the method returns null.
            if (fis.read(data) != data.length) {
                throw new IOException();
            }
            new zEncodeKey(zIO.zObjectKey).zDecrypt(data);
            return data;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Does nothing when the file does not exist, so subclass fields keep their current values. The
     * boolean returned by zDeserialize is ignored.
     */
    public void zLoad() {
        final File dataDir = zIO.zGetPathData();
        if (dataDir == null) {
            Log.e(LOG_TAG, "zIO.zGetPathData err\n");
            return;
        }
        String pathname = zCreatePackage();
        // With package "books" and name "cfg", the file is <data>/books/cfg; with no package, it
        // is <data>/cfg.
        if (pathname == null) {
            pathname = "/" + zName();
        } else {
            pathname = "/" + pathname + "/" + zName();
        }
        File file = new File(dataDir.getPath() + pathname);
        if (file.exists()) {
            byte[] data = zReadFile(file);
            if (data != null) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try
                {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    zDeserialize(dis);
                    dis.close();
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A file that fails to deserialize is deleted, so the next zLoad starts from
                    // defaults instead of failing again.
                    file.delete();
                }
            }
        }
    }
    
    public void zDelete() {
        final File dataDir = zIO.zGetPathData();
        if (dataDir == null) {
            Log.e(LOG_TAG, "zIO.zGetPathData err\n");
            return;
        }
        String pathname = zCreatePackage();
        if (pathname == null) {
            pathname = "/" + zName();
        } else {
            pathname = "/" + pathname + "/" + zName();
        }
        File file = new File(dataDir.getPath() + pathname);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Only this method creates the package subfolder, because zLoad and zDelete only read or
     * remove what already exists. The boolean returned by zSerialize is ignored, and whatever
     * bytes were buffered are saved.
     */
    public void zSave() {
        final File dataDir = zIO.zGetPathData();
        if (dataDir == null) {
            Log.e(LOG_TAG, "zIO.zGetPathData err\n");
            return;
        }
        String pathname = zCreatePackage();
        if (pathname == null) {
            pathname = "/" + zName();
        } else {
            String dirPath = dataDir.getPath() + "/" + pathname;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            pathname = "/" + pathname + "/" + zName();
        }
        File file = new File(dataDir.getPath() + pathname);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            zSerialize(dos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        zSaveFile(file, baos.toByteArray());
        try
        {
            dos.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The default null puts the file directly in the data folder.
     */
    protected String zCreatePackage() {
        return null;
    }
    
    protected abstract String zName();
    
    protected abstract boolean zDeserialize(DataInputStream dis) throws IOException;
    
    protected abstract boolean zSerialize(DataOutputStream dos) throws IOException;
    
}
