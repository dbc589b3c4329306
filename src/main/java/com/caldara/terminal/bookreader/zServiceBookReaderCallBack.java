/*
 * Reports the start of each spoken section and the end of reading.
 */
package com.caldara.terminal.bookreader;

public interface zServiceBookReaderCallBack 
{
	public void OnStartReaderSection(String filename, int sectionId, String readText);
	public void OnEnd(String filename, int errCode);
}
