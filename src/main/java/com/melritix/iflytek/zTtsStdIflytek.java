/*
 * Adapts zTtsIflytek to the zTtsStd interface, taking one resource file per instance from a role's
 * first argument. A role name is resolved against the listed roles and accepted only when it uses
 * this same resource file. Its first integer argument then becomes the engine's role value.
 */
package com.melritix.iflytek;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;

public class zTtsStdIflytek extends zTtsStd {
    public static final String mName = "iflytek";
    @Override
    public String zName() {
        return mName;
    }

    private String mResPath = "/sdcard/Resource.irf";
    private zTtsIflytek mTts = null;

    /**
     * roleinfo must not be null. With no arguments it returns null and starts no engine. Otherwise
     * it also applies the role named by roleinfo's ids, and the instance is returned even if that
     * lookup fails.
     */
    public static zTtsStdIflytek create(zRoleInfo roleinfo, zTtsStdCallBack cb) {
        zTtsStdIflytek ret = null;
        String rootd = roleinfo.zGetPath() + "/";
        String resPath;
        String[] args = roleinfo.zGetArgs();
        if(args != null && args.length > 0) {
            resPath = rootd + args[0];
            ret = new zTtsStdIflytek(resPath, cb);
            if(ret == null) return ret;
            ret.zSetRole(roleinfo.zGetIds());
        }
        return ret;
    }
    public zTtsStdIflytek(String ResPath, zTtsStdCallBack cb) {
        mResPath = ResPath;
        mTts = new zTtsIflytek(ResPath,cb);
    }
    public void zRelease() {
        if(mTts != null) mTts.zClose();
        mTts = null;
    }

    public boolean zSayText(String text) {
        return mTts!= null? mTts.zSayText(text):false;
    }

    public boolean zSetRole(String role) {
        boolean ret = false;
        if(mTts == null) return ret;
        zRoleInfo[] roles = zRoleInfo.zListRoles();
        if(roles == null) return ret;
        // Among entries of this provider with the given ids, the first one whose resource path
        // differs from mResPath ends the search with false. An entry with the same path but no
        // integer arguments is passed over.
        for(zRoleInfo info : roles) {
            if(info.zGetProvider().equals(mName) && info.zGetIds().equals(role)) {
                String rootd = info.zGetPath() + "/";
                String[] args = info.zGetArgs();
                String ResPath = null;
                if(args != null && args.length > 0) {
                    ResPath = rootd + args[0];
                }
                if(ResPath == null || !ResPath.equals(mResPath)) return ret;
                int[] argi = info.zGetArgi();
                if(argi != null && argi.length > 0) {
                    mTts.zSetRole(argi[0]);
                    return true;
                }
            }
        }
        return ret;
    }
    public boolean zSetSpeed(int speed) {
        if(mTts!= null) mTts.zSetSpeed(speed);
        return true;
    }
    public boolean zStop() {
        // Unlike the ej adapter, these report false once released, and zStop blocks until the
        // engine thread has taken the stop.
        if(mTts == null) return false;
        mTts.zStop();
        return true;
    }
    public boolean zPause() {
        if(mTts == null) return false;
        mTts.zPause();
        return true;
    }
    public boolean zResume() {
        if(mTts == null) return false;
        mTts.zResume();
        return true;
    }
}
