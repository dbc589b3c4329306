/*
 * Remote interface, callable through the proxy, that answers a single type query.
 */
package com.zallavik;

/**
 * 查询本端是否有某类型的服务
 */
public interface ZServices extends ZRemote
{
	boolean zIsHave(Class<?> cls);
}
