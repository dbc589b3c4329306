/*
 * Module whose service stores two pieces of browser UI state: an opaque serializable cache and the
 * current folder. The module hands out one service instance for binding, so the values stay as
 * long as the module does and a rebuilt UI can read them back through the proxy.
 */
package com.evsalio.background.module;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalBrower;

import java.io.File;
import java.io.Serializable;

/**
 * Module of the local file browser: remembers the folder the UI shows.
 */
public class ZModuleLocalBrower extends ZModule {
    /**
     * One instance per module, so ZModule's bind and unbind calls both get the same object.
     */
    private final MyService mMyService = new MyService();

    public ZModuleLocalBrower(ZState state) throws ZBackException {
        super(state);
    }

    @Override
    public ZUnicastRemoteObject zGetProxyService() {
        return mMyService;
    }

    @Override
    public ZDeclare.ZEnumModule zGetType() {
        return ZDeclare.ZEnumModule.ZMODULE_LOCAL_BROWER;
    }

    class MyService extends ZUnicastRemoteObject implements ZRemoteLocalBrower {
        /**
         * Volatile so a value written on one thread is seen on another without locking. Values are
         * stored as given, with no copy or check.
         */
        private volatile Serializable mCache = null;
        private volatile File mCurrDir = null;

        @Override
        public Serializable zGetCache() {
            return mCache;
        }

        @Override
        public void zSetCache(Serializable cache) {
            mCache = cache;
        }

        @Override
        public File zGetCurrDir() {
            return mCurrDir;
        }

        @Override
        public void zSetCurrDir(File dir) {
            mCurrDir = dir;
        }
    }
}
