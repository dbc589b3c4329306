/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.caldara.terminal.ksoap2;

/**
 * 在超时时间内没有一次成功的通信
 */
public class zKSoap2TimeOutException extends Exception {
	private static final long serialVersionUID = 5473601862130924717L;

	public zKSoap2TimeOutException() {
	}
}
