/*
 * Serializable abstract base with a protected constructor, so only subclasses, such as module
 * services, are created.
 */
package com.zallavik;

import java.io.Serializable;

/**
 * 可绑定到ZProxy上的服务对象的基类
 */
public abstract class ZUnicastRemoteObject implements Serializable
{
	private static final long serialVersionUID = -2530912839113484377L;

	protected ZUnicastRemoteObject()
	{
	}
}
