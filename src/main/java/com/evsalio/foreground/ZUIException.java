/*
 * Checked exception carrying no message or cause; only its type is used.
 */
package com.evsalio.foreground;

/**
 * 界面与服务联接失败
 */
public class ZUIException extends Exception {
    private static final long serialVersionUID = 7300935521318770163L;

    public ZUIException() {
    }
}
