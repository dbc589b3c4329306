package com.evsalio.background;

import android.content.Context;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;

/**
 * 行为模块：属于一个状态，把自己的服务绑定到系统的代理上供界面调用。
 */
public abstract class ZModule {
    private volatile ZState mZState;

    public ZModule(ZState state) throws ZBackException {
        if (state == null)
            throw new ZBackException();
        mZState = state;
    }

    public ZState zGetState() {
        return mZState;
    }

    public Context zGetContext() {
        return mZState.zGetSystem().zGetContext();
    }

    public void zUpdateUI() {
        mZState.zGetSystem().zUpdateUI();
    }

    /**
     * Binds the module's service, so the UI can look it up.
     */
    public void zOnStart() throws ZBackException {
        mZState.zGetSystem().zGetProxy().zBind(zGetProxyService());
    }

    public void zOnClose() {
        mZState.zGetSystem().zGetProxy().zUnBind(zGetProxyService());
    }

    /**
     * The module is carried into a new state; it keeps running and stays bound.
     */
    public void zChangeState(ZState state) throws ZBackException {
        if (state == null)
            throw new ZBackException();
        mZState = state;
    }

    public abstract ZUnicastRemoteObject zGetProxyService();

    public abstract ZDeclare.ZEnumModule zGetType();
}
