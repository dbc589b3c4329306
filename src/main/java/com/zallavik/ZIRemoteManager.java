/*
 * Remote interface to connect and disconnect by name, each call returning a success flag.
 */
package com.zallavik;

/**
 * 远程代理管理器接口
 */
public interface ZIRemoteManager extends ZRemote
{
	boolean zConnet(String name);

	boolean zUnConnet(String name);
}
