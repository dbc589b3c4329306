/*
 * Read side of a decoded text file, queried page by page while decoding may still be running.
 */
package com.evsalio.background.module.localplayer;

/**
 * 解码后的txt：按页取句子
 */
interface zDecoderTxtDataOut {
	int zGetPagesHasDecoded();

	String[] zGetSentances(int page);

	int zSentancesOfPage(int page);

	boolean zIsEndDecoded();

	String zGetName();

	String zGetPath();

	void zClose();
}
