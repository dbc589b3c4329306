/*
 * Module that exposes browsing of cloud channels through a proxy service. The channel manager
 * exists only between zOnStart and zOnClose, and the service methods that use it check it for null
 * and then return null or do nothing. Opening a channel or its parent, and every manager callback
 * that reports a finished update, refreshes the UI through the module. The service also holds a
 * cache value set by callers and the last clicked item, both in volatile fields.
 */
package com.evsalio.background.module;

import com.dravono.ZLog;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.brower.ZChannelRecommend;

import java.io.Serializable;

public class ZModuleCloudChannel extends ZModule {
    /**
     * Null before zOnStart and after zOnClose; it is built with this module's context and with the
     * service as its event listener.
     */
    private ZChannelManager mZChannelManager=null;
    /**
     * Created with the module, so zGetProxyService returns the same object across manager
     * restarts.
     */
    private final MyService mMyService = new MyService();

    public ZModuleCloudChannel(ZState state) throws ZBackException {
        super(state);
    }

    @Override
    public void zOnStart() throws ZBackException {
        super.zOnStart();
        ZLog.info("");
        // The service is passed in as the listener, so the manager's update callbacks reach
        // MyService, which then refreshes the UI.
        mZChannelManager=new ZChannelManager(this.zGetContext(),mMyService);
    }

    @Override
    public void zOnClose() {
        // The manager is closed and cleared before the base class closes, so later service calls
        // see null and do nothing.
        if(mZChannelManager!=null){
            mZChannelManager.zClose();
            mZChannelManager=null;
        }
        super.zOnClose();
    }

    @Override
    public ZUnicastRemoteObject zGetProxyService() {
        return mMyService;
    }
    @Override
    public ZDeclare.ZEnumModule zGetType() {
        return ZDeclare.ZEnumModule.ZMODULE_CLOUD_CHANNEL;
    }
    /**
     * Returns null while the manager is not running.
     */
    public ZChannelCommon zGetChannnelCurr(){
        return mMyService.zGetCloudChannel();
    }
    public void zOpenParentChannel(){
        mMyService.zOpenParentChannel();
    }
    public ZChannelItem zChannelItemLastClick(){
        return mMyService.mChannelLastClick;
    }
    class MyService extends ZUnicastRemoteObject implements ZRemoteCloudChannel, ZChannelManager.ZChannelManagerEvent {
        /**
         * Holds whatever a caller stores with zSetCache; nothing in this module reads it apart
         * from zGetCache.
         */
        private volatile Serializable mCache = null;
        /**
         * Set only by zSetChannelClick and read by zChannelItemLastClick; it lives on the service,
         * so it survives manager restarts.
         */
        private volatile ZChannelItem mChannelLastClick=null;
        @Override
        public Serializable zGetCache() {
            return mCache;
        }
        @Override
        public void zSetCache(Serializable cache) {
            mCache = cache;
        }
        @Override
        public ZChannelCommon zGetCloudChannel(){
            return mZChannelManager!=null?mZChannelManager.zGetChannelCurr():null;
        }
        @Override
        public ZChannelRecommend zGetRecommendChannel(){
            return mZChannelManager!=null?mZChannelManager.zGetZChannelRecommend():null;
        }
        @Override
        public ZChannelLatest zGetLatestChannel(){
            return mZChannelManager!=null?mZChannelManager.zGetChannelLatest():null;
        }
        @Override
        public void zOpenChannel(ZChannelItem item){
            if(mZChannelManager!=null){
                // The UI refreshes only after the manager has opened the item, and not at all
                // while the manager is stopped.
                mZChannelManager.zOpenChannels(item);
                ZModuleCloudChannel.this.zUpdateUI();
            }
        }
        @Override
        public void zOpenParentChannel(){
            if(mZChannelManager!=null){
                mZChannelManager.zOpenChannelParent();
                ZModuleCloudChannel.this.zUpdateUI();
            }
        }
        @Override
        public void zOnCurrChannelUpdateComplete(ZChannelCommon ch){
            ZModuleCloudChannel.this.zUpdateUI();
        }
        @Override
        public void zOnLatestUpdateComplete(){
            ZModuleCloudChannel.this.zUpdateUI();
        }
        @Override
        public void zOnRecommendUpdateComplete(){
            ZModuleCloudChannel.this.zUpdateUI();
        }
        @Override
        public void zSetChannelClick(ZChannelItem item){
            mChannelLastClick=item;
        }
    }
}
