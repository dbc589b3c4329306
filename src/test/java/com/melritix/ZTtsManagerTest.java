/*
 * Exercises zTtsManager against the voice pack that the app unpacks, plus one extra iFlytek voice.
 * setUp copies every regular file under packs/tts-basic in the server root to the same relative
 * path under the external storage directory. It then writes a lark0 voice whose intr file uses
 * spaces around the equals signs and gives it the lark.irf resource from lark-ifly, before
 * building the PCM output and the manager. tearDown closes these in reverse order and stops the
 * server. The tests cover role parsing, engine threads ending after voice switches, and reading
 * recovering after a voice whose engine cannot be made.
 */
package com.melritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.settings.data.zSettings;
import com.evsalio.AppStart;
import com.evsalio.stubserver.ZCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The voices on the SD card and the zTtsManager that reads through them, as the players use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZTtsManagerTest
{
	private ZCloudServer mServer;
	private Application mApp;
	private zTtsPcmOutHardWare mPcm;
	private zTtsManager mTts;

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		mApp = RuntimeEnvironment.getApplication();
		// the server's voice pack as the app unpacks it, and the same iFlytek voice for the older engine
		Path pack = new File(mServer.root(), "packs/tts-basic").toPath();
		List<Path> files;
		// Collecting the paths inside the try closes the walk's directory handles before any
		// copying starts.
		try (Stream<Path> s = Files.walk(pack))
		{
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path f : files)
		{
			// The path relative to the pack is resolved under external storage, so
			// packs/tts-basic/a/b lands at external/a/b; Files.copy throws if that target already
			// exists.
			Path to = Environment.getExternalStorageDirectory().toPath().resolve(pack.relativize(f).toString());
			Files.createDirectories(to.getParent());
			Files.copy(f, to);
		}
		// The argi and args lines become the role's numeric and string argument arrays, read back
		// as 3 and lark.irf by the first test.
		zVoice("lark0", "lark0-ifly", "iflytek00", "argi = \"3\"\nargs = \"lark.irf\"\n");
		// This must follow the copy loop, because the source resource arrives with the pack's
		// lark-ifly voice.
		Files.copy(new File(zIO.zGetPathRole(), "lark-ifly/lark.irf").toPath(), new File(zIO.zGetPathRole(), "lark0/lark.irf").toPath());
		mPcm = new zTtsPcmOutHardWare(mApp);
		mTts = new zTtsManager(mApp, mPcm, 0);
	}

	@After
	public void tearDown()
	{
		// The manager is closed before the PCM output that it was given is released.
		mTts.zClose();
		mPcm.zRelease();
		mServer.stop();
	}

	/** A voice whose metadata file is written in the documented form, key = "value". */
	private static void zVoice(String dir, String ids, String provider, String args) throws Exception
	{
		File intr = new File(zIO.zGetPathRole(), dir + "/intr");
		intr.getParentFile().mkdirs();
		// The metadata opens with a version line and wraps key = "value" lines in vinfo tags; ids
		// doubles as the name, and args is inserted as is, so it must be empty or end in a
		// newline.
		Files.writeString(intr.toPath(), "<v1.01>\n<vinfo>\nids = \"" + ids + "\"\nname = \"" + ids + "\"\nprovider = \"" + provider + "\"\n" + args + "</vinfo>\n");
	}

	private static zRoleInfo zRole(String ids)
	{
		for (zRoleInfo role : zRoleInfo.zListRoles())
			if (role.zGetIds().equals(ids))
				return role;
		// A missing ids yields null, so a chained getter in a test fails with NullPointerException
		// rather than an assertion.
		return null;
	}

	private static Set<Thread> zEngineThreads()
	{
		// The regex iflytek0? matches both the iflytek and iflytek0 packages, as well as ej.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getName().matches("com\\.melritix\\.(ej|iflytek0?)\\..*")).collect(Collectors.toSet());
	}

	@Test
	public void rolesWrittenWithSpacesAroundTheEqualsSignAreListed()
	{
		assertEquals("iflytek00", zRole("lark0-ifly").zGetProvider());
		assertEquals("lark.irf", zRole("lark0-ifly").zGetArgs()[0]);
		assertEquals(3, zRole("lark0-ifly").zGetArgi()[0]);
	}

	@Test
	public void enginesReleasedRightAfterTheyAreMadeEnd() throws Exception
	{
		// Engine threads that were alive before the switches are subtracted later, so only threads
		// started by this test count.
		Set<Thread> before = zEngineThreads();
		// each switch to a voice of another engine releases the engine made just before
		for (String ids : new String[] { "lark0-ifly", "lark-ifly", "owl-ej" })
			assertTrue(mTts.zTtsSetRole(ids));
		mTts.zClose();
		// Threads may end some time after zClose, so the loop polls every 20 ms for up to 3
		// seconds.
		long end = System.currentTimeMillis() + 3000;
		List<Thread> left = new ArrayList<Thread>();
		do
		{
			left.clear();
			left.addAll(zEngineThreads());
			left.removeAll(before);
			Thread.sleep(20);
		}
		while (!left.isEmpty() && System.currentTimeMillis() < end);
		// Comparing string forms makes a failure name the leftover threads.
		assertEquals("[]", left.toString());
	}

	@Test
	public void aVoiceWhoseEngineCannotBeMadeLeavesTheReadingGoingOn() throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++)
			text.append("Slow waves. ");
		// 200 repetitions keep the reading going long enough to change the voice midway; the call
		// runs off the test thread so the test can act meanwhile.
		CompletableFuture<Boolean> said = CompletableFuture.supplyAsync(() -> mTts.zTtsSayText(text.toString()));
		long end = System.currentTimeMillis() + 3000;
		// Polls up to 3 s for the manager's private mTts field to be set, then waits 200 ms more
		// so the reading is under way.
		while (ReflectionHelpers.getField(mTts, "mTts") == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Thread.sleep(200);
		// a voice for an engine this build lacks, chosen in the settings while the text is read
		zVoice("other", "other-voice", "other", "");
		new zSettings(mApp).zSet(zSettings.ZSET_ROLE, zRole("other-voice"));
		// Idling the main looper runs whatever the settings change posted there, while the reading
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
		// The interrupted reading returns false within 10 seconds, yet the next call still speaks.
		assertFalse(said.get(10, TimeUnit.SECONDS));
		assertTrue(mTts.zTtsSayText("Calm again."));
	}
}
