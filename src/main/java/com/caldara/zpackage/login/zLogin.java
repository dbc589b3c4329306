/*
 * Runs a login exchange and records its outcome locally. zLoginStart keeps the listener and lazily
 * builds a LoginCommStation. Its zLogin fills a ZLogin_V3 package with the app version, the stored
 * user name, phone identifiers and, when no name is known, device details, then sends it. The send
 * result comes back through OnCallBack and is posted to a Handler. The Handler reports any
 * newer-version notice, saves the authorize flag and, on success, the user name and ids, then ends
 * the attempt through the listener. zClose drops the listener and releases the station.
 */
package com.caldara.zpackage.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caldara.terminal.io.zDeviceInfoLinux;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;
import com.caldara.zpackage.login.ZLogin_V3.UnLoginxception;
import com.caldara.zpackage.login.ZLogin_V3.zDevInfo2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 登录帮助类|This is HELP class , for login action .
 * */
public class zLogin {
	/**内部事件类|Data logic class of this action*/
	class LoginCommStation extends zCommStation {

		/**
		 * Runs each login result on the thread whose Looper was current when the station was
		 * built; msg.what carries the error id posted by OnCallBack, with 0 meaning the exchange
		 * completed.
		 */
		private Handler mHandler = new Handler() {
			// 接收消息 | receive a message
			@Override
			public void handleMessage(Message msg) {
				int ErrId = msg.what;
				if (0 != ErrId) {
					Log.e(tag, "connet err : " + ErrId);//连接错误
					// 连接错误 | the work was failed and being stop
					if(null != mLoginEvent)
					{
						// The listener is detached before it is called, so each zLoginStart gets
						// at most one zOnLoginEventEnd from this handler, and a listener cleared
						// by zClose gets none.
						zLoginEvent tmp = mLoginEvent;
						mLoginEvent = null;
						tmp.zOnLoginEventEnd(false);
					}
				} else {
					try
					{
						// The update notice is checked on every completed exchange before the
						// login state, so a lower-version notice can arrive on both success and
						// failure; a null or empty string means no notice.
						String updateinfo = mPack.zClientGetVersionLatestInfo();
						if(null != updateinfo && updateinfo.length()>0)
						{
							if(null != mLoginEvent)
							{
								mLoginEvent.zOnLoginEventLowerVersion(updateinfo, mPack.zClientGetNewAppUrl(), mPack.zClientIsNewAppDownBOnlyByWifi());
							}
						}
					}
					catch(UnLoginxception e1)
					{
						e1.printStackTrace();
					}
					// A login state of 0 is success; any other value is logged and clears the
					// local authorize flag.
					if (0 == mPack.zClientGetLoginState()) {
						// 登录成功
						try
						{
							zSetAuthorize(true);
							String ids = mPack.zClientGetMyIds();
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
							// Built after the authorize flag is saved, so its zSave writes the
							// username together with the flag it holds; a null username is stored
							// as an empty string because writeUTF cannot take null.
							zuserinfodatasss tt = new zuserinfodatasss();
							tt.mUsername = mPack.zClientGetMyUserName();
							if(null==tt.mUsername)
							{
								tt.mUsername="";
							}
							tt.zSave();
							if (sharedPreferences != null) {
								// The ids saved here are cleared again at the start of each
								// zLogin, so they only hold values from the latest successful
								// login.
								sharedPreferences.edit().putString("sKeyNetIds", ids).commit();
								sharedPreferences.edit().putString("sKeyNetUserName", mPack.zClientGetMyUserName()).commit();
							}
						}
						catch(UnLoginxception e)
						{
							e.printStackTrace();
						}

						if(null != mLoginEvent)
						{
							zLoginEvent tmp = mLoginEvent;
							mLoginEvent = null;
							tmp.zOnLoginEventEnd(true);
						}
					} 
					else
					{
						// 登录失败
						Log.e(tag, "login err : " + mPack.zClientGetLoginState());//登陆错误
						zSetAuthorize(false);
						
						if(null != mLoginEvent)
						{
							zLoginEvent tmp = mLoginEvent;
							mLoginEvent = null;
							tmp.zOnLoginEventEnd(false);
						}
						
					}
				}
			}
		};
		// 传出总数据包
		private final ZLogin_V3 mPack;

		/**
		 * super receives the outer mContext, so the station is bound to the context given to
		 * zLogin's constructor.
		 */
		public LoginCommStation(ZLogin_V3 pack) {
			super(mContext, pack);
			mPack = pack;// 保存登录包
		}

		/**
		 * Posting to mHandler moves result handling onto the handler's thread instead of the
		 * caller's.
		 */
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// 回调方法
			mHandler.sendEmptyMessage(ErrId);
		}

		@SuppressWarnings("deprecation")
		void zLogin() {
			// The app's versionCode is sent as a decimal string; if the package lookup fails, no
			// version is set and the login still proceeds.
			PackageManager manager = mContext.getPackageManager();
			try {
				PackageInfo packageinfo = manager.getPackageInfo(
						mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (packageinfo != null) {
					mPack.zClientSetVersionCode(""+packageinfo.versionCode);
				}
			} 
			catch (NameNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			
			// 获取电话信息
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a TelephonyManager nothing is set and zSendPackage is not called for this
			// attempt.
			if (tm != null) {
				String cellInfo = "";
				CellLocation cltmp = tm.getCellLocation();
				if(null != cltmp)
				{
					cellInfo = cltmp.toString();
				}
				
				String user = "";
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				if(sharedPreferences != null)
				{
					// The name saved by the last successful login is preferred; when that key is
					// missing, the name held by zuserinfodatasss is used, which starts as an empty
					// string.
					user = sharedPreferences.getString("sKeyNetUserName", null);
					if(null==user)
					{
						zuserinfodatasss tt = new zuserinfodatasss();
						tt.zLoad();
						user = tt.mUsername;
					}
					// Earlier ids are cleared before sending, so a failed attempt leaves none from
					// a previous login.
					sharedPreferences.edit().putString("sKeyNetIds", "").commit();
				}
				// Device details are attached only when no user name is known, e.g. on a first
				// login; with a saved name the field is sent as null.
				if(null == user || 0 >= user.length())
				{
					//手机设备信息
					String os = "Android " + Build.VERSION.RELEASE;
					int osVersion = 0;
					try
					{
						// Build.VERSION.SDK is a string; if it does not parse, osVersion stays 0.
						osVersion = Integer.parseInt(Build.VERSION.SDK);
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
					}
					String model = Build.MODEL; // 设备型号
					// The extra text starts with zDeviceInfoLinux's toString and then appends each
					// Build field as ", KEY: value".
					String ext = ""+(new zDeviceInfoLinux().toString());
					ext += ", BOARD: " + Build.BOARD;//主板
					ext += ", BRAND: " + Build.BRAND;
					ext += ", DEVICE: " + Build.DEVICE;
					ext += ", DISPLAY: " + Build.DISPLAY;
					ext += ", FINGERPRINT: " + Build.FINGERPRINT;
					ext += ", HOST: " + Build.HOST;
					ext += ", ID: " + Build.ID;
					ext += ", PRODUCT: " + Build.PRODUCT;
					ext += ", RADITAGSO: " + Build.TAGS;
					ext += ", TIME: " + Build.TIME;
					ext += ", TYPE: " + Build.TYPE;
					ext += ", USER: " + Build.USER;
					ext += ", VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL;
					mPack.zClientSetDevInfo2(new zDevInfo2(os, osVersion, model, ext));
				}
				else
				{
					mPack.zClientSetDevInfo2(null);
				}
				mPack.zClientSetUser(user, "", false);
				mPack.zClientSetPhoneArgs(tm.getDeviceId(), tm.getSimSerialNumber(), cellInfo);
				mPack.zClientSetLabel(zIO.zGetLabel(mContext));
				
				// 主动发送登录数据包
				zSendPackage();
			}
		}
	}

	private final String tag = "zLogin";// LOG输出识别
	private final Context mContext;// 上下文
	private LoginCommStation mLoginStation = null;// 数据通信区域

	//事件接口
	public interface zLoginEvent
	{
		public void zOnLoginEventEnd(boolean bIsSuccess);
		/**版本太低通知|Lower version notification*/
		public void zOnLoginEventLowerVersion(String msg, String downurl, boolean isNeedWifi);
	}
	// 事件处理
	private zLoginEvent mLoginEvent = null;

	public zLogin(Context context) {
		mContext = context;
	}
	
	/**关闭资源|close resource*/
	public void zClose()
	{
		// Clearing the listener first means a result still queued on the handler finds no listener
		// and reports nothing.
		mLoginEvent = null;
		if(null != mLoginStation)
		{
			// Dropping the reference makes the next zLoginStart build a new station.
			mLoginStation.zRelease();
			mLoginStation = null;
		}
	}

	/**触发登录动作|Begin login action*/
	public void zLoginStart(zLoginEvent event)
	{
		mLoginEvent = event;
		
		if (null == mLoginStation) {
			// The station and its ZLogin_V3 package are created once and reused by later starts
			// until zClose.
			mLoginStation = new LoginCommStation(new ZLogin_V3());
		}
		// 发送登录数据包
		try {
			// An exception while gathering or sending is printed, and the attempt ends as failed.
			mLoginStation.zLogin();
		} catch (Exception e) {
			e.printStackTrace();
			// The failure goes through OnCallBack, so it reaches the listener on the handler's
			// thread like a network result.
			mLoginStation.OnCallBack(0, zPackageDef.zErrID_NULL);
		}
	}
	
	/**获取本地用户名，如果为“”就代表未登录|Get logon user name ， if it is blank but meaning that you don't login*/
	public static String zGetMyName()
	{
		// The constructor calls zLoad before mUsername is read; the field starts as an empty
		// string.
		zuserinfodatasss tt = new zuserinfodatasss();

		return tt.mUsername;
	}
	
	/**获取本地是否授权过|Whether this app has been authorized locally*/
	public static boolean zIsHaveAuthorize()
	{
		// The flag starts as true before zLoad runs, so it reads true unless zLoad replaces it.
		zuserinfodatasss tt = new zuserinfodatasss();
		
		return tt.mIsHaveAuthorize;
	}
	
	private void zSetAuthorize(boolean bIsHave)
	{
		// The constructor's zLoad runs before zSave, so the username held after loading is written
		// back with the new flag.
		zuserinfodatasss tmp = new zuserinfodatasss();
		tmp.mIsHaveAuthorize = bIsHave;
		tmp.zSave();
	}
	
	/**
	 * Holds the last login's user name and authorize flag through zObject, named by zName as this
	 * class's simple name.
	 */
	static class zuserinfodatasss extends zObject
	{
		String mUsername = "";
		boolean mIsHaveAuthorize = true;//默认是有权限的来着
		
		public zuserinfodatasss()
		{
			zLoad();
		}

		@Override
		public boolean zDeserialize(DataInputStream dis) throws IOException {
			// Fields are read in the order zSerialize writes them, UTF username then boolean flag;
			// changing one side alone breaks reading data saved before.
			mUsername = dis.readUTF();
			mIsHaveAuthorize = dis.readBoolean();
			return true;
		}

		@Override
		protected String zName() {
			return getClass().getSimpleName();
		}

		@Override
		protected boolean zSerialize(DataOutputStream dos) throws IOException {
			dos.writeUTF(mUsername);
			dos.writeBoolean(mIsHaveAuthorize);
			return true;
		}
		
	}
}
