/*
 * Adapts zTtsEj to the zTtsStd interface. It builds the three library paths from a role's
 * directory and arguments, then forwards each call to one engine thread created in the
 * constructor.
 */
package com.melritix.ej;

import com.melritix.zRoleInfo;
import com.melritix.zTtsStd;

public class zTtsStdEj2 extends zTtsStd {
    public static final String mName = "ej";
    private String cnlib = null;
    private String enlib = null;
    private String dmlib = null;

    @Override
    public String zName() {
        return mName;
    }

    private zTtsEj mTts = null;

    public static zTtsStd create(zRoleInfo roleinfo, zTtsStdCallBack cb) {
        return new zTtsStdEj2(roleinfo,cb);
    }

    public zTtsStdEj2(zRoleInfo roleinfo,zTtsStdCallBack cb) {
        // args[0] becomes the first library, args[1] the third constructor argument and args[2]
        // the second. Any path missing from args stays null, and all of them do when roleinfo is
        // null.
        if(roleinfo != null) {
            String[] args = roleinfo.zGetArgs();
            if(args != null && args.length >= 1) {
                String rootd = roleinfo.zGetPath() + "/";
                cnlib = rootd + args[0];
                if(args.length >= 2) dmlib = rootd + args[1];
                if(args.length >= 3) enlib = rootd + args[2];
            }
        }
        mTts = new zTtsEj(cnlib,enlib,dmlib,cb);
    }
    /**
     * Blocks until the engine thread has ended. Afterwards zSayText returns false and the other
     * calls do nothing.
     */
    public void zRelease() {
        if(mTts != null) mTts.zClose();
        mTts = null;
    }
    public boolean zSayText(String text) {
        return mTts!= null? mTts.zSayText(text):false;
    }
    /**
     * This engine never switches roles, yet it returns true.
     */
    public boolean zSetRole(String role) {
        return true;
    }
    public boolean zSetSpeed(int speed) {
        if(mTts!= null) mTts.zSetSpeed(speed);
        return true;
    }
    public boolean zStop() {
        if(mTts!= null) mTts.zStop();
        return true;
    }
    public boolean zPause() {
        if(mTts!= null) mTts.zPause();
        return true;
    }
    public boolean zResume() {
        if(mTts!= null) mTts.zResume();
        return true;
    }
}
