/*
 * Defines the LOGIN_V3 package used at both ends of a login exchange. The client fills sRequest
 * through the zClientSet methods and reads sResponse through the zClientGet methods. The server
 * reads the request through the zServerGet methods and fills the response with the zServerSet
 * methods. Each body is a fixed sequence of DataOutputStream writes mirrored by reads in the same
 * order, so any field change must be made in both methods and on the peer. Device info is optional
 * and travels behind a boolean flag.
 */
package com.caldara.zpackage.login;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ZLogin_V3 extends zPackage {
	
	public static final String NAME="LOGIN_V3";
	/**
	 * Login result codes carried in mLoginState. The response starts as RLOGIN_UNLOGIN, so until a
	 * state is deserialized or set, the client cannot read its name or ids.
	 */
	public static final int RLOGIN_UNLOGIN = 1;
	public static final int RLOGIN_OK = 0;
	public static final int RLOGIN_ERR_NO_USER = 3;
	public static final int RLOGIN_ERR_PASSWORD = 4;
	public static final int RLOGIN_ERR_LOWER_VERSION = 2;
	public static final int VERSION = 102;
	
	private sResponse mResponse = new sResponse();
	private sRequest mRequest = new sRequest();
	
	public static class UnLoginxception extends Exception{
		private static final long serialVersionUID = -4094331230768959481L;
	}
	
	/**
	 * Returns null when the request arrived without device info; otherwise it builds a new
	 * zDevInfo2 from the fields that were read.
	 */
	public zDevInfo2 zServerGetDevInfo2(){
		return mRequest.isHaveDevInfo ? 
				new zDevInfo2(mRequest.os, mRequest.os_version, mRequest.model, mRequest.others) : 
					null;
	}
	
	
	/**
	 * Immutable device description. The constructor replaces null strings with empty ones so the
	 * values can go straight to writeUTF, which throws NullPointerException on null.
	 */
	public static final class zDevInfo2{
		public final String os, model, others;
		public final int os_version;
		public zDevInfo2(String os, int os_ver, String model, String others) {
			this.model = model!=null ? model : "";
			this.others = others!=null ? others : "";
			this.os = os!=null ? os : "";
			os_version = os_ver;
		}
	}
	
	
	/**
	 * Passing null only clears the flag. The old os and model values remain in the request but are
	 * not written, because zSerialize checks isHaveDevInfo.
	 */
	public void zClientSetDevInfo2(zDevInfo2 v){
		if(v == null) mRequest.isHaveDevInfo =false;
		else{
			mRequest.isHaveDevInfo = true;
			mRequest.os = v.os;
			mRequest.os_version = v.os_version;
			mRequest.model = v.model;
			mRequest.others = v.others;
		}
	}
	
	class sResponse extends zResponse{
		int mLoginState = RLOGIN_UNLOGIN;
		String mVersionLatestUpdateInfo = "";
		String mNewAppVersionCode = "";
		String mNewAppUrlDown = "";
		boolean mNewAppDownUnderWifi = true;
		String mMyIds = "";
		String mMyName = "";
		@Override
		public boolean zDeserialize(DataInputStream str) {
			try {
				// The read order must match zSerialize exactly: int state, update info, version
				// code, URL, wifi flag, ids, name. A mismatch shifts every later field.
				mLoginState = str.readInt();
				mVersionLatestUpdateInfo = str.readUTF();
				mNewAppVersionCode = str.readUTF();
				mNewAppUrlDown = str.readUTF();
				mNewAppDownUnderWifi = str.readBoolean();
				mMyIds = str.readUTF();
				mMyName = str.readUTF();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			try {
				str.writeInt(mLoginState);
				str.writeUTF(mVersionLatestUpdateInfo);
				str.writeUTF(mNewAppVersionCode);
				str.writeUTF(mNewAppUrlDown);
				str.writeBoolean(mNewAppDownUnderWifi);
				str.writeUTF(mMyIds);
				str.writeUTF(mMyName);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	class sRequest extends zRequest{
		String username = "";
		String password = "";
		boolean isCreateNew = false;
		String imei = "";
		String iccid = "";
		String lai = "";
		String label = "";
		String mAppVersionCode = "";
		boolean isHaveDevInfo = false;
		String os = "Android";
		int os_version = 1;
		String model ="";
		String others = "";
		@Override
		public boolean zDeserialize(DataInputStream str) {
			try {
				username = str.readUTF();
				password = str.readUTF();
				isCreateNew = str.readBoolean();
				imei = str.readUTF();
				iccid = str.readUTF();
				lai = str.readUTF();
				label = str.readUTF();
				mAppVersionCode = str.readUTF();
				isHaveDevInfo = str.readBoolean();
				// The four device fields are read only when the flag is true, mirroring
				// zSerialize. A false flag leaves the earlier values in place.
				if(isHaveDevInfo){
					os = str.readUTF();
					os_version = str.readInt();
					model = str.readUTF();
					others = str.readUTF();
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			try {
				str.writeUTF(username);
				str.writeUTF(password);
				str.writeBoolean(isCreateNew);
				str.writeUTF(imei);
				str.writeUTF(iccid);
				str.writeUTF(lai);
				str.writeUTF(label);
				str.writeUTF(mAppVersionCode);
				str.writeBoolean(isHaveDevInfo);
				if(isHaveDevInfo){
					str.writeUTF(os);
					str.writeInt(os_version);
					str.writeUTF(model);
					str.writeUTF(others);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Nulls become empty strings because sRequest.zSerialize passes every string field to
	 * writeUTF.
	 */
	public void zClientSetUser(String username,String password,boolean isCreateNew){
		if(username==null) username ="";
		if(password==null) password = "";
		mRequest.username = username;
		mRequest.password = password;
		mRequest.isCreateNew = isCreateNew;
	}
	
	public void zClientSetPhoneArgs(String imei,String iccid,String lai){
		if(imei==null) imei ="";
		if(iccid==null) iccid = "";
		if(lai==null) lai = "";
		mRequest.imei = imei;
		mRequest.iccid = iccid;
		mRequest.lai = lai;
	}
	
	public void zClientSetLabel(String label){
		if(label==null) label = "";
		mRequest.label = label;
	}
	
	public void zClientSetVersionCode(String code){
		if(code == null) code = "";
		mRequest.mAppVersionCode = code;
	}
	
	
	public int zClientGetLoginState(){
		return mResponse.mLoginState;
	}
	
	/**
	 * The name and ids are available only after a successful login. Any other state, including the
	 * initial RLOGIN_UNLOGIN, raises UnLoginxception.
	 */
	public String zClientGetMyUserName()throws UnLoginxception{
		if(mResponse.mLoginState!=RLOGIN_OK) throw new UnLoginxception();
		else return mResponse.mMyName;
	}
	public String zClientGetMyIds()throws UnLoginxception{
		if(mResponse.mLoginState != RLOGIN_OK) throw new UnLoginxception();
		else return mResponse.mMyIds;
	}
	
	/**
	 * 检测到服务端返回有新的版本
	 */
	public String zClientGetVersionLatestInfo()throws UnLoginxception{
		return mResponse.mVersionLatestUpdateInfo;
	}
	
	/**
	 * 返回，为空的情况下，表示没有新版本，或者有新版本但是不要下载
	 */
	public String zClientGetNewAppUrl(){
		return mResponse.mNewAppUrlDown;
	}
	
	/**
	 * 只有当zClientGetNewAppUrl返回不为空的情况下有意义
	 */
	public boolean zClientIsNewAppDownBOnlyByWifi(){
		return mResponse.mNewAppDownUnderWifi;
	}
	
	public String zServerGetUser(){
		return mRequest.username;
	}
	
	public String zServerGetPassword(){
		return mRequest.password;
	}	
	
	public String zServerGetLabel(){
		return mRequest.label;
	}
	
	public boolean zServerIsCreateNewUser(){
		return mRequest.isCreateNew;
	}
	
	public String zServerGetIMEI(){
		return mRequest.imei;
	}
	public String zServerGetICCID(){
		return mRequest.iccid;
	}
	public String zServerGetLAI(){
		return mRequest.lai;
	}
	
	public String zServerGetAppVersionCode(){
		return mRequest.mAppVersionCode;
	}
	
	public void zServerSetUserName(String username){
		if(username == null) username = "";
		mResponse.mMyName = username;
	}
	public void zServerSetIds(String ids){
		if(ids == null) ids = "";
		mResponse.mMyIds = ids;
	}
	
	/**
	 * Stores the code as given, with no range check. It is meant to be one of the RLOGIN
	 * constants, which the client compares against RLOGIN_OK.
	 */
	public void zServerSetLoginState(int ErrId){
		mResponse.mLoginState = ErrId;
	}
	
	/**
	 * 如果无版本更新，versionLatesInfo, versionLatestCode,versionLatestDownUrl 传入null 即可，客服端会接受不到
	 */
	public void zServerSetVersionLatest(String versionLatesInfo,String versionLatestCode,String versionLatestDownUrl,boolean downBywifi){
		if(versionLatesInfo==null) versionLatesInfo="";
		if(versionLatestCode==null) versionLatestCode = "";
		if(versionLatestDownUrl==null) versionLatestDownUrl="";
		mResponse.mVersionLatestUpdateInfo = versionLatesInfo;
		mResponse.mNewAppVersionCode = versionLatestCode;
		mResponse.mNewAppUrlDown = versionLatestDownUrl;
		// The wifi flag is sent even when there is no update. The client should consult it only
		// when the URL is non-empty.
		mResponse.mNewAppDownUnderWifi = downBywifi;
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
}
