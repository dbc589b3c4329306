/*
 * Downloads advertisement packages over HTTP into the advertisement directory on one background
 * thread at a time, and reads downloaded packages back as ZAdvT descriptions. ZAdvDown writes into
 * a shared temp file and renames it to the numeric idd once the written size matches the announced
 * length. ZAdvM lists, deletes and unpacks those numerically named files, and persists the title
 * idd through zObject2 under ZAdvV1.ZPACKNAME. ZAdvManager loads the saved ZAdvM when it is built
 * and holds at most one ZAdvDown, closing the previous one before starting another.
 */
package com.caldara.zpackage.advertisement.v2;

import android.net.Uri;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.advertisement.v2.ZAdv_V1.ZADDOWN;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ZAdvManager {

	public static enum ZAdType{
		UNKNOWN,VIDEO,IMAGE,GIF};
		
	/**
	 * Writes to the fixed tmpfile and renames it to the idd only when the download is complete, so
	 * zGetMyIdds, which accepts only numeric names, never lists a partial file.
	 */
	class ZAdvDown extends Thread{
		public static final String TMPFILE = "tmpfile";
		public final int mIdd;
		public final String mUrl;
		/**
		 * Checked after each written chunk; setting it ends the copy loop, and the length check
		 * below then deletes the partial file.
		 */
		public volatile boolean mIsExit =false; 
		public ZAdvDown(int idd,String url){
			mIdd = idd;
			mUrl = url;
		}
		@Override
		public void run() {
			String dir =zIO.zGetPathAdvertisement();
			if(dir==null) return;
			File tf = new File(dir + "/" +TMPFILE);
			// A leftover temp file is removed first; if that delete fails, the exists check below
			// skips the whole download.
			if(tf.exists()) tf.delete();			
			if(!tf.exists()){
				try {
					URL url = new URL(mUrl);
					URLConnection connection = url.openConnection();
			          if(connection==null) return ;
			          connection.connect();
			          long lenghtOfFile = connection.getContentLength();
			          // A missing Content-Length (-1) or an empty body also ends the download with
			          // nothing written.
			          if(lenghtOfFile<=0) return ;
			          // The body is read from a second stream opened by url.openStream, not from
			          // the connection used for the length.
			          InputStream snetinput = url.openStream();
			          if(snetinput ==null) return ;
			          // download the file
			          InputStream input = new BufferedInputStream(snetinput);
			          OutputStream output = new FileOutputStream(tf);

			          byte data[] = new byte[1024];
			          long count;
			          while ((count = input.read(data)) != -1) {
							output.write(data, 0, (int) count);
							synchronized (this) {
								if(mIsExit) break;
							}
			          }
			          output.flush();
			          output.close();
			          input.close();
			          // an incomplete download is discarded
			          if(tf.length()!=lenghtOfFile){
			        	tf.delete();
			        	return;
			          }
			          tf.renameTo(new File(dir + "/" +mIdd));
				} catch (Exception e) {
					e.printStackTrace();
					tf.delete();
				} 
			}	
		}
	
		public boolean zIsDowning(){
			return isAlive();
		}
		
		/**
		 * The flag is seen only between chunks, so join waits until the current read and write
		 * return.
		 */
		public void zClose(){
			synchronized (this) {
				mIsExit = true;
			}
			if(zIsDowning()){try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}}
		}
	}
	/**
	 * Persisted state is only mIddTitle; every change is saved at once by zSetNewIddTitle.
	 */
	static class ZAdvM implements Serializable{
		private static final long serialVersionUID = -4692459556537907773L;
		private int mIddTitle =1;
		public ZAdvM() {}
		public void zSetNewIddTitle(int idd){
			mIddTitle = idd;
			zObject2.zSave(this, ZAdvV1.ZPACKNAME);
		}
		public void zClose(){
			zDeleteAlltmpfile();
		}
		public ZAdvT zGetAdTitle(){
			// A negative title idd means no title advertisement.
			return (mIddTitle<0) ? null : zGetAdvT(mIddTitle);
		}
		public ZAdvT zGetAd(int idd){
			return (idd<0) ? null : zGetAdvT(idd);
		}
		/**
		 * Example: a directory holding files "12", "tmpfile" and "0" plus a folder "7.ddd" yields
		 * [12]. Returns null rather than an empty array when nothing matches.
		 */
		public int[] zGetMyIdds(){
			String dir =zIO.zGetPathAdvertisement();
			if(dir==null) return null;
			File tf = new File(dir);
			File[] subs = tf.listFiles();
			if(subs==null || subs.length<=0) return null;
			ArrayList<Integer> idds = new ArrayList<Integer>();
			for(File f : subs){
				if(f.isFile()){
					try {
						int i = Integer.parseInt(f.getName());
						if(i>0) idds.add(i);
					} catch (NumberFormatException e) {
						// not a downloaded advertisement
					}
				}
			}
			if(idds.size()<=0) return null;
			int[] r = new int[idds.size()];
			for(int i =0;i<r.length;i++) r[i] = idds.get(i);
			return r;
		}
		public void zDeleteIdds(int[] idds){
			if(idds==null || idds.length<=0) return;
			String dir =zIO.zGetPathAdvertisement();
			if(dir==null) return;
			File tf = new File(dir);
			File[] subs = tf.listFiles();
			if(subs==null || subs.length<=0) return;
			ArrayList<String> names = new ArrayList<String>();
			// Idds are matched against file names as plain decimal strings, so "012" would not
			// match 12.
			for(int idd: idds) names.add(""+idd);
			for(File f:subs){
				if(f.isFile()){
					for(String na:names){
						if(na.equals(f.getName())){
							f.delete();
							// Each idd deletes at most one file; the break right after remove
							// keeps the for-each from advancing over a modified list.
							names.remove(na);
							break;
						}
					}
				}
			}		
		}
		/**
		 * Removes every subdirectory, which includes the extracted "<idd>.ddd" folders, and keeps
		 * the package files themselves.
		 */
		private void zDeleteAlltmpfile(){
			String path = zIO.zGetPathAdvertisement();
			if(path==null) return;
			File advd = new File(path);
			File[] fs = advd.listFiles();
			if(fs==null) return;
			for(File f : fs){
				if(f.isDirectory()) zDeleteDirOrFile(f);
			}
		}
		/**
		 * Children go first because File.delete does not remove a non-empty directory.
		 */
		private void zDeleteDirOrFile(File dir){
			if(dir==null) return;
			if(dir.isFile()) {
				dir.delete();
			}else if(!dir.isDirectory()){
				dir.delete();
			}else{
				File[] fs= dir.listFiles();
				if(fs!=null) {
					for(File f:fs){
						if(f.isDirectory()){
							zDeleteDirOrFile(f);
						}else{
							f.delete();
						}
					}
				}
				dir.delete();
			}
		}
		/**
		 * Unpacks the package (zunzip reuses an existing extraction), applies the intr descriptor
		 * if present, then fills gaps by file extension.
		 */
		private ZAdvT zGetAdvT(int idd){
			String zresource = ""+idd;
			File zipf = zIO.zGetPathAdvertisement(zresource);
			if(zipf==null) return null;
			File[] list = ZAdvUtil.zunzip(zresource);
			if(list==null) return null;
			File intr = null;
			for(File ls:list) if(ZAdvUtil.ZADVFILEINTR.equals(ls.getName())) {intr = ls;break;}
			ZAdvT advt = new ZAdvT(idd);
			if(intr!=null){
				ZAdvUtil.zIntr zin = ZAdvUtil.zIntr.zGet(intr);
				if(zin!=null){
					String text = zin.zGetType();
					if(text!=null){
						if(ZAdvUtil.ZTYPE_IMAGE.equals(text)) advt.mType = ZAdType.IMAGE;
						else if(ZAdvUtil.ZTYPE_GIF.equals(text)) advt.mType = ZAdType.GIF;
						else if(ZAdvUtil.ZTYPE_VIDEO.equals(text)) advt.mType = ZAdType.VIDEO;
					}
					text = zin.zGetUrl();
					if(text!=null){
						advt.mUri  = Uri.parse(text);
					}
					advt.mTitle = zin.zGetName();
					text = zin.zGetVideo();
					if(text!=null){
						for(File ff : list) if(text.equals(ff.getName())){
							advt.mVideo = ff;
							break;
						}
					}
					text = zin.zGetAudio();
					if(text!=null) {
						for(File ff : list) if(text.equals(ff.getName())){
							advt.mAudio = ff;
							break;
						}
					}
				}
			}
			// fall back to file extensions for anything the description did not name
			for(File ff : list){
				String path = ff.getPath();
				if(path==null) continue;
				if(advt.mVideo ==null){
					if(path.endsWith(".mp4")){
						advt.mVideo = ff;
						if(ZAdType.UNKNOWN == advt.mType) advt.mType = ZAdType.VIDEO;
					}else if(path.endsWith(".jpg") || path.endsWith(".jpeg")){
						advt.mVideo = ff;
						if(ZAdType.UNKNOWN == advt.mType) advt.mType = ZAdType.IMAGE;
					}else if(path.endsWith(".gif")){
						advt.mVideo = ff;
						if(ZAdType.UNKNOWN == advt.mType) advt.mType = ZAdType.GIF;
					}
				}
				if(advt.mAudio==null){
					path = ff.getPath();
					if(path==null) continue;
					if(path.endsWith(".mp3")){
						advt.mAudio = ff;
					}
				}
			}
			return advt;
		}
	}
	public final ZAdvM mZAdvM;
	private volatile ZAdvDown mZAdvDown = null;

	public ZAdvManager() {

		// Restores the title idd saved by zSetNewIddTitle, or starts with the default of 1.
		ZAdvM am = (ZAdvM)zObject2.zLoad(ZAdvM.class, ZAdvV1.ZPACKNAME);
		if(am==null) am = new ZAdvM();
		mZAdvM = am;
	}
	public void zClose(){
		if(mZAdvM!=null) mZAdvM.zClose();
		if(mZAdvDown!=null) mZAdvDown.mIsExit = true; // the download stops after its current chunk
	}

	/**
	 * A request for the idd already held is ignored; a different idd first closes the old thread,
	 * which blocks the caller until its current chunk finishes.
	 */
	public void zStartDownIdd(ZADDOWN iddinfo){
		if(iddinfo==null) return;
		if(mZAdvDown!=null){
			if(iddinfo.idd == mZAdvDown.mIdd) return;
			mZAdvDown.zClose();
			mZAdvDown=null;
		}
		mZAdvDown = new ZAdvDown(iddinfo.idd, iddinfo.url);
		mZAdvDown.start();
	}
	public int zGetIddDowning(){
		// Returns -1 when no thread exists or it has ended.
		return (mZAdvDown!=null && mZAdvDown.zIsDowning()) ? mZAdvDown.mIdd : -1;
	}
}
