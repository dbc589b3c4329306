/*
 * Counterpart of ZSender: it runs on the receiving end and turns the bytes a sender transmits into
 * the reply.
 */
package com.zallavik;

/**
 * 接收者：处理收到的一次序列化调用，返回序列化的结果。
 */
public interface ZReceiver
{
	byte[] zCallBack(byte[] data);
}
