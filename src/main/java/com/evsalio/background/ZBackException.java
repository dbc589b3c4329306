/*
 * Checked exception with no message; ZModule throws it when given a null state.
 */
package com.evsalio.background;

/**
 * 后台状态机的异常
 */
public class ZBackException extends Exception {
    private static final long serialVersionUID = -4403318719506932734L;

    public ZBackException() {
    }
}
