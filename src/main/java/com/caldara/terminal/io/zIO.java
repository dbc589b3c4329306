/*
 * Finds the app's folder tree under the external-storage root and, when it is missing, rebuilds it
 * from other sources on the card or in the app's assets. Most path getters need the storage to be
 * mounted, then build a path under the "xreader" root and sometimes create it. zFileDirXReader
 * tries its recovery steps in a fixed order and calls zRoleInfo.zListRoles() after each one; the
 * first non-null result ends the search. Files written through zObject go under the folder that
 * zGetPathData returns, and their bytes are keyed with zObjectKey.
 */
package com.caldara.terminal.io;

import android.content.Context;
import android.os.Environment;

import com.melritix.zRoleInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class zIO {
    
    /**
     * Name of the app folder directly under the external-storage root. It is also the name prefix
     * of the zip entries taken in zFileDirXReader and, with ".zip" added, the name of the asset
     * archive.
     */
    private static final String ROOT_PATH = "xreader";
    
    /**
     * Key string that zObject.zSaveFile and zObject.zReadFile pass to zEncodeKey, so files written
     * with one value can only be read back with the same value.
     */
    public static final String zObjectKey = "OBJECT_KEY_PLACEHOLDER";
    
    public static final String zXReaderDevelopers = "xReaderDevelopers";
    public static final String zXReader_Zh = "X-Reader";
    
    public static class KEYS {
        public static final String sKeyNetIds = "sKeyNetIds";
        public static final String sKeyNetUserName = "sKeyNetUserName";
    }
    public static class zListArray<T> {
        /**
         * Copies min(list.size(), array.length) items from the front of the list. With 5 items and
         * an array of length 3, only the first 3 are copied. With 2 items and length 3, slot 2
         * keeps its old value. Returns null if either argument is null, otherwise the same array
         * instance that was passed in.
         */
        public T[] zList2Array(ArrayList<T> list, T[] array) {
            if (list == null || array == null) {
                return null;
            }
            final int count = (list.size() > array.length ? array.length : list.size());
            for (int i = 0; i < count; i++) {
                array[i] = list.get(i);
            }
            return array;
        }
    }
    
    /**
     * Returns only the first line of the asset "data/zlabel". It returns "" when the context is
     * null, when the asset is empty, or when opening or reading it throws an IOException.
     */
    public final static String zGetLabel(Context context) {
        String label = "";
        try {
            if (context != null) {
                InputStream in = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader reader = null;
                String line = "";
                in = context.getAssets().open("data/zlabel");
                inputStreamReader = new InputStreamReader(in);
                reader = new BufferedReader(inputStreamReader);
                if ((line = reader.readLine()) != null) {
                    label += line;
                }
                
                reader.close();
                inputStreamReader.close();
                in.close();
            }
        }
        catch (IOException e) {
            label = "";
            e.printStackTrace();
        }
        return label;
    }
    
    /**
     * Returns null unless the external storage state is MEDIA_MOUNTED.
     */
    public final static File zGetSDFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * Returns a log path only if the "xreader" root already exists. The "data/log" folder itself
     * is neither checked nor created.
     */
    public static String zGetCrashExceptiionPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File file = new File(sdDir.getPath() + "/" + zIO.ROOT_PATH);
                if (!file.exists()) {
                    return null;
                }
                return sdDir.getPath() + "/" + zIO.ROOT_PATH + "/data/log";
            }
        }
        return null;
    }

    /**
     * Returns null unless the named entry exists as a regular file, so a directory with that name
     * counts as absent.
     */
    public static File zGetPathAdvertisement(String localImageName) {
        File file = null;
        String dirPath = zGetPathAdvertisement();
        if (dirPath != null && localImageName != null) {
            File path = new File(dirPath + "/" + localImageName);
            if (path.exists() && path.isFile()) {
                file = path;
            }
        }
        return file;
    }

    /**
     * Needs the root folder to exist already; it creates only "data/adv". It returns null if
     * mkdirs fails and the folder still does not exist.
     */
    public static String zGetPathAdvertisement() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File file = new File(sdDir.getPath() + "/" + zIO.ROOT_PATH);
                if (!file.exists()) {
                    return null;
                }
                file = new File(sdDir.getPath() + "/" + zIO.ROOT_PATH + "/data/adv");
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (file != null && file.exists() && file.getPath() != null) {
                    return file.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Unlike the ad and data getters, this one neither checks nor creates "tts"; it only checks
     * that the root exists.
     */
    public static String zGetPathRole() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File file = new File(sdDir.getPath() + "/" + zIO.ROOT_PATH);
                if (!file.exists()) {
                    return null;
                }
                return sdDir.getPath() + "/" + zIO.ROOT_PATH + "/tts";
            }
        }
        return null;
    }
    
    /**
     * Does not check the root first. mkdirs creates the whole chain, including "xreader" itself,
     * so zObject can save even before the tree has been restored.
     */
    public static File zGetPathData() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File path = new File(sdDir.getPath() + "/" + ROOT_PATH + "/data");
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (path != null && path.exists() && path.getPath() != null) {
                    return path;
                }
            }
        }
        return null;
    }
    
    public static File zGetPathDataResource() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File path = new File(sdDir.getPath() + "/" + ROOT_PATH + "/data/res");
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (path != null && path.exists() && path.getPath() != null) {
                    return path;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true as soon as zRoleInfo.zListRoles() gives a non-null result. The steps are tried
     * in this order: it may already be in place, then a nested "xreader" folder is moved up, then
     * a zip on the card is unpacked, then the bundled asset zip is unpacked. A recovery step that
     * fails only logs its error, and the method goes on to the next step.
     */
    public static boolean zFileDirXReader(Context context) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) {
            return false;
        }
        File sdDir = Environment.getExternalStorageDirectory();
        if (sdDir == null || sdDir.getPath() == null) {
            return false;
        }
        File file = null;
        String filePath = null;
        filePath = sdDir.getPath() + "/" + ROOT_PATH;
        // check xReader status
        if (zRoleInfo.zListRoles() != null) {
            return true;
        }
        // listFiles returns null when the root cannot be listed, and then no recovery is possible.
        File[] files = sdDir.listFiles();
        if (files == null) {
            return false;
        }
        // move an xreader folder found one level down to the SD card root
        for (File f : files) {
            if (f.isDirectory()) {
                file = new File(f.getAbsolutePath() + "/" + ROOT_PATH);
                if (file.isDirectory()) {
                    // Only the first subfolder holding an "xreader" directory is moved, and the
                    // result of renameTo is not checked. The roles check that follows decides
                    // whether the move worked.
                    file.renameTo(new File(filePath));
                    break;
                }
            }
        }
        // check xReader status
        if (zRoleInfo.zListRoles() != null) {
            return true;
        }
        // look for a zip on the SD card that contains an xreader folder
        String zipxreader = null;
        // Scans the top-level files ending in ".zip" and stops at the first archive that has an
        // explicit directory entry under "xreader/". An archive that lists only file entries is
        // not detected here.
        for (File f : files) {
            if (zipxreader != null) {
                break;
            }
            if (f.isFile() && f.getPath().endsWith(".zip")) {
                try {
                    ZipFile zip = new ZipFile(f);
                    Enumeration<?> en = zip.entries();
                    ZipEntry ze = null;
                    while (en.hasMoreElements()) {
                        ze = (ZipEntry) en.nextElement();
                        if (ze.isDirectory() && ze.getName().startsWith(ROOT_PATH + "/")) {
                            zipxreader = f.getPath();
                            break;
                        }
                    }
                    zip.close();
                }
                catch (ZipException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // unpack the xreader entries of the zip found
        if (zipxreader != null) {
            try {
                ZipFile zip = new ZipFile(zipxreader);
                Enumeration<?> en = zip.entries();
                byte[] buffer = new byte[8192];
                while (en.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) en.nextElement();
                    // Entries are matched on the bare "xreader" prefix and resolved against the
                    // card root. For example, the entry "xreader/tts/a.bin" is written to
                    // <root>/xreader/tts/a.bin.
                    if (!ze.isDirectory() && ze.getName().startsWith(ROOT_PATH)) {
                        File out = new File(sdDir.getPath(), ze.getName());
                        // Skips any entry whose canonical path falls outside the card root, such
                        // as "xreader/../../x".
                        if (!zIsInsideDir(sdDir, out)) {
                            continue;
                        }
                        InputStream in = zip.getInputStream(ze);
                        // Parent folders are created for each file, because directory entries are
                        // never extracted.
                        if (!out.getParentFile().exists()) {
                            out.getParentFile().mkdirs();
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
                        int length;
                        // Copies the entry in 8192-byte chunks until read returns -1.
                        while ((length = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                        }
                        bos.close();
                        in.close();
                    }
                }
                zip.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // check xReader status
        if (zRoleInfo.zListRoles() != null) {
            return true;
        }
        // unpack the default xreader.zip from the assets
        if (context != null) {
            try {
                InputStream in = context.getAssets().open(ROOT_PATH + ".zip");
                ZipInputStream zis = new ZipInputStream(in);
                byte[] buffer = new byte[8192];
                for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                    if (!ze.isDirectory()) {
                        File out = new File(sdDir.getPath(), ze.getName());
                        if (!zIsInsideDir(sdDir, out)) {
                            continue;
                        }
                        if (!out.getParentFile().exists()) {
                            out.getParentFile().mkdirs();
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
                        int length;
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this loop copies exactly one entry before getNextEntry moves on.
                        while ((length = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                        }
                        bos.close();
                    }
                }
                zis.close();
                in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Success depends only on whether the roles can now be listed, not on whether any
        // extraction step ran.
        return (zRoleInfo.zListRoles() != null);
    }

    /**
     * Resolves ".." and symbolic links through canonical paths. The separator is added so that a
     * root "/sdcard" does not match "/sdcard2/x". An IOException here leaves the loop and ends the
     * whole extraction pass.
     */
    private static boolean zIsInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
