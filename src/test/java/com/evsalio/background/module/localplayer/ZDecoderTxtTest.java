package com.evsalio.background.module.localplayer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/**
 * The decoder's encoding rule for files too short to hold a byte-order mark.
 */
public class ZDecoderTxtTest
{
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Test
	public void aFileShorterThanThreeBytesKeepsItsText() throws Exception
	{
		File txt = mDir.newFile("hi.txt");
		Files.write(txt.toPath(), "Hi".getBytes("GB2312"));
		zDecoderTxt decoder = new zDecoderTxt(txt.getPath(), mDir.newFolder("bookcache"));
		for (int i = 0; i < 100 && !decoder.zIsEndDecoded(); i++)
			Thread.sleep(10);
		assertArrayEquals(new String[] { "Hi" }, decoder.zGetSentances(0));
		decoder.zClose();
	}
}
