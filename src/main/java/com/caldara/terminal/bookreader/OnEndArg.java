/*
 * Plain holder of a file name and an error id, with package-private fields and no methods.
 */
package com.caldara.terminal.bookreader;

/**
 * 朗读结束的消息参数
 */
class OnEndArg {
	String FileName;
	int ErrID;
}
