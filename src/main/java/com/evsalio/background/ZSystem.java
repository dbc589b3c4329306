/*
 * Runs the background side: it binds a proxy service when constructed, switches between states on
 * request, and reports which modules are focused. A switch builds the new state by reflection and
 * keeps any old module whose class the new state still lists, moving it over with zChangeState. It
 * builds and starts the other modules, then closes the old modules that are no longer used and the
 * old state, and finally starts the new state. The inner service answers calls made through the
 * proxy by reading the current state, which is why that field is volatile.
 */
package com.evsalio.background;

import android.content.Context;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;

import java.lang.reflect.Constructor;

public class ZSystem {
    private final Context mContext;
    private final ZProxy mZProxy;
    /**
     * Bound to the proxy in the constructor and unbound in zClose; it serves data from whichever
     * state is current.
     */
    private final ZProxyService mZProxyService = new ZProxyService();
    private volatile ZState mZState = null;

    public ZSystem(Context context, ZProxy proxy) throws ZBackException {
        // 检查参数
        if (proxy == null || context == null)
            throw new ZBackException();

        mZProxy = proxy;
        mContext = context;

        // Binding comes after both fields are set, since the service reads the state through this
        // object.
        mZProxy.zBind(mZProxyService);
    }

    public Context zGetContext() {
        return mContext;
    }

    public ZProxy zGetProxy() {
        return mZProxy;
    }

    /**
     * Looks up the peer registered under zSystemRemote and sends it the focused module types;
     * nothing is sent if the peer is missing or no focus is set.
     */
    public void zUpdateUI() {
        zSystemRemote inf = mZProxy.zLookup(zSystemRemote.class);
        ZDeclare.ZEnumModule[] ems = mZProxyService.zGetModuleFocus();
        if (inf != null && ems != null) {
            inf.zUpdateUI(ems);
        }
    }

    /**
     * Synchronized so two switches cannot interleave; returns true without rebuilding when the
     * requested class is already active, and false on any failure, leaving mZState unchanged.
     */
    synchronized public boolean zSetState(Class<? extends ZState> cls) {
        if (cls == null)
            return false;

        if (mZState != null) {
            Class<? extends ZState> clsc = mZState.getClass();
            if (cls == clsc)
                return true;
        }

        // 实例化对象
        ZState newstate = null;
        try {
            // The state class must declare a constructor taking ZSystem; if it is missing, the
            // exception is caught below and the switch fails.
            Constructor<? extends ZState> constructor = cls.getDeclaredConstructor(ZSystem.class);
            if (constructor != null) {
                newstate = constructor.newInstance(this);
            }
        } catch (Exception e) {
            newstate = null;
            e.printStackTrace();
        }

        if (newstate == null) {
            return false;
        }

        // 行为模块
        ZModule[] oldmod = null;
        if (mZState != null)
            oldmod = mZState.zGetModules();

        // A state that lists no module classes is rejected.
        Class[] clss = newstate.zGetTypeModules();
        if (clss == null || clss.length <= 0)
            return false;

        ZModule[] newmod = new ZModule[clss.length];
        // With no old modules, each listed class is built and started in order; example: [A, B]
        // builds and starts A, then B.
        if (oldmod == null || oldmod.length <= 0) {
            for (int i = 0; i < clss.length; i++) {
                newmod[i] = null;
                try {
                    Constructor<? extends ZModule> constructor = clss[i].getDeclaredConstructor(ZState.class);
                    newmod[i] = constructor.newInstance(newstate);
                    newmod[i].zOnStart();
                } catch (Exception e) {
                    e.printStackTrace();
                    newmod[i] = null;
                }

                // One module that cannot be built aborts the whole switch, and the current state
                // stays active; the modules already started are closed.
                if (newmod[i] == null) {
                    for (int j = 0; j < i; j++)
                        newmod[j].zOnClose();
                    return false;
                }
            }
        } else {
            for (int i = 0; i < clss.length; i++) {
                newmod[i] = null;
                // Reuse is by exact class: a kept module is moved to the new state instead of
                // being rebuilt, and a failed zChangeState is only printed, so the module is kept
                // anyway.
                for (ZModule m : oldmod) {
                    if (clss[i].equals(m.getClass())) {
                        newmod[i] = m;
                        try {
                            newmod[i].zChangeState(newstate);
                        } catch (ZBackException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                if (newmod[i] == null) {
                    try {
                        Constructor<? extends ZModule> constructor = clss[i].getDeclaredConstructor(ZState.class);
                        newmod[i] = constructor.newInstance(newstate);
                        newmod[i].zOnStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                        newmod[i] = null;
                    }

                    if (newmod[i] == null) {
                        return false;
                    }
                }
            }
        }

        // change
        newstate.ZSetModules(newmod);
        if (mZState != null) {
            if (oldmod != null) {
                for (ZModule m : oldmod) {
                    // An old module survives only if the same instance is in newmod; example: old
                    // [A, B] and new list [B, C] keep B and close A.
                    boolean zIsUsed = false;

                    for (ZModule mn : newmod) {
                        if (m == mn) {
                            zIsUsed = true;
                            break;
                        }
                    }

                    if (!zIsUsed)
                        m.zOnClose();
                }
            }

            // The old state closes only after its unused modules, and the new state is published
            // only after its modules are set.
            mZState.zOnClose();
        }

        mZState = newstate;
        newstate.zOnStart();

        return true;
    }

    public ZState zGetState() {
        return mZState;
    }

    /**
     * Unbinds the service first, then closes the state before its modules, the reverse of a
     * switch, where modules start before the state.
     */
    synchronized public void zClose() {
        mZProxy.zUnBind(mZProxyService);

        if (mZState != null) {
            ZModule[] ms = mZState.zGetModules();
            mZState.zOnClose();

            if (ms != null)
                for (ZModule m : ms) {
                    m.zOnClose();
                }
        }
    }

    class ZProxyService extends ZUnicastRemoteObject implements zUISystemRemote {
        @Override
        public ZDeclare.ZEnumModule[] zGetModuleFocus() {
            // Maps each focused module to its type in focus order; null means there is no state or
            // no focus.
            if (mZState != null) {
                ZModule[] ms = mZState.zGetModulesFocus();
                // no focus set yet
                if (ms == null)
                    return null;
                ZDeclare.ZEnumModule[] ems = new ZDeclare.ZEnumModule[ms.length];
                for (int i = 0; i < ms.length; i++) {
                    ems[i] = ms[i].zGetType();
                }
                return ems;
            }
            return null;
        }

        @Override
        public ZDeclare.ZEnumState zGetState() {
            return mZState != null ? mZState.zGetTypeState() : null;
        }

        @Override
        public void zSetState(ZDeclare.ZEnumState state) {
            // A value with no matching state class is only logged, and the result of the switch is
            // not passed back to the caller.
            Class<? extends ZState> cls = ZDeclare.zGetClassState(state);

            if (cls != null) {
                ZSystem.this.zSetState(cls);
            } else {
                ZLog.error("" + state);
            }
        }

        @Override
        public void zSetModuleFocus(ZDeclare.ZEnumModule module) {
            // Reads the volatile field once so the checks and the focus change all apply to the
            // same state object.
            ZState state = mZState;
            if (state == null)
                return;

            ZModule[] ms = state.zGetModules();
            if (ms == null || ms.length <= 0)
                return;

            // Only the first module with a matching type gets focus; a type that no module has is
            // ignored.
            for (ZModule m : ms) {
                if (module == m.zGetType()) {
                    try {
                        state.zSetModuleFocus(m.getClass());
                    } catch (ZBackException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }
}
