package com.zallavik;

/**
 * 远程接口的标记接口，所有可通过ZProxy调用的接口都继承它。
 */
public interface ZRemote
{
}
