/*
 * Titles module whose service keeps the UI's cache and looks up the title ad on each request. It
 * finds the ad through the ZModuleInit of whatever state the module belongs to at call time.
 */
package com.evsalio.background.module;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteTitles;
import com.caldara.zpackage.advertisement.v2.ZAdv;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.Serializable;

/**
 * Module of the titles screen, focused while the title audio plays.
 */
public class ZModuleTitles extends ZModule {
    private final MyService mMyService = new MyService();

    public ZModuleTitles(ZState state) throws ZBackException {
        super(state);
    }

    @Override
    public ZUnicastRemoteObject zGetProxyService() {
        return mMyService;
    }

    @Override
    public ZDeclare.ZEnumModule zGetType() {
        return ZDeclare.ZEnumModule.ZMODULE_TITLES;
    }

    class MyService extends ZUnicastRemoteObject implements ZRemoteTitles {
        private volatile Serializable mCache = null;

        @Override
        public Serializable zGetCache() {
            return mCache;
        }

        @Override
        public void zSetCache(Serializable cache) {
            mCache = cache;
        }

        @Override
        public ZAdvT zGetTitlesAdvT() {
            // zGetState is read on every call, so after zChangeState the lookup goes to the new
            // state's init module.
            ZModuleInit init = zGetState().zGetModule(ZModuleInit.class);
            ZAdv adv = init != null ? init.zGetAdv() : null;
            // Null when the state has no init module or that module has no ad object. zGetTitle is
            // used rather than zGetTitleAndPlaying, so asking for the title logs no play.
            return adv != null ? adv.zGetTitle() : null;
        }
    }
}
