/*
 * Checked exception without a message, declared by ZSender.zSendTo for a failed call.
 */
package com.zallavik;

/**
 * 远程调用失败
 */
public class ZRMIException extends Exception
{
	private static final long serialVersionUID = 3815126290837241529L;

	public ZRMIException()
	{
	}
}
