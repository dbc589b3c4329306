/*
 * Unpacks a downloaded advertisement package, a zip archive, into a sibling directory named after
 * it with ".ddd" appended, and parses the "intr" descriptor found inside. zunzip returns the
 * listing of an existing non-empty extraction directory, otherwise recreates the directory and
 * extracts into it with unzip. zIntr.zGet reads the first <vinfo> block of key="value" lines from
 * the descriptor into a zIntr, whose getters ZAdvManager uses to set type, title, link, video and
 * audio.
 */
package com.caldara.zpackage.advertisement.v2;

import android.util.Log;

import com.caldara.terminal.io.zIO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZAdvUtil {
	public static final String ZADVDIR = ".ddd";
	public static final String ZADVFILEINTR ="intr";
	public static final String ZTYPE_IMAGE ="image";
	public static final String ZTYPE_GIF ="gif";
	public static final String ZTYPE_VIDEO ="video";
	 /**
	   * takes a .zip-file and extracts it into the specified directory.
	   */
	  public static void unzip(final String zipFile, final String destination) throws IOException {
	    ZipFile zip = new ZipFile(zipFile);
	    
	    final Enumeration<? extends ZipEntry> en = zip.entries();
	    final byte[] buffer = new byte[8192];
	    // The trailing separator keeps a sibling such as "/a/dest2" from passing the prefix check
	    // meant for "/a/dest".
	    final String destCanonical = new File(destination).getCanonicalPath() + File.separator;
	    while (en.hasMoreElements()) {
	      final ZipEntry entry = en.nextElement();
	      
	      // Directory entries are skipped; parent folders are created from the file entries' own
	      // paths below.
	      if (!entry.isDirectory()) {      	
	        File file = new File(destination, entry.getName());
	        // skip entries that would be written outside the destination directory
	        if (!file.getCanonicalPath().startsWith(destCanonical))
	          continue;

	        final InputStream input = zip.getInputStream(entry);
	        
	        if (!file.getParentFile().exists())
	          file.getParentFile().mkdirs();
	        
	        int length;
	        final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
	        while ((length = input.read(buffer)) != -1) {
	          bos.write(buffer, 0, length);
	        }
	        bos.close();
	        input.close();
	      }
	    }
	    zip.close();
	  }

	  /**
	   * Returns the files of the extracted package, or null when res is null, a path is
	   * unavailable or extraction throws.
	   */
	  public static File[] zunzip(String res) {
			if(res == null) return null;
			File resf = zIO.zGetPathAdvertisement(res);
			if(resf==null || resf.getPath()==null) return null;
			String rf =zIO.zGetPathAdvertisement();
			if(rf==null) return null;
			File dirff = new File(rf+ "/"+res+ZADVDIR);
			File[] sr =null;
			// Example: res "12" maps to "<advertisement dir>/12.ddd"; if it already holds files
			// they are returned without unzipping again.
			if(dirff.exists() && dirff.isDirectory()){
				sr = dirff.listFiles();
				if(sr != null && sr.length>0) return sr;
			}
			// delete clears an empty directory or a plain file of that name so mkdirs can create
			// the folder.
			dirff.delete();
			dirff.mkdirs();
			try {
				unzip( resf.getPath(), dirff.getPath());
				sr = dirff.listFiles();
			} catch (IOException e) {
				e.printStackTrace();
				sr = null;
			}
			return sr;
		}

	  public static class zIntr{
			private static final String tag = "zAdvIntr";
			private static final String cVersion = "<v1.0>";
			private static final String cStart = "<vinfo>";
			private static final String cEnd = "</vinfo>";
			private static final String cType = "type";
			private static final String cName = "name";
			private static final String cUrl = "uri";
			private static final String cvideo = "video";
			private static final String caudio = "audio";
			private static final String cArgi = "argi";
			private static final String cArgs = "args";
			private String mType = null;
			private String mName = null;
			private String mVideo = null;
			private String mAudio = null;
			private int[] mArgi = null;
			private String[] mArgs = null;
			private String mUrl = null;
			public zIntr(String type,String url,String name,String video,String audio,int[] argi,String[] args){
				mType = type;
				mUrl = url;
				mName = name;
				mVideo = video;
				mAudio = audio;
				mArgi = argi;
				mArgs = args;
			}
			public String zGetName(){ return mName;}
			public String zGetType(){ return mType;}
			public String zGetAudio(){ return mAudio;}
			public String zGetVideo(){ return mVideo;}
			public String zGetUrl(){ return mUrl;}
			public int[] zGetArgi(){ return mArgi;}
			public String[] zGetArgs(){ return mArgs;}
			/**
			 * Returns null for a missing or unreadable file or a read error, and also when no line
			 * starting or ending with <vinfo> is found.
			 */
			public static zIntr zGet(File file){
				if(file==null || !file.isFile()) return null;
				BufferedReader ffp = null;
				try {
					ffp= new BufferedReader(new FileReader(file));
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return null;
				}
				String strline = null;
				zIntr r = null;
				try {
					strline = ffp.readLine();
					// A wrong first line is only logged; parsing still continues.
					if(strline==null || !strline.endsWith(cVersion)){
						Log.e(tag,"file err line 1:" + file.getPath());
					}
					String strline1;
					while((strline1=ffp.readLine())!=null){
						// Lines before the block start are skipped; the marker may begin or end
						// the line.
						if(!strline1.startsWith(cStart) && !strline1.endsWith(cStart)){
							continue;
						}
						String type = null;
						String name = null;
						String video = null;
						String audio = null;
						String url = null;
						ArrayList<Integer> argi = new ArrayList<Integer>();
						ArrayList<String> args = new ArrayList<String>();
						String strline2;
						while((strline2 =ffp.readLine())!=null){
							// If the file ends without </vinfo>, the values collected so far still
							// form the result.
							if(strline2.startsWith(cEnd) || strline2.endsWith(cEnd)){
								break;
							}
							// each entry has the form key="value"
							int pos = strline2.indexOf('=');
							if(pos<0) continue;
							String id = strline2.substring(0, pos);
							pos = strline2.indexOf('"');
							if(pos<0) continue;
							int pose =strline2.lastIndexOf('"');
							// The value runs from the first to the last quote, so inner quotes are
							// kept; a single quote is skipped and "" gives an empty value.
							if(pose<0 || pose < (pos+1)) continue;
							String content = strline2.substring(pos+1,pose);
							// Keys are matched by suffix, so a key such as x-type also counts as
							// type.
							if(id.endsWith(cType)){
								type = content;
							}else if(id.endsWith(cName)){
								name = content;
							}else if(id.endsWith(cUrl)){
								url = content;
							}else if(id.endsWith(cvideo)){
								video = content;
							}else if(id.endsWith(caudio)){
								audio = content;
							}else if(id.endsWith(cArgi)){
								try {
									// argi may repeat and is kept in order; a non-integer value is
									// logged and dropped.
									argi.add(Integer.parseInt(content));
								} catch (NumberFormatException e) {
									Log.e(tag,"NumberFormatException : " + content + file.getPath());
								}
							}else if(id.endsWith(cArgs)){
								args.add(content);
							}else{
								Log.e(tag,"Err flag :" + id);
							}
						}
						int[] zargi = new int[argi.size()];
						for(int i=0;i<zargi.length;i++) zargi[i] = argi.get(i);					
						String[] zargs = new String[args.size()];
						for(int i=0;i<zargs.length;i++) zargs[i] = args.get(i);	
						r = new zIntr(type,url,name,video,audio,zargi,zargs);
						// Only the first <vinfo> block is used.
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					try { ffp.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				return r;
			}
		}
}
