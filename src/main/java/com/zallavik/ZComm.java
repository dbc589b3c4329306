/*
 * Endpoint that takes one receiver for incoming calls and hands out senders, default or by name.
 */
package com.zallavik;

/**
 * 通信端点
 */
public interface ZComm
{
	void zSetZReceiver(ZReceiver receiver);

	ZSender zGetZSenderDefault();

	ZSender zGetZSender(String name);
}
