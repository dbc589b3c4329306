package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;
import java.io.Serializable;

/**
 * Remote calls to the local .txt player.
 */
public interface ZRemoteLocalPlayer extends ZModuleRemote
{
	/**
	 * The files to read, in order; passed by value.
	 */
	public interface ZPlayerList extends Serializable
	{
		public File zNext();
	}

	public void zSetPlayList(ZPlayerList list);

	public File zGetCurrentPlay();

	/**
	 * 0-based page being read
	 */
	public int zGetPagePlaying();

	/**
	 * sentence being read, -1 while the file name is spoken
	 */
	public int zGetIndexPlaying();

	public String[] zGetSentences(int page);

	public int zGetPagesHasDecoded();

	public boolean zIsPause();

	public void zSetPause(boolean pause);

	public void zSetIndex(int page, int index);

	public void zOnFB();

	public void zOnFF();

	public ZAdvT zGetAdvT();
}
