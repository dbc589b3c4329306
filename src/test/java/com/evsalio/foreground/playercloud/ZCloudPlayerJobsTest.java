/*
 * Drives the cloud library and its player through the main menu against the ZCloudServer stub:
 * channel tabs, sub-channels, the collection and history, the player and its bar, phone calls and
 * the translator setting. setUp copies the voice pack's files onto the SD card, registers a
 * listener that counts the audio bytes written and sleeps in proportion, then starts the menu and
 * waits for it to be ready; tearDown destroys the screen and the service, removes the listener and
 * stops the server. zList and zTitles give nothing while a list is hidden or still loading, so
 * zUntil can poll them; zPlaying finds the red section among those in view, and zAudioIn and
 * zQuiet measure the bytes played over a span.
 */
package com.evsalio.foreground.playercloud;

import static com.evsalio.AppStart.zRunUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldara.terminal.io.zObject2;
import com.caldara.terminal.settings.data.zSettings;
import com.caldara.zpackage.brower.ZChannelCollection;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelLatest;
import com.evsalio.AppStart;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.evsalio.stubserver.ZCloudServer;
import com.melritix.zRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The cloud jobs as a user runs them from the main menu's cloud button, against the server
 * replacement. The voice pack is on the SD card already, and the audio device plays ten times
 * faster than real time, so that the reading can be followed on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ZCloudPlayerJobsTest
{
	/**
	 * The two books of channel 1-Sea, in the order its episode list shows them.
	 */
	private static final String LAMP = "1-The Lamp on the Breakwater", SALT = "2-Salt and Sparrows";
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Added to by the listener and read by zAudioIn across threads, hence atomic.
	 */
	private final AtomicLong mAudio = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener mDevice = (track, data, format) -> {
		mAudio.addAndGet(data.length);
		try
		{
			// One millisecond for each 320 bytes: a 3200-byte chunk holds the writer for 10 ms,
			// and chunks under 320 bytes are not held at all.
			Thread.sleep(data.length / 320);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so the writing thread can still see it.
			Thread.currentThread().interrupt();
		}
	};
	private ZCloudServer mServer;
	private ActivityController<ZActivityMainMenu_d> mMenu;
	private ZActivityMainMenu_d mA;
	/**
	 * A private copy of the library lives here when a test needs to change it.
	 */
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		Path pack = new File(ZCloudServer.defaultRoot(), "packs/tts-basic").toPath();
		try (Stream<Path> files = Files.walk(pack))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(p))
				{
					// Paths are taken relative to the pack folder, so its contents land at the SD
					// card's root rather than under packs/tts-basic.
					Path to = Environment.getExternalStorageDirectory().toPath().resolve(pack.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
		}
		ShadowAudioTrack.addAudioDataListener(mDevice);
		mMenu = AppStart.zStart();
		mA = mMenu.get();
		zUntil(() -> AppStart.zIsMainMenuReady(mA));
	}

	@After
	public void tearDown()
	{
		zQuit();
		ShadowAudioTrack.removeAudioDataListener(mDevice);
		mServer.stop();
	}

	/** The host ends the screen and the service, which stops the reading. */
	private void zQuit()
	{
		mMenu.pause().stop().destroy();
		// The service goes after the screen, which is what stops the reading.
		AppStart.zService().destroy();
	}

	@Test
	public void channelTabsSubChannelBackAndExit() throws Exception
	{
		// Runs what is pending first, so the click below starts from a quiet main looper.
		shadowOf(Looper.getMainLooper()).idle();
		mA.findViewById(R.id.zmenu_button_xreader).performClick();
		// One task at a time, stopping as soon as the tabs exist, so the loading state can be seen
		// before the server's answer is handled.
		while (mA.findViewById(R.id.ZViewChannelCloudTab) == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// the server has not answered yet
		assertTrue(mA.findViewById(R.id.view1).findViewById(R.id.zchannel_loading).isShown());
		zUntil(() -> zTitles(R.id.view1).equals(Arrays.asList("1-Stories", "2-Notes")));
		assertFalse(mA.findViewById(R.id.view1).findViewById(R.id.zchannel_loading).isShown());
		// Each radio button shows its own page: recommend in view3, radio_button2 in view4,
		// radio_button0 back to view1.
		mA.findViewById(R.id.radio_button_recommend).performClick();
		zUntil(() -> zTitles(R.id.view3).equals(Arrays.asList("Sea", "Notes", "Hills")));
		mA.findViewById(R.id.radio_button2).performClick();
		zUntil(() -> zTitles(R.id.view4).equals(Arrays.asList("Salt and Sparrows", "The Clockmaker of Fennick Hill", "On Reading Aloud")));
		mA.findViewById(R.id.radio_button0).performClick();
		zClick(R.id.view1, "1-Stories");
		zUntil(() -> zTitles(R.id.view1).equals(Arrays.asList("1-Sea", "2-Hills")));
		// Back leaves the sub-channel; at the top, back brings up the exit dialog.
		mA.findViewById(R.id.zbasebar_back).performClick();
		zUntil(() -> zTitles(R.id.view1).equals(Arrays.asList("1-Stories", "2-Notes")));
		mA.findViewById(R.id.zbasebar_back).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_content);
		assertEquals(mA.getString(R.string.ztishi_exit_xnet), ((TextView) dialog).getText().toString());
		dialog.getRootView().findViewById(R.id.zdialog_button_positive).performClick();
		zUntil(() -> AppStart.zIsMainMenuReady(mA));
	}

	@Test
	public void collectionAndHistory() throws Exception
	{
		zCloud();
		zClick(R.id.view1, "1-Stories");
		zUntil(() -> zTitles(R.id.view1).contains("1-Sea"));
		ListView stories = zList(R.id.view1);
		// A long press on a channel adds it to the collection, as the toast says.
		zHold(stories, zTitles(R.id.view1).indexOf("1-Sea"));
		assertEquals(mA.getString(R.string.zUIColloection_Add), ShadowToast.getTextOfLatestToast());
		mA.findViewById(R.id.radio_button1).performClick();
		ListView saved = (ListView) mA.findViewById(R.id.zxnet_colloection_list);
		zUntil(() -> saved.getAdapter().getCount() == 1 && ((ZChannelItem) saved.getAdapter().getItem(0)).getTitle().equals("1-Sea"));
		// Opening the saved channel lists its two books.
		shadowOf(saved).performItemClick(0);
		zUntil(() -> zTitles(R.id.ZViewChannelEnds).equals(Arrays.asList(LAMP, SALT)));
		zPlay(SALT);
		zTap(mA.findViewById(R.id.zxplayer_contents));
		mA.findViewById(R.id.zxbar_back).performClick();
		mA.findViewById(R.id.zbasebar_back).performClick();
		zUntil(() -> zTitles(R.id.view1).contains("1-Sea"));
		mA.findViewById(R.id.radio_button1).performClick();
		zUntil(() -> mA.findViewById(R.id.zxnet_colloection_list).isShown());
		ListView list = (ListView) mA.findViewById(R.id.zxnet_colloection_list);
		// A long press in the collection removes the item, and the empty list shows its help view.
		zHold(list, 0);
		assertEquals(mA.getString(R.string.zUIColloection_Delete), ShadowToast.getTextOfLatestToast());
		zUntil(() -> list.getAdapter().getCount() == 0 && mA.findViewById(R.id.zxnet_colloection_help).isShown());
		// leave, come back, and play the last book again from the history
		zLeave();
		zCloud();
		mA.findViewById(R.id.radio_button1).performClick();
		mA.findViewById(R.id.radio_history).performClick();
		ListView history = (ListView) mA.findViewById(R.id.zxnet_colloection_list);
		zUntil(() -> history.getAdapter().getCount() == 1);
		// The history item is read before the click, and its last item must be the book that
		// plays.
		ZChannelCollection.ZChannelHistory sea = (ZChannelCollection.ZChannelHistory) history.getAdapter().getItem(0);
		assertEquals("1-Sea", sea.getTitle());
		shadowOf(history).performItemClick(0);
		zUntil(() -> sea.zGetLastItem().getTitle().equals(zTitle()) && zPlaying() >= 0);
		assertTrue(zAudioIn(300) > 0);
	}

	@Test
	public void episodesAndPlayer() throws Exception
	{
		zRoleInfo ej = null;
		for (zRoleInfo role : zRoleInfo.zListRoles())
			if (role.zGetProvider().equals("ej"))
				ej = role;
		// Sets the last role whose provider is "ej".
		new zSettings(mApp).zSet(zSettings.ZSET_ROLE, ej);
		zOpenSea();
		assertEquals(Arrays.asList(LAMP, SALT), zTitles(R.id.ZViewChannelEnds));
		shadowOf(Looper.getMainLooper()).idle();
		zClick(R.id.ZViewChannelEnds, LAMP);
		boolean titles = false;
		// Checks after each task, so a title view shown between two tasks and gone by the end
		// still counts.
		while (!shadowOf(Looper.getMainLooper()).isIdle())
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
			titles |= mA.findViewById(R.id.ztitle_advtitle) != null;
		}
		assertTrue(titles);
		zUntil(() -> LAMP.equals(zTitle()));
		// every section in order, the playing one red and in view, by the chosen role's engine
		List<Integer> order = new ArrayList<>();
		boolean[] ejSpeaks = { false };
		List<String> lamp = new ArrayList<>();
		// Notes each section that turns red, skipping repeats, captures LAMP's six sections once,
		// checks the engine threads while section 2 plays, and stops when SALT's title shows.
		zUntil(() -> {
			int playing = zPlaying();
			if (LAMP.equals(zTitle()) && playing >= 0 && (order.isEmpty() || order.get(order.size() - 1) != playing))
				order.add(playing);
			if (lamp.isEmpty() && LAMP.equals(zTitle()) && zSections().size() == 6)
				lamp.addAll(zSections());
			if (playing == 2)
				ejSpeaks[0] = zEngines().contains("zTtsEj") && !zEngines().contains("zTtsIflytek");
			return SALT.equals(zTitle());
		});
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
		assertTrue(ejSpeaks[0]);
		String book = new String(Files.readAllBytes(new File(ZCloudServer.defaultRoot(), "data/1-Stories/1-Sea/" + LAMP + ".txt").toPath()), StandardCharsets.UTF_8);
		// The sections must be the book's text split at blank lines, with the space around each
		// trimmed.
		assertEquals(Arrays.asList(book.trim().split("\\s*\\n\\s*\\n\\s*")), lamp);
		// the next book plays; a long press plays from that section
		zUntil(() -> zSections().size() == 5);
		ListView sections = zList(R.id.zxplayer_contents);
		sections.getOnItemLongClickListener().onItemLongClick(sections, null, 3, 3);
		zUntil(() -> zPlaying() == 3);
		zLeave();
		// Back in the cloud library the episode list is shown again, with the first row's info in
		// dimgray and the second's in blanchedalmond.
		zCloud();
		ListView episodes = zList(R.id.ZViewChannelEnds);
		zUntil(() -> episodes.getChildCount() == 2);
		assertEquals(mA.getColor(R.color.dimgray), ((TextView) episodes.getChildAt(0).findViewById(R.id.zitem_info)).getCurrentTextColor());
		assertEquals(mA.getColor(R.color.blanchedalmond), ((TextView) episodes.getChildAt(1).findViewById(R.id.zitem_info)).getCurrentTextColor());
		zPlay(SALT);
		// SALT resumes at section 3, where the long press left it.
		assertEquals(3, zPlaying());
	}

	@Test
	public void playerBarAndPhoneCall() throws Exception
	{
		zOpenSea();
		zPlay(LAMP);
		zTap(mA.findViewById(R.id.zxplayer_contents));
		zUntil(() -> mA.findViewById(R.id.zxplayer_bar).isShown());
		// The label is the playing section plus one over six: section 2 shows "3/6".
		zUntil(() -> zLabel().equals((zPlaying() + 1) + "/6"));
		mA.findViewById(R.id.zxbar_player_pause).performClick();
		assertTrue(mA.findViewById(R.id.zxbar_player_play).isShown());
		// Paused, the device falls silent.
		zQuiet();
		int at = zPlaying();
		mA.findViewById(R.id.zxbar_player_ff).performClick();
		// Fast forward moves one section on, rewind one back.
		zUntil(() -> zPlaying() == at + 1 && zLabel().equals((at + 2) + "/6"));
		mA.findViewById(R.id.zxbar_player_rew).performClick();
		zUntil(() -> zPlaying() == at && zLabel().equals((at + 1) + "/6"));
		SeekBar seek = (SeekBar) mA.findViewById(R.id.zxbar_seek);
		seek.setProgress(4);
		// setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
		// by hand.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		zUntil(() -> zPlaying() == 4 && zLabel().equals("5/6"));
		mA.findViewById(R.id.zxbar_player_play).performClick();
		assertTrue(mA.findViewById(R.id.zxbar_player_pause).isShown());
		assertTrue(zAudioIn(300) > 0);
		mA.findViewById(R.id.zxbar_set).performClick();
		assertEquals(ZActivitySettings_d.class.getName(), shadowOf(mA).getNextStartedActivity().getComponent().getClassName());
		mA.findViewById(R.id.zxbar_back).performClick();
		// Leaving the player for the episode list keeps the reading going, as the audio shows.
		zUntil(() -> mA.findViewById(R.id.ZViewChannelEnds) != null && mA.findViewById(R.id.ZViewChannelEnds).isShown());
		assertTrue(zAudioIn(300) > 0);
		// a phone call
		zCall(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		zQuiet();
		zCall(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(zAudioIn(300) > 0);
	}

	@Test
	public void translatorModeReachesServerAndResumeCheck() throws Exception
	{
		zSettings settings = new zSettings(mApp);
		// The server keeps the translator mode of each request, and the last one must be this
		// setting.
		settings.zSet(zSettings.ZSET_VTM_TRANS, zSettings.VTM_READ_NONE);
		zOpenSea();
		zPlay(LAMP);
		List<Integer> modes = mServer.transModes();
		assertEquals(zSettings.VTM_READ_NONE, (int) modes.get(modes.size() - 1));
		ListView sections = zList(R.id.zxplayer_contents);
		sections.getOnItemLongClickListener().onItemLongClick(sections, null, 3, 3);
		zUntil(() -> zPlaying() == 3);
		zLeave();
		zCloud();
		zPlay(LAMP);
		// Same mode, so the book resumes at the section chosen before.
		assertEquals(3, zPlaying());
		// with another translator mode the book starts again from its beginning
		zLeave();
		settings.zSet(zSettings.ZSET_VTM_TRANS, zSettings.VTM_READ_ALL);
		zCloud();
		zPlay(LAMP);
		assertEquals(0, zPlaying());
	}

	@Test
	public void newBookAfterPausePlaysAndCallPausesIt() throws Exception
	{
		zOpenSea();
		zPlay(LAMP);
		zTap(mA.findViewById(R.id.zxplayer_contents));
		zUntil(() -> mA.findViewById(R.id.zxplayer_bar).isShown());
		mA.findViewById(R.id.zxbar_player_pause).performClick();
		mA.findViewById(R.id.zxbar_back).performClick();
		// A new book after a pause plays at once.
		zPlay(SALT);
		assertTrue(zAudioIn(300) > 0);
		// The bar may or may not be shown after the new book starts, so the page is tapped only
		// when it is hidden.
		if (!mA.findViewById(R.id.zxplayer_bar).isShown())
			zTap(mA.findViewById(R.id.zxplayer_contents));
		zUntil(() -> mA.findViewById(R.id.zxplayer_bar).isShown());
		assertTrue(mA.findViewById(R.id.zxbar_player_pause).isShown());
		zCall(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		zQuiet();
	}

	@Test
	public void leavingJustAsTheFirstSectionsArrive() throws Exception
	{
		zOpenSea();
		zClick(R.id.ZViewChannelEnds, LAMP);
		// one task at a time, until the player has sections that are not laid out yet
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Real time, as the loop waits for the service as well as the looper.
		long end = System.currentTimeMillis() + 20000;
		while (zList(R.id.zxplayer_contents) == null || zList(R.id.zxplayer_contents).getAdapter().getCount() == 0 || zList(R.id.zxplayer_contents).getChildCount() > 0)
		{
			assertTrue(System.currentTimeMillis() < end);
			// Sleeping while the looper is idle gives the background work time to post its next
			// task.
			if (main.isIdle())
				Thread.sleep(5);
			else
				main.runOneTask();
		}
		// the user leaves; the tap on yes comes as the frame that lays them out is due
		mA.onBackPressed();
		// Moves the clock on so the layout frame is due as the yes tap lands.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_button_positive).performClick();
		zUntil(() -> AppStart.zIsMainMenuReady(mA));
	}

	@Test
	public void theLatestListThatComesWithABookIsKept() throws Exception
	{
		// a library of its own, which gains a book after the channels were read
		zQuit();
		mServer.stop();
		Path data = new File(ZCloudServer.defaultRoot(), "data").toPath();
		Path root = mDir.getRoot().toPath();
		try (Stream<Path> files = Files.walk(data))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, root.resolve("data").resolve(data.relativize(p).toString()));
		}
		mServer = ZCloudServer.start(root.toFile());
		// The server was replaced, so it is set up as the app's proxy again, and the menu is
		// restarted because zQuit destroyed it.
		mServer.useAsProxy();
		mMenu = AppStart.zStart();
		mA = mMenu.get();
		zUntil(() -> AppStart.zIsMainMenuReady(mA));
		zOpenSea();
		// Written after the channels were read, so only the list that comes with the book can
		// include it.
		Files.write(root.resolve("data/2-Notes/3-New Leaves.txt"), "Leaves turn.".getBytes(StandardCharsets.UTF_8));
		zPlay(LAMP);
		zUntil(() -> {
			// Waits for the object saved under this key to list the new book by its title, without
			// number and extension.
			ZChannelLatest latest = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class, "channe");
			return latest != null && Arrays.stream(latest.zGetChannelItems()).anyMatch(it -> it.getTitle().equals("New Leaves"));
		});
	}

	private void zUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Fails the test unless the condition holds within 20 seconds.
		assertTrue(zRunUntil(condition, 20000));
	}

	private void zCloud() throws InterruptedException
	{
		mA.findViewById(R.id.zmenu_button_xreader).performClick();
		// Coming back may show the channels or a channel's books, so either list having titles
		// will do.
		zUntil(() -> !zTitles(R.id.view1).isEmpty() || !zTitles(R.id.ZViewChannelEnds).isEmpty());
	}

	private void zOpenSea() throws InterruptedException
	{
		zCloud();
		zClick(R.id.view1, "1-Stories");
		zUntil(() -> zTitles(R.id.view1).contains("1-Sea"));
		zClick(R.id.view1, "1-Sea");
		zUntil(() -> zTitles(R.id.ZViewChannelEnds).size() == 2);
	}

	/** Taps a book of the episode list and waits for its player. */
	private void zPlay(String book) throws InterruptedException
	{
		zUntil(() -> zTitles(R.id.ZViewChannelEnds).contains(book));
		zClick(R.id.ZViewChannelEnds, book);
		zUntil(() -> book.equals(zTitle()) && zPlaying() >= 0);
	}

	/** Leaves the cloud library through the exit dialog. */
	private void zLeave() throws InterruptedException
	{
		mA.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_button_positive).performClick();
		zUntil(() -> AppStart.zIsMainMenuReady(mA));
	}

	private ListView zList(int root)
	{
		View view = mA.findViewById(root);
		// The player's contents view is itself the list; other roots hold theirs as list_channls.
		return view == null ? null : (ListView) (root == R.id.zxplayer_contents ? view : view.findViewById(R.id.list_channls));
	}

	/** Titles of the channels or books a shown list holds. */
	private List<String> zTitles(int root)
	{
		List<String> titles = new ArrayList<>();
		ListView list = zList(root);
		// While the loading view in the list's parent is shown, the list counts as empty.
		if (list != null && list.isShown() && !((View) list.getParent()).findViewById(R.id.zchannel_loading).isShown())
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				titles.add(((ZChannelItem) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private void zClick(int root, String title)
	{
		ListView list = zList(root);
		shadowOf(list).performItemClick(zTitles(root).indexOf(title));
	}

	private void zHold(ListView list, int position)
	{
		// The row's view is looked up by its place among the children in view.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private void zTap(View view)
	{
		// A tap at the view's centre, 50 ms from down to up.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
	}

	private String zTitle()
	{
		View title = mA.findViewById(R.id.ztitle_xplayer);
		// Null while the player's title bar is absent.
		return title == null ? null : ((TextView) title.findViewById(R.id.ztitle_title)).getText().toString();
	}

	/** The red (playing) section among those in view, or -1. */
	private int zPlaying()
	{
		ListView list = zList(R.id.zxplayer_contents);
		// Only the children laid out are checked; the first visible position turns the child index
		// into an adapter position.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i)).getCurrentTextColor() == mA.getColor(R.color.red))
				return list.getFirstVisiblePosition() + i;
		return -1;
	}

	/** The sections in view. */
	private List<String> zSections()
	{
		List<String> texts = new ArrayList<>();
		ListView list = zList(R.id.zxplayer_contents);
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i)).getText().toString().trim());
		return texts;
	}

	private String zLabel()
	{
		return ((TextView) mA.findViewById(R.id.zxbar_progress)).getText().toString();
	}

	/** Simple class names of the live threads. */
	private static List<String> zEngines()
	{
		// An engine thread shows as its class name, such as zTtsEj.
		List<String> names = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			names.add(thread.getClass().getSimpleName());
		return names;
	}

	/** Bytes the audio device plays in the next ms milliseconds. */
	private long zAudioIn(long ms) throws InterruptedException
	{
		long before = mAudio.get();
		// The condition never holds, so this runs the app for exactly ms milliseconds.
		zRunUntil(() -> false, ms);
		return mAudio.get() - before;
	}

	/** After what was under way has played out, the device stays silent. */
	private void zQuiet() throws InterruptedException
	{
		// The first span lets audio already under way play out; only the second must add nothing.
		zAudioIn(300);
		assertEquals(0, zAudioIn(300));
	}

	/** The phone changes state and says so. */
	private void zCall(int state, String extra)
	{
		// The shadow's call state is set before the broadcast, so both agree.
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state);
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
	}
}
