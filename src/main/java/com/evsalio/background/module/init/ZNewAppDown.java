/*
 * Downloads an app package from a URL into a file on a background thread and reports the result
 * through a Handler. zCreate refuses missing arguments and, when Wi-Fi is required, a device
 * without a connected Wi-Fi network; otherwise the constructor starts the thread at once. The
 * thread writes to a ".down" temporary file and renames it to the target only when the byte count
 * matches the announced length. zClose only drops the listener, so a running download finishes but
 * reports nothing.
 */
package com.evsalio.background.module.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ZNewAppDown {
	/**
	 * Read under the object's lock on every delivery path, so a listener cleared by zClose is not
	 * called.
	 */
	private volatile ZNewAppDownEvent mZNewAppDownEvent;
	private final File mDestFile;
	private final String mUrlString;
	/**
	 * Created with the object, so it is bound to the looper of the creating thread and callbacks
	 * run there.
	 */
	private final MyHandler mMyHandler = new MyHandler();
	
	
	DownThread downThread = null;
	
	public void zClose(){
		synchronized(ZNewAppDown.this){
			mZNewAppDownEvent = null;//不负责停止啊....不做他的哈，会出错的
		}
	}
	
	public static interface ZNewAppDownEvent{
		void zNewAppDownEventOnDownloadComplete(File appfile);
		void zNewAppDownEventOnDownloadErr();
	}
	
	public static ZNewAppDown zCreate(Context context,File appfile,String url,boolean bon_wifi,ZNewAppDownEvent zNewAppDownEvent){
		
		if((appfile == null)||(url == null)){
			return null;
		}
		
		if((bon_wifi)&&(!isWiFiWorked(context))){
			return null;
		}
		
		return new ZNewAppDown(context,appfile,url,zNewAppDownEvent);
	}

	/**
	 * Scans all networks for a connected one whose type name is WIFI; a null context or service
	 * counts as no Wi-Fi.
	 */
	private static boolean isWiFiWorked(Context context){
		if(context == null){
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if(connectivityManager != null){
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if(networkInfo != null){
				for (int i =0;i < networkInfo.length ;i++) {
					if(networkInfo[i].getTypeName().equals("WIFI") && networkInfo[i].isConnected()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private ZNewAppDown(Context context,File appfile,String url,ZNewAppDownEvent zNewAppDownEvent){
		mDestFile = appfile;
		mUrlString = url;
		mZNewAppDownEvent = zNewAppDownEvent;
		downThread = new DownThread();
		downThread.start();
	}

	class DownThread extends Thread{
		@Override
		public void run() {
			// A leftover temporary file is removed first; if it still exists afterwards, the
			// download reports an error instead of writing over it.
			File tmpappfile = new File(mDestFile.getPath()+".down");
			if(tmpappfile.exists()){
				try{
					tmpappfile.delete();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(tmpappfile.exists()){
				ZNewAppDownEvent tmpZNewAppDownEvent;
				synchronized (ZNewAppDown.this) {
					tmpZNewAppDownEvent = mZNewAppDownEvent;
				}
				if(tmpZNewAppDownEvent != null){
					mMyHandler.sendEmptyMessage(MyHandler.ERR);
				}
				return;
			}
			
			try {
				URL url = new URL(mUrlString);
				
				URLConnection conexion = url.openConnection();
				if(conexion == null){
					throw new Exception();
				}
				conexion.connect();
				// An unknown or zero length aborts, because the size check after writing needs it.
				long lenghtOfFile = conexion.getContentLength();
				if(lenghtOfFile <= 0){
					throw new Exception();	
				}
				InputStream snetinput = url.openStream();
				
				if(snetinput == null){
					throw new Exception();	
				}

				InputStream input = new BufferedInputStream(snetinput);
				OutputStream output = new FileOutputStream(tmpappfile);
				

				byte data[] = new byte[1024];
				
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// A short transfer, such as 900 of 1000 bytes, takes the error path and leaves the
				// target file untouched.
				if(tmpappfile.length() != lenghtOfFile){
					throw new Exception();	
				}
				
				tmpappfile.renameTo(mDestFile); //promise complete,else not rename...
				
				ZNewAppDownEvent tmpZNewAppDownEvent;
				synchronized (ZNewAppDown.this) {
					tmpZNewAppDownEvent = mZNewAppDownEvent;
				}
				if(tmpZNewAppDownEvent != null){
					mMyHandler.sendEmptyMessage(MyHandler.COMPLETE);
				}
				
				ZLog.info("down new app complete."+mDestFile.getName());
				
			} catch (Exception e) {
					e.printStackTrace();
					ZLog.error("down new app err!"+mUrlString);
					
					ZNewAppDownEvent tmpZNewAppDownEvent;
					synchronized (ZNewAppDown.this) {
						tmpZNewAppDownEvent = mZNewAppDownEvent;
					}
					
					if(tmpZNewAppDownEvent != null)
						mMyHandler.sendEmptyMessage(MyHandler.ERR);
			}
		}
	}
	
	/**
	 * Turns thread messages into listener calls; a message that arrives after the listener was
	 * removed is dropped.
	 */
	class MyHandler extends Handler{
		final static int COMPLETE = 0X01;
		final static int ERR = 0X02;
		@Override
		public void handleMessage(Message msg) {
			ZNewAppDownEvent tmpZNewAppDownEvent;
			synchronized (ZNewAppDown.this) {
				tmpZNewAppDownEvent = mZNewAppDownEvent;
			}
			
			if(tmpZNewAppDownEvent != null){
				if(COMPLETE == msg.what){
					tmpZNewAppDownEvent.zNewAppDownEventOnDownloadComplete(mDestFile);
				}else if(ERR == msg.what){
					tmpZNewAppDownEvent.zNewAppDownEventOnDownloadErr();
				}
			}
		};
	}
}
