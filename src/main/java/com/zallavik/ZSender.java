/*
 * Counterpart of ZReceiver; a failed transfer throws ZRMIException, while a null return is an
 * allowed result.
 */
package com.zallavik;

/**
 * 发送者：把一次序列化的调用送到对端，并返回对端序列化的结果（可为null）。
 */
public interface ZSender
{
	byte[] zSendTo(byte[] bData) throws ZRMIException;
}
