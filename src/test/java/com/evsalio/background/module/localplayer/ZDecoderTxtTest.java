/*
 * Tests zDecoderTxt, which decodes a text file in the background into pages of sentences kept in a
 * cache folder. Each test writes a GB2312 file and builds a decoder on it with a cache folder. It
 * then polls zIsEndDecoded, checks the sentences or the cache file, and closes the decoder.
 */
package com.evsalio.background.module.localplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/**
 * The decoder's encoding rule for files too short to hold a byte-order mark, and its page cache.
 */
public class ZDecoderTxtTest
{
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Test
	public void aFileShorterThanThreeBytesKeepsItsText() throws Exception
	{
		File txt = mDir.newFile("hi.txt");
		// Two bytes are fewer than a three-byte byte-order mark, and the decoder must still return
		// them as the one sentence.
		Files.write(txt.toPath(), "Hi".getBytes("GB2312"));
		zDecoderTxt decoder = new zDecoderTxt(txt.getPath(), mDir.newFolder("bookcache"));
		// Polls up to 100 times 10 ms, about a second, without failing itself; the assert below
		// decides.
		for (int i = 0; i < 100 && !decoder.zIsEndDecoded(); i++)
			Thread.sleep(10);
		assertArrayEquals(new String[] { "Hi" }, decoder.zGetSentances(0));
		decoder.zClose();
	}

	private static void zWaitEnd(zDecoderTxt decoder) throws Exception
	{
		// At most about a second; it returns quietly if decoding has not ended, leaving the
		// verdict to the caller.
		for (int i = 0; i < 100 && !decoder.zIsEndDecoded(); i++)
			Thread.sleep(10);
	}

	@Test
	public void aCacheThatCannotBeOpenedEndsTheDecodeAndCloses() throws Exception
	{
		File txt = mDir.newFile("hi.txt");
		Files.write(txt.toPath(), "Hi there.".getBytes("GB2312"));
		new ZDecoderTxtCache(txt, null, "GB2312").zClose();
		File cache = mDir.newFolder("bookcache");
		// A directory takes the cache file's name, so the cache cannot be opened as a file; the
		// decode must still end, with no page 0.
		new File(cache, "hi.txt.che").mkdir();
		zDecoderTxt decoder = new zDecoderTxt(txt.getPath(), cache);
		zWaitEnd(decoder);
		assertTrue(decoder.zIsEndDecoded());
		assertNull(decoder.zGetSentances(0));
		decoder.zClose();
	}

	@Test
	public void aDecodeEndingOnAFullPageIsRecordedAsEnded() throws Exception
	{
		// 40 sentences of 100 bytes fill one page, the last one ending it
		StringBuilder sb = new StringBuilder();
		// Each of 39 sentences is 98 letters plus a comma and a space, and the last is 99 letters
		// plus a newline: 40 times 100 gives 4000 bytes.
		for (int i = 0; i < 39; i++)
			sb.append("a".repeat(98)).append(", ");
		sb.append("b".repeat(99)).append("\n");
		File txt = mDir.newFile("page.txt");
		Files.write(txt.toPath(), sb.toString().getBytes("GB2312"));
		File cache = mDir.newFolder("bookcache");
		zDecoderTxt decoder = new zDecoderTxt(txt.getPath(), cache);
		zWaitEnd(decoder);
		assertEquals(40, decoder.zSentancesOfPage(0));
		decoder.zClose();
		// the header's state, after the 8-byte version and 32 bytes of the header
		byte[] che = Files.readAllBytes(new File(cache, "page.txt.che").toPath());
		assertEquals(ZDecoderTxtCache.STATE_DECODEEND, che[40]);
	}
}
