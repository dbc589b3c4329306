/*
 * Base of a sub-phase that keeps its parent state and a listener. The listener takes the finished
 * sub-phase itself as its argument.
 */
package com.evsalio.background;

/**
 * 状态中的一个短暂的子阶段
 */
public abstract class ZStateSub {
    protected final ZState mParent;
    protected final ZStateSubEnd mZStateSubEnd;

    public ZStateSub(ZState parent, ZStateSub.ZStateSubEnd event) {
        mParent = parent;
        mZStateSubEnd = event;
    }

    /**
     * Stops the sub-phase without a callback.
     */
    public abstract void zOnEnd();

    public interface ZStateSubEnd {
        void zOnStateSubEnd(ZStateSub statesub);
    }
}
