/*
 * Controls for reading a book aloud from a network path: open at a start section with four VTM
 * modes, then play, pause, jump to a section, and set voice role and speed.
 */
package com.caldara.terminal.bookreader;

public interface zServiceBookReader 
{
	public boolean zopen(String netpath, int startSection, int modeSection, int modeReader, int modeAuthor, int modeTrans, 
			zServiceBookReaderCallBack callback);
	public boolean zSetSection(int sectionId);
	public int zSections();
	public void zclose();
	public boolean zSetRole(String role);
	public boolean zSetSpeed(int speed);
	void zPause();
	void zAutoPlay();
	void zPlay();//start play ;Call second,Resume play
}
