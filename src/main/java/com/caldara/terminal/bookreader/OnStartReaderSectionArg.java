/*
 * Plain holder of a file name, a section id and that section's text, with no methods.
 */
package com.caldara.terminal.bookreader;

/**
 * 开始朗读一节的消息参数
 */
class OnStartReaderSectionArg {
	String FileName;
	int SectionId;
	String SayText;
}
