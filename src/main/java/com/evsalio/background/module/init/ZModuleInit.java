/*
 * Runs the startup module of the background service: it drives login, then user-info sync,
 * messages and advertising, and publishes its status to clients through the nested remote service
 * object. Login results arrive in zOnLoginEventEnd. A failure retries login after one second. A
 * success updates the state labels, creates the user-info and message helpers, and starts the
 * advertising object made in zOnLoginStart. A lower-version notice either installs a kept newer
 * package, starts a ZNewAppDown download, or puts the version note into the state label. Helpers
 * are created lazily and cleared in zOnClose, and most changes end in zUpdateUI so the interface
 * re-reads the service state.
 */
package com.evsalio.background.module.init;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteInit;
import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvV1;
import com.caldara.zpackage.exit.ZExit;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.ZMessageAction;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.user.ZMyUserInfo;
import com.caldara.zpackage.user.ZUserInfo;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class ZModuleInit extends ZModule implements zLogin.zLoginEvent,ZMyUserInfo.zMyUserInfoEvent,ZMessageAction.ZMessageActionEvent,ZNewAppDown.ZNewAppDownEvent {
	
	/**
	 * Service returned by zGetProxyService; its fields hold the state label, resource download
	 * progress, module state and cache that remote callers read.
	 */
	private ModuleInitService mModuleInitService = new ModuleInitService();
	private zLogin mLogin = null;
	private ZMessageAction mZMessageAction = null;
	private ZAdv mZAdv = null;

	private ZMyUserInfo mZMyUserInfo = null;
	
	private ZNewAppDown mZNewAppDown = null;

	/**
	 * Version note from the last lower-version event, kept so a later download error can still
	 * show it in the state label.
	 */
	private String mNewVersionInfo = null;
	
	@Override
	public ZUnicastRemoteObject zGetProxyService() {
		return mModuleInitService;
	}

	@Override
	public ZDeclare.ZEnumModule zGetType() {
		return ZDeclare.ZEnumModule.ZMODULE_INIT;
	}

	public ZModuleInit(ZState state) throws ZBackException {
		super(state);
	}

	/**
	 * Sets the local flag in the state label from whether login is already authorized; Xreader is
	 * cleared in both branches here and only becomes true after a successful login in
	 * zOnLoginEventEnd.
	 */
	@Override
	public void zOnStart() throws ZBackException {
		super.zOnStart();
		if(mModuleInitService != null){
			// The label is read as a copy, changed through ZStateLabelSet and written back, so
			// zSetZStateLabel refreshes the UI only when the new label differs.
			ZRemoteInit.ZStateLabel lable = mModuleInitService.zGetZStateLabel();
			ZRemoteInit.ZStateLabelSet zlabelset = new ZRemoteInit.ZStateLabelSet(lable);
			
			if(!zLogin.zIsHaveAuthorize()){
				mModuleInitService.zSetZStateLabel(zlabelset.setEnableLocal(false).setEnableXreader(false).zGet());
			}else{
				mModuleInitService.zSetZStateLabel(zlabelset.setEnableLocal(true).setEnableXreader(false).zGet());
			}
		}
		ZLog.info("");
	}
	
	/**
	 * Closes each helper and nulls it so a later login start recreates it; ZExit.zExited runs
	 * before the base close.
	 */
	@Override
	public void zOnClose() {
		ZLog.info("");
		
		if(mLogin != null){
			mLogin.zClose();
			mLogin = null;
		}

		if(mZMyUserInfo != null){
			mZMyUserInfo.zClose();
			mZMyUserInfo = null;
		}

		if(mZMessageAction != null){
			mZMessageAction.zClose();
			mZMessageAction = null;
		}

		if(mZAdv!= null) {
			mZAdv.zClose();
			mZAdv = null;
		}	
		
		if(mZNewAppDown != null){
			mZNewAppDown.zClose();
			mZNewAppDown = null;
		}
		
		ZExit.zExited(zGetContext());
		
		super.zOnClose();
	}
	
	/**
	 * Starts login once; repeated calls reuse the existing zLogin. The advertising object is only
	 * created here and started in zOnLoginSucess, so zGetAdv returns null before the first call.
	 */
	public void zOnLoginStart(){
		if(mLogin == null){
			mLogin = new zLogin(zGetContext());
			mLogin.zLoginStart(this);
		}
		if(mZAdv == null) {
			mZAdv= new ZAdvV1(zGetContext());
		}
		
	}
	
	/**
	 * Runs only after a successful login; each helper is created at most once, and this object
	 * receives their sync and new-message events, which all end in zUpdateUI.
	 */
	private void zOnLoginSucess(){
		if(mZMyUserInfo == null){
			mZMyUserInfo = new ZMyUserInfo(zGetContext(),ZModuleInit.this);
		}
		
		if(mZMessageAction == null){
			mZMessageAction = new ZMessageAction(zGetContext());
			mZMessageAction.zSetZMessageActionEvent(this);
		}
		
		if(mZAdv != null) {
			mZAdv.zStart();
		}
	}
	
	public ZAdv zGetAdv(){
		return mZAdv;
	}
	
	/**
	 * Remote-facing view of the module state. Fields are volatile because readers and writers may
	 * run on different threads, and the label and progress getters hand out clones so callers
	 * cannot change the stored objects.
	 */
	public class ModuleInitService extends ZUnicastRemoteObject implements ZRemoteInit {
		private volatile Object mObj = null;
		private volatile ZModuleInitState mState = ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS;
		private volatile ZStateLabel mZStateLabel = new ZStateLabel();
		private volatile ZResDownLoad mZResDownLoad = new ZResDownLoad();
		
		private
		long mTimeUpdateLast = 0;
		
		@Override
		public Serializable zGetCache() {
			return ((mObj == null)?(null):((Serializable)mObj));
		}
		
		@Override
		public void zSetCache(Serializable obj) {
			mObj =  obj;	
		}
		
		@Override
		public ZModuleInitState zGetState() {
			return mState;
		}		
		
		/**
		 * Refreshes the UI only on a real change, so setting the same state twice notifies once.
		 */
		public void zSetState(ZModuleInitState state) {
			if (state != mState) {
				mState = state;
				zUpdateUI();
			}
		}
		
		/**
		 * Returns a clone, falls back to the stored object itself if cloning throws, and returns
		 * null when no label is set.
		 */
		@Override
		public ZStateLabel zGetZStateLabel() {
			ZStateLabel ret;
			if(mZStateLabel == null){
				ret = null;
			}else{
				ret = null;
				try{
					ret = mZStateLabel.clone();
				}catch (Exception e) {
					e.printStackTrace();
					ret = mZStateLabel;
				}
			}
			return ret;
		}

		public void zSetZStateLabel(ZStateLabel label) {
			if((mZStateLabel == null)||(!mZStateLabel.equals(label))){
				mZStateLabel = label;
				zUpdateUI();
			}
		}
		
		/**
		 * Progress updates are throttled: the UI refreshes when bytes done reach the total or more
		 * than 300 ms passed since the last refresh. With the last refresh at 1000 ms, an update
		 * at 1200 ms with 50 of 100 bytes is only stored, while one at 1301 ms refreshes and moves
		 * the mark to 1301.
		 */
		public void zSetZResDownLoad(ZResDownLoad rdl){
			if((mZResDownLoad == null)||(!mZResDownLoad.equals(rdl))){
				mZResDownLoad = rdl;
				
				if((mZResDownLoad.getSizeHasDown() >= mZResDownLoad.getSizeTotal())||(mTimeUpdateLast + 300 < System.currentTimeMillis())){
					mTimeUpdateLast = System.currentTimeMillis();
					zUpdateUI();
				}
			}
		}

		/**
		 * Unlike zGetZStateLabel, a failed clone yields null rather than the stored object.
		 */
		@Override
		public ZResDownLoad zGetZResDownLoad() {
			ZResDownLoad ret;
			try{
				ret = (ZResDownLoad)mZResDownLoad.clone();
			}catch(CloneNotSupportedException e){
				e.printStackTrace();
				ret = null;
			}
			
			return ret;
		}
		
		/**
		 * Null until zOnLoginSucess has created the user-info helper.
		 */
		@Override
		public ZUserInfo zGetUserInfo() {
			ZUserInfo zUserInfo = null;
			if(mZMyUserInfo != null){
				zUserInfo = mZMyUserInfo.zGetUserInfo();
			}
			return zUserInfo;
		}

		/**
		 * Returns false and does nothing before login success; otherwise starts a sync, whose
		 * start and end events refresh the UI again.
		 */
		@Override
		public boolean zSetUpdateUserInfo() {
			boolean ret;
			if(mZMyUserInfo != null){
				mZMyUserInfo.zSync();
				ret = true;
				zUpdateUI();
			}else{
				ret = false;
			}
			return ret;
		}
		
		/**
		 * Message operations use the instance helper after login and fall back to the static
		 * ZMessageAction methods before it exists.
		 */
		@Override
		public void zCleanNewMessage() {
			if(mZMessageAction != null)
				mZMessageAction.zCleanNewMessage();
			else
				ZMessageAction.zSaticCleanNewMessage();
			zUpdateUI();//清除完，就通知他
		}
		
		@Override
		public void zDeleteAllUserMessage(){
			if(mZMessageAction != null)
				mZMessageAction.zDeleteAllUserMessage();
			else
				ZMessageAction.zSaticDeleteAllUserMessage();
			zUpdateUI();//清除完，就通知他
		}
		
		@Override
		public zMessage_V1.zMessage[] zGetUserMessages(){
			if(mZMessageAction != null)
				return mZMessageAction.zGetUserMessages();
			else
				return ZMessageAction.zSaticGetUserMessages();
		}
		
		@Override
		public int zNewMessageCount(){
			if(mZMessageAction != null){
				return mZMessageAction.zNewMessageCount();
			}else{
				return ZMessageAction.zStaticNewMessageCount();
			}
		}
		
		/**
		 * The result tells whether the instance helper was used, not whether sending worked; the
		 * static path also sends but returns false.
		 */
		@Override
		public boolean zSendMessageImmediately(zMessage_V1.zMessage message) {
			boolean ret;
			if(mZMessageAction != null){
				mZMessageAction.zSendMessage(message);
				ret = true;
				zUpdateUI();
			}else{
				ZMessageAction.zSaticSendMessage(message);
				zUpdateUI();
				ret = false;
			}
			
			return ret;
		}
		
	}

	/**
	 * The unbraced if covers the whole Handler expression, so a failure with no zLogin does
	 * nothing. On failure the retry runs 1000 ms later and rechecks mLogin, since zOnClose may
	 * have cleared it meanwhile. On success both the local and Xreader flags follow the
	 * authorization state before the helpers start.
	 */
	@Override
	public void zOnLoginEventEnd(boolean bIsSuccess) {
		if((!bIsSuccess)&&(mLogin != null))
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(mLogin != null)
					mLogin.zLoginStart(ZModuleInit.this);
			};
		}.sendEmptyMessageDelayed(0, 1000);
		else if(bIsSuccess){
			if(mModuleInitService != null){
				ZRemoteInit.ZStateLabel lable = mModuleInitService.zGetZStateLabel();
				ZRemoteInit.ZStateLabelSet zlabelset = new ZRemoteInit.ZStateLabelSet(lable);
				
				if(!zLogin.zIsHaveAuthorize()){
					mModuleInitService.zSetZStateLabel(zlabelset.setEnableLocal(false).setEnableXreader(false).zGet());
				}else{
					mModuleInitService.zSetZStateLabel(zlabelset.setEnableLocal(true).setEnableXreader(true).zGet());
				}
			}
			
			zOnLoginSucess();
		}
		
	}

	/**
	 * The file name is the last path segment of the URL, so /dl/app.apk gives app.apk inside the
	 * data resource directory. A malformed URL, an empty path, a missing directory, or a null from
	 * zCreate (for example Wi-Fi required but not connected) all end in showing the version note
	 * instead.
	 */
	@Override
	public void zOnLoginEventLowerVersion(String versionnote,String url,boolean bon_wifi) {
		mNewVersionInfo = versionnote;
		try {
			URL fileurl = new URL(url);
			String outname = fileurl.getFile();
			File fileDownloadDir = zIO.zGetPathDataResource();
			if((outname == null)||(outname.length()<=0)||(fileDownloadDir == null)){
				
			}else{
				int posname = outname.lastIndexOf('/');
				if(posname > 0){
					outname = outname.substring(posname + 1);
				}
				File appfile = new File(fileDownloadDir.getPath()+ "/" + outname);
				// A file kept from an earlier download is installed only if it holds a newer
				// version than this app; otherwise the announced one is downloaded over it.
				if((appfile != null)&&(appfile.isFile())&&zIsNewerApp(appfile)){
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(appfile), "application/vnd.android.package-archive");
					zGetContext().startActivity(i); 
					return;
				}
	
				// On success the download thread is already running, and the result arrives later
				// through the ZNewAppDownEvent callbacks.
				mZNewAppDown = ZNewAppDown.zCreate(zGetContext(), appfile, url, bon_wifi,this);
				if(mZNewAppDown != null){
					return;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		//显示提示升级..
		if(mModuleInitService != null){
			ZRemoteInit.ZStateLabel lable = mModuleInitService.zGetZStateLabel();
			ZRemoteInit.ZStateLabelSet zlabelset = new ZRemoteInit.ZStateLabelSet(lable);
			mModuleInitService.zSetZStateLabel(zlabelset.setVersionInfo(versionnote).zGet());
		}
	}

	/**
	 * Compares the archive's versionCode with the installed package; an unreadable archive gives
	 * false, so the file is downloaded again.
	 */
	private boolean zIsNewerApp(File appfile){
		try {
			PackageManager pm = zGetContext().getPackageManager();
			PackageInfo kept = pm.getPackageArchiveInfo(appfile.getPath(), 0);
			return (kept != null)&&(kept.versionCode > pm.getPackageInfo(zGetContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Also reached when a download completes without a file; it reuses the stored version note.
	 */
	@Override
	public void zNewAppDownEventOnDownloadErr() {
		if(mModuleInitService != null){
			ZRemoteInit.ZStateLabel lable = mModuleInitService.zGetZStateLabel();
			ZRemoteInit.ZStateLabelSet zlabelset = new ZRemoteInit.ZStateLabelSet(lable);
			mModuleInitService.zSetZStateLabel(zlabelset.setVersionInfo(mNewVersionInfo).zGet());
			zUpdateUI();
		}
	}

	/**
	 * Opens the system package installer on the finished file; the new-task flag is needed when
	 * starting an activity from a non-activity context.
	 */
	@Override
	public void zNewAppDownEventOnDownloadComplete(File appfile) {
		if((appfile != null)&&(appfile.isFile())){
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(appfile), "application/vnd.android.package-archive");
			zGetContext().startActivity(i); 
		}else{
			zNewAppDownEventOnDownloadErr();//显示提示升级..
		}
	}

	@Override
	public void zMyUserInfoEventOnSyncEnd() {
		zUpdateUI();
	}

	@Override
	public void zMyUserInfoEventOnSyncStart() {
		zUpdateUI();
	}

	@Override
	public void zOnReceiveNewMessage(zMessage_V1.zMessage[] message) {
		zUpdateUI();
	}
}
