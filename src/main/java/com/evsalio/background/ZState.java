/*
 * Holds one state of the background system: the owning system, the module instances that system
 * assigns to it, and a focused subset of those modules. Subclasses list the module classes they
 * need. ZSystem builds those modules and hands them in through ZSetModules before it calls
 * zOnStart. Focus is requested by module class and matched against the assigned modules, and each
 * focus change asks the system to push a UI update.
 */
package com.evsalio.background;

import com.evsalio.common.ZDeclare;

import java.util.ArrayList;

/**
 * 状态州
 */
public abstract class ZState {
    private final ZSystem mZSystem;
    private ZModule[] mZModules = null;
    private ZModule[] mZModulesFocus = null;

    public ZState(ZSystem system) {
        mZSystem = system;
    }

    public ZSystem zGetSystem() {
        return mZSystem;
    }

    /**
     * Matches on the exact runtime class, so a subclass of cls is not found; returns null when no
     * modules are assigned yet or none match.
     */
    public <T extends ZModule> T zGetModule(Class<T> cls) {
        ZModule[] ms = mZModules;
        if (cls == null || ms == null)
            return null;

        for (ZModule m : ms)
            if (cls.equals(m.getClass()))
                return (T) m;

        return null;
    }

    public abstract ZDeclare.ZEnumState zGetTypeState();

    public abstract Class<? extends ZModule>[] zGetTypeModules();

    public abstract void zOnStart();

    public abstract void zOnClose();

    public ZModule[] zGetModules() {
        return mZModules;
    }

    public boolean ZSetModules(ZModule[] modules) {
        mZModules = modules;
        return true;
    }

    /**
     * An empty focus array is reported as null, like an unset one, so callers only need a null
     * check.
     */
    public ZModule[] zGetModulesFocus() {
        if (mZModulesFocus == null || mZModulesFocus.length <= 0)
            return null;

        return mZModulesFocus;
    }

    /**
     * Classes with no matching module are dropped, so the result keeps input order but can be
     * shorter or empty; example: classes {A, C} against modules [A, B] gives focus [A].
     */
    public void zSetModulesFocus(Class<? extends ZModule>[] modules) throws ZBackException {
        if (modules == null || modules.length <= 0)
            throw new ZBackException();

        ArrayList<ZModule> items = new ArrayList<>();
        for (Class<? extends ZModule> cls : modules) {
            for (ZModule m : mZModules) {
                if (cls.equals(m.getClass())) {
                    items.add(m);
                    break;
                }
            }
        }

        mZModulesFocus = items.toArray(new ZModule[items.size()]);

        // Runs after the new focus is stored, because zUpdateUI reads it back through the system's
        // proxy service.
        mZSystem.zUpdateUI();
    }

    public void zSetModuleFocus(Class<? extends ZModule> module) throws ZBackException {
        if( module ==null ){
            throw new ZBackException();
        }
        Class[] modules = {module};
        this.zSetModulesFocus(modules);
    }

}
