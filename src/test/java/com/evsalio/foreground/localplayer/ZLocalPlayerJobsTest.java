/*
 * Drives the local-book reader the way a user would, in Robolectric: each test writes .txt books
 * under the SD card, starts the main menu and the service through AppStart, then taps, flings and
 * seeks, and checks which sentence the page shows in red and what the audio device received. The
 * static sDevice listener adds one character to sAudio for each chunk written to an AudioTrack and
 * sleeps sPaceMs, so the test sets how fast the reading moves. setUp registers the listener and
 * resets both fields; tearDown takes down the screen and the service before removing it and
 * stopping the stub server. The view helpers return null for anything not shown, so zWait can poll
 * them until the screen changes.
 */
package com.evsalio.foreground.localplayer;

import static com.evsalio.AppStart.zRunUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsalio.AppStart;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.caldara.terminal.settings.data.zSettings;
import com.evsalio.background.module.localplayer.ZTxtHistory;
import com.evsalio.service.ZXReaderService_d;
import com.evsalio.stubserver.ZCloudServer;
import com.evsalio.zview.ZViewLocalPlayerBar;
import com.evsalio.zview.ZViewPage;
import com.melritix.ej.zTtsEj;
import com.melritix.iflytek.zTtsIflytek;
import com.melritix.zRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The local books' jobs as a user runs them from the main menu's local button, with .txt books on
 * the SD card. The audio device plays in (fast) time and notes each chunk: 'x' a tone, '_' silence.
 */
@RunWith(RobolectricTestRunner.class)
public class ZLocalPlayerJobsTest
{
	/**
	 * A StringBuffer, because the listener appends from whatever thread writes the audio while the
	 * test reads it; static because the listener that fills it is static.
	 */
	private static final StringBuffer sAudio = new StringBuffer();
	/**
	 * Volatile, so that a pace the test sets in the middle of a reading is seen by the thread
	 * running the listener.
	 */
	private static volatile int sPaceMs = 10;
	/**
	 * A chunk counts as a tone if any byte is nonzero: a chunk of all-zero bytes adds '_', and one
	 * with a single nonzero byte adds 'x'. The sleep is the same whatever the chunk's size.
	 */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener sDevice = (track, data, format) -> {
		boolean tone = false;
		for (byte b : data)
			tone |= b != 0;
		sAudio.append(tone ? 'x' : '_');
		try
		{
			Thread.sleep(sPaceMs);
		}
		catch (InterruptedException e)
		{
		}
	};
	/**
	 * mMenuController and mService stay null until zLaunch runs, which tearDown checks before it
	 * destroys them.
	 */
	private ZCloudServer mServer;
	private File mBooks;
	private ZActivityMainMenu_d mMenu;
	private ServiceController<ZXReaderService_d> mService;
	private ActivityController<ZActivityMainMenu_d> mMenuController;

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		ShadowAudioTrack.addAudioDataListener(sDevice);
		// Both static fields outlive a test, so they are reset here for the next one.
		sAudio.setLength(0);
		sPaceMs = 10;
		// The browser tests expect this folder among the root's rows.
		mBooks = new File(Environment.getExternalStorageDirectory(), "books");
		mBooks.mkdirs();
	}

	@After
	public void tearDown()
	{
		// Only tests that launched the menu have a controller, and the screen goes before the
		// service.
		if (mMenuController != null)
			mMenuController.pause().stop().destroy();
		if (mService != null)
			mService.destroy();
		ShadowAudioTrack.removeAudioDataListener(sDevice);
		mServer.stop();
	}

	/** A book of n lines, one sentence each: about 100 lines a page. */
	private File zBook(String name, int n) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(zLine(i));
		// Line i reads zLine(i), so the number of a line shown or read equals its index in the
		// file.
		return zWrite(new File(mBooks, name), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static File zWrite(File f, byte[] data) throws Exception
	{
		// Files.write creates the file or truncates an existing one, so a book can be rewritten
		// under the same name.
		Files.write(f.toPath(), data);
		return f;
	}

	private static void zWait(BooleanSupplier cond) throws Exception
	{
		// Fails the test unless the condition holds within 15 seconds.
		assertTrue(zRunUntil(cond, 15000));
	}

	private void zLaunch(Intent intent) throws Exception
	{
		// A null intent is a plain start; the service controller is fetched after the activity has
		// started.
		mMenuController = AppStart.zStart(intent);
		mService = AppStart.zService();
		mMenu = mMenuController.get();
	}

	private void zStartToLocal() throws Exception
	{
		zLaunch(null);
		zWait(() -> AppStart.zIsMainMenuReady(mMenu));
		zClick(R.id.zmenu_button_local);
		zWait(() -> zView(R.id.zlocal_brower_list) != null);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T zView(int id)
	{
		View v = mMenu.findViewById(id);
		// A view that is present but hidden counts as absent, so waits on null or non-null follow
		// what the user sees.
		return v != null && v.isShown() ? (T) v : null;
	}

	private void zClick(int id) throws Exception
	{
		zWait(() -> zView(id) != null);
		zView(id).performClick();
		// The condition never holds, so this just lets the app run for 100 ms after the click.
		zRunUntil(() -> false, 100);
	}

	/** Taps the row of the list showing this name. */
	private void zTap(int listId, String name) throws Exception
	{
		ListView list = zView(listId);
		for (int i = 0; i < list.getCount(); i++)
		{
			// Builds each row through the adapter rather than taking the child on screen, so a row
			// scrolled out of view is found as well.
			View row = list.getAdapter().getView(i, null, list);
			// Browser rows keep the name in ztitle, history rows in zitem_title.
			if (((TextView) row.findViewById(listId == R.id.zlocal_brower_list ? R.id.ztitle : R.id.zitem_title)).getText().toString().equals(name))
			{
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private String zRowTexts(int listId)
	{
		StringBuilder sb = new StringBuilder();
		ListView list = zView(listId);
		// Joins the rows with " | ", giving for example "1-sea.txt | 2-hill.TXT"; the result is
		// empty when the list is not shown.
		for (int i = 0; list != null && i < list.getCount(); i++)
			sb.append(sb.length() > 0 ? " | " : "").append(zTexts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	private static String zTexts(View v)
	{
		// Depth first, joining the texts of nested views with spaces, so a history row gives "1
		// 3-vale.txt Page 1 /books"; a view that is neither text nor group gives "".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(sb.length() > 0 ? " " : "").append(zTexts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private ListView zPaper()
	{
		ZViewPage page = zView(R.id.zLocal_bookreader);
		// The page holds its paragraphs in a ListView that is its current view.
		return page == null ? null : (ListView) page.getCurrentView();
	}

	/** The page's rows (paragraphs) as shown. */
	private CharSequence zRow(int row)
	{
		ListView lv = zPaper();
		return ((TextView) lv.getAdapter().getView(row, null, lv)).getText();
	}

	/** The sentence the page shows in red, "" for none, null without a page. */
	private String zRed()
	{
		ListView lv = zPaper();
		// Returns the text under the first ForegroundColorSpan of the first row that has one.
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++)
		{
			CharSequence t = zRow(i);
			if (t instanceof Spanned)
				for (ForegroundColorSpan s : ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class))
					return t.subSequence(((Spanned) t).getSpanStart(s), ((Spanned) t).getSpanEnd(s)).toString();
		}
		return lv == null ? null : "";
	}

	private static String zLine(int i)
	{
		return "Line " + i + " of the tale goes on.\n";
	}

	@Test
	public void browsesFoldersAndLeavesFromTheRoot() throws Exception
	{
		// notes and top.txt sit at the SD card's root, the books next to skip.doc.
		new File(mBooks.getParentFile(), "notes").mkdirs();
		zBook("1-sea.txt", 3);
		zBook("2-hill.TXT", 3);
		zWrite(new File(mBooks.getParentFile(), "top.txt"), "Top.".getBytes(StandardCharsets.UTF_8));
		zWrite(new File(mBooks, "skip.doc"), "x".getBytes(StandardCharsets.UTF_8));
		zStartToLocal();
		// Folders come before files, and skip.doc is not listed in books while the upper-case .TXT
		// is.
		assertEquals("books | notes | xreader | top.txt", zRowTexts(R.id.zlocal_brower_list));
		zTap(R.id.zlocal_brower_list, "books");
		assertEquals("1-sea.txt | 2-hill.TXT", zRowTexts(R.id.zlocal_brower_list));
		assertEquals("books", ((TextView) zView(R.id.zlocal_brower_title)).getText().toString());
		zClick(R.id.zbasebar_back);
		assertEquals("books | notes | xreader | top.txt", zRowTexts(R.id.zlocal_brower_list));
		zLeave();
	}

	/** Back at the SD card's root, and yes in the exit dialog. */
	private void zLeave() throws Exception
	{
		// Back at the root brings up the exit dialog instead of leaving at once.
		zClick(R.id.zbasebar_back);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.zdialog_button_positive).performClick();
		zWait(() -> AppStart.zIsMainMenuReady(mMenu));
	}

	/** A fling on the page: dx < 0 to the next page, > 0 to the previous one. */
	private void zFling(int dx)
	{
		long t = SystemClock.uptimeMillis();
		ListView lv = zPaper();
		// Down, halfway and up 20 ms apart: with dx of -200, x runs 150, 50, -50.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
	}

	private static String zPattern(String text)
	{
		// Letters and digits give 'x', other non-space characters '_', and spaces are dropped, so
		// "1-tale" gives "x_xxxx", to match against the notes in sAudio.
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			if (!Character.isWhitespace(c))
				sb.append(Character.isLetterOrDigit(c) ? 'x' : '_');
		return sb.toString();
	}

	/** The line shown in red, -1 for none. */
	private int zRedLine()
	{
		String red = zRed();
		return red == null || red.isEmpty() ? -1 : Integer.parseInt(red.split(" ")[1]);
	}

	private int zRowLine(int row)
	{
		return Integer.parseInt(zRow(row).toString().split(" ")[1]);
	}

	@Test
	public void readsTheBookAloudPageByPage() throws Exception
	{
		// At about 100 lines a page, 250 lines make three pages, so the third fling forward finds
		// the last page.
		zBook("1-tale.txt", 250);
		zStartToLocal();
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		zRoleInfo role = roles[roles.length - 1];
		new zSettings(mMenu).zSet(zSettings.ZSET_ROLE, role);
		// The last role listed is chosen, and its provider decides which engine's thread must
		// start.
		Class<?> engine = "ej".equals(role.zGetProvider()) ? zTtsEj.class : zTtsIflytek.class;
		// Taken before the book opens, so the engine thread waited for below must be a new one.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "1-tale.txt");
		zWait(() -> zRedLine() >= 0);
		zWait(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> engine.isInstance(t) && !before.contains(t)));
		assertTrue(AppStart.zScreenTexts(mMenu).startsWith("1-tale.txt | Line 0 of"));
		String spoken = zPattern("1-tale" + zLine(0) + zLine(1));
		zWait(() -> sAudio.length() > spoken.length());
		assertTrue(sAudio.toString().startsWith(spoken));
		int line = zRedLine();
		zWait(() -> zRedLine() == line + 1);
		// Page two begins with the line after the last row of page one, so its first row has this
		// number.
		int rows = zPaper().getAdapter().getCount();
		zFling(-200);
		zWait(() -> zRowLine(0) == rows);
		zFling(-200);
		zWait(() -> zRowLine(0) > rows);
		zFling(-200);
		zWait(() -> getString(R.string.zUILocal_final_page).equals(ShadowToast.getTextOfLatestToast()));
		zFling(200);
		zFling(200);
		zWait(() -> zRowLine(0) == 0);
		zFling(200);
		zWait(() -> getString(R.string.zUILocal_first_page).equals(ShadowToast.getTextOfLatestToast()));
		zRunUntil(() -> false, 900);
		ListView lv = zPaper();
		// A long press on the last row reads from there, and when that sentence ends the next page
		// shows with its first line in red.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, rows - 1, 0);
		zWait(() -> zRedLine() == rows - 1);
		zWait(() -> zRowLine(0) == rows && zRedLine() == rows);
	}

	private void zTapPage()
	{
		long t = SystemClock.uptimeMillis();
		ListView lv = zPaper();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 100, 0));
	}

	@Test
	public void theBarControlsTheReading() throws Exception
	{
		zBook("1-tale.txt", 250);
		zBook("2-hill.txt", 3);
		zStartToLocal();
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "1-tale.txt");
		// While it reads, the bar stays hidden until the page is tapped.
		zWait(() -> zRedLine() >= 2);
		assertEquals(null, zView(R.id.zLocal_player_bar));
		zTapPage();
		zWait(() -> zView(R.id.zLocal_player_bar) != null);
		zClick(R.id.zxbar_player_pause);
		zWait(() -> zView(R.id.zxbar_player_play) != null);
		int paused = zRedLine();
		// Paused for 600 ms, the red line does not move.
		zRunUntil(() -> false, 600);
		assertEquals(paused, zRedLine());
		// on past more than 100 characters (four lines), and back
		zClick(R.id.zxbar_player_ff);
		zWait(() -> zRedLine() > paused + 3);
		int ff = zRedLine();
		zClick(R.id.zxbar_player_rew);
		zWait(() -> zRedLine() < ff - 3);
		zClick(R.id.zxbar_player_play);
		zWait(() -> zRedLine() > paused);
		SeekBar seek = zView(R.id.zxbar_seek);
		// setProgress alone does not end a touch, so the bar's onStopTrackingTouch is called by
		// hand; progress 2 is the third page, whose first line is past 200.
		seek.setProgress(2);
		((ZViewLocalPlayerBar) zView(R.id.zLocal_player_bar)).onStopTrackingTouch(seek);
		zWait(() -> zRowLine(0) > 200 && zRedLine() == zRowLine(0));
		zClick(R.id.zxbar_set);
		Intent set = shadowOf(mMenu).getNextStartedActivity();
		assertEquals(ZActivitySettings_d.class.getName(), set.getComponent().getClassName());
		ZActivitySettings_d settings = Robolectric.buildActivity(ZActivitySettings_d.class, set).setup().get();
		zRunUntil(() -> false, 300);
		// Opened from the local player, the settings screen hides the zsetvtmview row.
		assertEquals(View.GONE, settings.findViewById(R.id.zsetvtmview).getVisibility());
		zClick(R.id.zxbar_back);
		zWait(() -> zView(R.id.zlocal_brower_list) != null);
		assertEquals("books", ((TextView) zView(R.id.zlocal_brower_title)).getText().toString());
		assertEquals("1-tale.txt | 2-hill.txt", zRowTexts(R.id.zlocal_brower_list));
	}

	@Test
	public void resumesTheBookAndMovesOnToTheNext() throws Exception
	{
		zBook("1-sea.txt", 250);
		// 2-hill has two lines, so it ends quickly and the reading goes on to 3-vale, the next
		// file in the folder.
		zBook("2-hill.txt", 2);
		File vale = zBook("3-vale.txt", 250);
		zStartToLocal();
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "2-hill.txt");
		zWait(() -> AppStart.zScreenTexts(mMenu).startsWith("3-vale.txt") && zRedLine() >= 8);
		zWait(() -> mServer.localBooks().size() == 2);
		// The stub server keeps the path of each book opened, in order.
		assertEquals("[/books/2-hill.txt, /books/3-vale.txt]", mServer.localBooks().toString());
		zTapPage();
		// The bar's back returns to the browser, and the base bar's back to the root, where zLeave
		// starts.
		zClick(R.id.zxbar_back);
		zClick(R.id.zbasebar_back);
		zLeave();
		ZTxtHistory.ZItem stop = ZTxtHistory.zGetHistory(vale);
		zClick(R.id.zmenu_button_local);
		zClick(R.id.radio_history);
		// The book read last is listed first.
		assertEquals("1 3-vale.txt Page 1 /books | 2 2-hill.txt Page 1 /books", zRowTexts(R.id.zlocal_brower_history));
		// Slower, so the first red line is caught before the reading moves past it.
		sPaceMs = 40;
		zTap(R.id.zlocal_brower_history, "3-vale.txt");
		zWait(() -> zRedLine() >= 0);
		assertEquals(stop.mSentence - 3, zRedLine());
	}

	@Test
	public void aBookTappedWhileAnotherIsReadIsTheOneRead() throws Exception
	{
		zBook("1-north.txt", 250);
		zBook("2-east.txt", 250);
		zBook("3-south.txt", 250);
		zBook("4-west.txt", 250);
		zStartToLocal();
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "1-north.txt");
		zWait(() -> zRedLine() >= 1);
		zTapPage();
		zClick(R.id.zxbar_back);
		zWait(() -> zView(R.id.zlocal_brower_list) != null);
		// Tapped while 1-north is still being read.
		zTap(R.id.zlocal_brower_list, "3-south.txt");
		zWait(() -> zRedLine() >= 2);
		assertTrue(AppStart.zScreenTexts(mMenu).startsWith("3-south.txt | Line "));
		zWait(() -> mServer.localBooks().size() >= 2);
		// Another 600 ms, so that a third book opened late would show up in the list.
		zRunUntil(() -> false, 600);
		assertEquals("[/books/1-north.txt, /books/3-south.txt]", mServer.localBooks().toString());
	}

	@Test
	public void readsATxtOpenedFromAnotherAppAndPausesForACall() throws Exception
	{
		File sea = zBook("1-sea.txt", 250);
		// A VIEW intent with the file's URI opens straight into the reading, without the browser.
		zLaunch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sea)));
		zWait(() -> zRedLine() >= 1);
		assertTrue(AppStart.zScreenTexts(mMenu).startsWith("1-sea.txt | Line 0 of"));
		TelephonyManager tm = (TelephonyManager) mMenu.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The call state is set on the shadow first and then broadcast, so that both carry the
		// ringing state.
		mMenu.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// Gives the pause time to take effect before the line is noted.
		zRunUntil(() -> false, 300);
		int paused = zRedLine();
		zRunUntil(() -> false, 600);
		assertEquals(paused, zRedLine());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		mMenu.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		zWait(() -> zRedLine() > paused);
	}

	@Test
	public void readsEachEncodingAsItsCharacters() throws Exception
	{
		String text = "Hi 山高水长，海阔天空。";
		File codes = new File(mBooks.getParentFile(), "codes");
		codes.mkdirs();
		// UTF-16 in both byte orders and UTF-8 each start with a byte order mark; the GB2312 file
		// has none.
		zWrite(new File(codes, "1-le.txt"), ("\uFEFF" + text).getBytes("UTF-16LE"));
		zWrite(new File(codes, "2-be.txt"), ("\uFEFF" + text).getBytes("UTF-16BE"));
		zWrite(new File(codes, "3-u8.txt"), ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
		zWrite(new File(codes, "4-gb.txt"), text.getBytes("GB2312"));
		zStartToLocal();
		zTap(R.id.zlocal_brower_list, "codes");
		zTap(R.id.zlocal_brower_list, "1-le.txt");
		List<String> shown = Arrays.asList("1-le.txt | " + text, "2-be.txt | " + text, "3-u8.txt | " + text, "4-gb.txt | " + text);
		Set<String> seen = new HashSet<>();
		// The reading moves from file to file; add is false for a text seen before, so containsAll
		// is checked only when a new screen text turns up, and the wait ends once all four have
		// been shown.
		zWait(() -> seen.add(AppStart.zScreenTexts(mMenu).replace("\uFEFF", "")) && seen.containsAll(shown));
	}

	@Test
	public void seeksAfterAResumeKeepTheirPlace() throws Exception
	{
		File tale = zBook("1-tale.txt", 250);
		zStartToLocal();
		// Stores 0 and 10, the same place zGetHistory later gives back as mPage and mSentence.
		ZTxtHistory.zAddToHistory(tale, 0, 10);
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "1-tale.txt");
		zWait(() -> zRedLine() >= 8);
		int rows = zPaper().getAdapter().getCount();
		zTapPage();
		zClick(R.id.zxbar_player_pause);
		SeekBar seek = zView(R.id.zxbar_seek);
		seek.setProgress(1);
		((ZViewLocalPlayerBar) zView(R.id.zLocal_player_bar)).onStopTrackingTouch(seek);
		// Seeking to page 1 while paused shows the second page with its first line in red.
		zWait(() -> zRowLine(0) == rows && zRedLine() == rows);
		zClick(R.id.zxbar_player_play);
		zWait(() -> zRedLine() != rows);
		// Play goes on with the next sentence after the one the seek chose.
		assertEquals(rows + 1, zRedLine());
		zFling(200);
		zWait(() -> zRowLine(0) == 0);
		zRunUntil(() -> false, 900);
		ListView lv = zPaper();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 20, 0);
		zWait(() -> zRedLine() == 20);
		ZTxtHistory.ZItem at = ZTxtHistory.zGetHistory(tale);
		// The long press on row 20 of the first page is what the history keeps.
		assertEquals("0/20", at.mPage + "/" + at.mSentence);
	}

	@Test
	public void rewindBeforeThePageIsDecodedGoesOnReading() throws Exception
	{
		// 80000 lines, so that decoding page 700 takes a while.
		File tale = zBook("1-a long tale of the sea.txt", 80000);
		zStartToLocal();
		ZTxtHistory.zAddToHistory(tale, 700, 10);
		// the title is read slowly, and rewound while page 700 is still being decoded
		sPaceMs = 40;
		zTap(R.id.zlocal_brower_list, "books");
		zTap(R.id.zlocal_brower_list, "1-a long tale of the sea.txt");
		zWait(() -> zPaper() != null);
		zTapPage();
		zClick(R.id.zxbar_player_rew);
		sPaceMs = 10;
		// After the rewind the reading goes on at the usual pace: 300 more chunks have to arrive.
		int heard = sAudio.length();
		zWait(() -> sAudio.length() > heard + 300);
		// the page read shows its text once it is decoded
		zWait(() -> zPaper().getAdapter() != null && zPaper().getAdapter().getCount() > 0);
	}

	private String getString(int id)
	{
		return mMenu.getString(id);
	}
}
