/*
 * Adapts zTtsIflytek0 to the zTtsStd interface, forwarding each call to the wrapped engine; most
 * calls return false once zRelease has dropped it.
 */
package com.melritix.iflytek0;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;

public class zTtsStdIflytek0 extends zTtsStd {
	public final static String mName = "iflytek00";
	private String mResPath = "/sdcard/Resource.irf";
	private zTtsIflytek0 mTts = null;

	public zTtsStdIflytek0(String ResPath, zTtsStdCallBack mTtsStdCallBack) {
		this.mResPath = ResPath;
		this.mTts = new zTtsIflytek0(ResPath, mTtsStdCallBack);
	}

	public static zTtsStdIflytek0 create(zRoleInfo roleinfo,
			zTtsStdCallBack mTtsStdCallBack) {

		// The resource file is the role's path plus its first argument; with no arguments no
		// engine is created and null is returned.
		String rootd = roleinfo.zGetPath() + "/";
		String[] args = roleinfo.zGetArgs();
		String ResPath = null;

		zTtsStdIflytek0 ret = null;

		if (args != null && args.length > 0) {
			ResPath = rootd + args[0];
			ret = new zTtsStdIflytek0(ResPath, mTtsStdCallBack);
			if (ret == null) {
				ret = null;
			} else {
				ret.zSetRole(roleinfo.zGetIds());
			}
		}

		return ret;
	}

	public String zName() {
		return this.mName;
	}

	public void zRelease() {
		if (null != mTts) {
			mTts.zClose();
		}

		// zClose blocks until both engine threads end, and later calls then find no engine.
		mTts = null;
	}

	public boolean zSayText(String t) {
		if(null != mTts){
			return mTts.zSayText(t);
		}else{
			return false;
		}
	}

	public boolean zSetRole(String role) {
		if (mTts == null) {
			return false;
		}
		
		zRoleInfo[] roleinfos = zRoleInfo.zListRoles();
		if (roleinfos != null) {
			for (int i = 0; i < roleinfos.length; i++) {
				// Only a role of this provider with matching ids counts, and only if it names the
				// resource file this engine loaded; its first argi value goes to the engine.
				if (roleinfos[i].zGetProvider().equals(mName)) {
					if (roleinfos[i].zGetIds().equals(role)) {
						String rootd = roleinfos[i].zGetPath() + "/";
						String[] args = roleinfos[i].zGetArgs();
						String ResPath = null;

						if (args != null && args.length > 0) {
							ResPath = rootd + args[0];
						}

						if (ResPath!=null && ResPath.equals(this.mResPath)){
							int[] argi = roleinfos[i].zGetArgi();
							if (argi != null && argi.length > 0) {
								mTts.zSetRole(argi[0]);
								return true;
							}
						}else{
							// A matching role backed by a different file ends the search with
							// false.
							return false;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean zSetSpeed(int speed) {
		if(null != mTts){
			mTts.zSetSpeed(speed);
		}
		// Reports success even when the engine has been released.
		return true;
	}

	public boolean zStop() {
		if(null != mTts){
			mTts.zStop();
			return true;
		}else{
			return false;
		}
	}

	public boolean zPause() {
		if(null != mTts){
			mTts.zPause();
			return true;
		}else{
			return false;
		}
	}

	public boolean zResume() {
		if(null != mTts){
			mTts.zResume();
			return true;
		}else{
			return false;
		}
	}

}
