/*
 * Drives the settings, messages and user info screens end to end under Robolectric. setUp starts
 * the app against a local server and waits for the main menu. Each test opens screens by clicking
 * a button and then launching the intent that the click started. Every screen's controller goes
 * into mScreens, so tearDown can close them newest first, then the service and the server. Helpers
 * read list rows, check marks and summaries by view id. zReading finds the running zTtsManager
 * through its registered broadcast receiver, so tests can see whether a setting reaches the
 * reading.
 */
package com.evsalio.activity.d;

import static com.evsalio.AppStart.zRunUntil;
import static com.evsalio.AppStart.zScreenTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsalio.AppStart;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.common.zUISystemRemote;
import com.evsalio.stubserver.ZCloudAccounts;
import com.evsalio.stubserver.ZCloudServer;
import com.caldara.zpackage.message.zMessage_V1;
import com.melritix.zRoleInfo;
import com.melritix.zTtsManager;
import com.melritix.zTtsStd;
import com.zallavik.android.ZProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Settings, messages and user info, opened from the screens that open them, with the app started
 * by AppStart against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ZSettingsMessagesUserInfoTest
{
	private ZCloudServer mServer;
	private ZActivityMainMenu_d mMain;
	/**
	 * Controllers of every screen opened, with the main menu at index 0; tearDown walks the list
	 * backwards.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		// zStart's controller is added first, so mScreens.get(0) is the main menu.
		mScreens.add(AppStart.zStart());
		mMain = (ZActivityMainMenu_d) mScreens.get(0).get();
		// Waits up to 60 s for the main menu to be ready, so each test starts from that state.
		assertTrue(zRunUntil(() -> AppStart.zIsMainMenuReady(mMain), 60000));
	}

	/** Closes the screens and the service as Android would, so that the next start begins afresh. */
	@After
	public void tearDown()
	{
		// Newest screen first, so a screen is closed before the one that opened it; a screen the
		// test already destroyed, as the messages test does, is skipped.
		for (int i = mScreens.size() - 1; i >= 0; i--)
			if (!mScreens.get(i).get().isDestroyed())
				mScreens.get(i).pause().stop().destroy();
		// The service and then the server go after the screens, so nothing is left running for the
		// next test's start.
		AppStart.zService().destroy();
		mServer.stop();
	}

	/** Taps the button and launches the screen it asks for. */
	private <T extends Activity> ActivityController<T> zOpen(Activity from, View button, Class<T> cls)
	{
		button.performClick();
		// Robolectric only records the start; getNextStartedActivity hands back the intent the
		// click asked for, and zLaunch builds that screen for real.
		return zLaunch(cls, shadowOf(from).getNextStartedActivity());
	}

	private <T extends Activity> ActivityController<T> zLaunch(Class<T> cls, Intent intent)
	{
		// setup() takes the screen through create, start and resume; adding it to mScreens makes
		// tearDown close it.
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		mScreens.add(screen);
		return screen;
	}

	/** Opens a settings item's sub panel; returns its rows. */
	private static List<View> zSub(ZActivitySettings_d set, int item) throws Exception
	{
		// The click is expected to fill zsub_list, perhaps later, hence the wait of up to 2 s;
		// only the child views laid out are collected as rows.
		set.findViewById(item).performClick();
		ListView list = set.findViewById(R.id.zsub_list);
		zRunUntil(() -> list.getChildCount() > 0, 2000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	private static void zPick(ZActivitySettings_d set, List<View> rows, int pos) throws Exception
	{
		((ListView) set.findViewById(R.id.zsub_list)).performItemClick(rows.get(pos), pos, 0);
		// A condition that never holds makes the call wait its full 100 ms, so the click's effects
		// settle before the rows are checked.
		zRunUntil(() -> false, 100);
	}

	private static String zText(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean zChecked(View row)
	{
		// A row counts as chosen when its check mark view is visible, not by the ListView's own
		// selection.
		return row.findViewById(R.id.zsetitem_check).getVisibility() == View.VISIBLE;
	}

	/** The summary an item of the main panel shows. */
	private static String zSummary(Activity set, int item)
	{
		return zText(set.findViewById(item), R.id.zset_text_second);
	}

	/** The reading's zTtsManager, found by its settings receiver. */
	private static zTtsManager zReading()
	{
		// Scans the receivers the application registered; a class name starting with zTtsManager's
		// also matches nested classes such as zTtsManager$1, and this$0 is the enclosing instance
		// such an inner class holds.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
		{
			BroadcastReceiver r = w.getBroadcastReceiver();
			if (r.getClass().getName().startsWith(zTtsManager.class.getName()))
				return ReflectionHelpers.getField(r, "this$0");
		}
		// Null while no reading has registered a receiver, which callers poll on.
		return null;
	}

	@Test
	public void settingsListVoicesAndModesKeepThemAndTheReadingTakesThemUp() throws Exception
	{
		// from the channel bar: every section
		mMain.findViewById(R.id.zmenu_button_xreader).performClick();
		// The channel bar only exists after the reader button's click is handled, so wait up to 5
		// s for it.
		assertTrue(zRunUntil(() -> mMain.findViewById(R.id.z_cloud_bar) != null, 5000));
		ZActivitySettings_d set = zOpen(mMain, mMain.findViewById(R.id.z_cloud_bar).findViewById(R.id.zbasebar_set), ZActivitySettings_d.class).get();
		assertTrue(set.findViewById(R.id.zsetvtmview).isShown());
		// A max of 9 gives the speed bar ten steps, 0 to 9.
		assertEquals(9, ((SeekBar) set.findViewById(R.id.zseek_bar_set_speed)).getMax());
		String[] modes = set.getResources().getStringArray(R.array.zarray_reader_author_trans_items);
		// The section item and the three others all offer the same three choices from
		// zarray_reader_author_trans_items, the first checked at first.
		int[] items = { R.id.zsettings_vtmsection, R.id.zsettings_vtmreader, R.id.zsettings_vtmauthor, R.id.zsettings_vtmtrans };
		for (int k = 0; k < items.length; k++)
		{
			List<View> rows = zSub(set, items[k]);
			assertEquals(3, rows.size());
			for (int i = 0; i < 3; i++)
			{
				assertEquals(modes[i], zText(rows.get(i), android.R.id.text1));
				assertEquals(i == 0, zChecked(rows.get(i)));
			}
			// Alternates the choices: k = 0, 1, 2, 3 gives choice 1, 2, 1, 2, so neighbouring
			// items end up different.
			int choice = 1 + k % 2;
			zPick(set, rows, choice);
			assertTrue(zChecked(rows.get(choice)) && !zChecked(rows.get(0)));
			// Back from the sub panel returns to zuiset_main, where the item's summary must now
			// name the chosen mode.
			set.findViewById(R.id.zsub_bar).findViewById(R.id.zbasebar_back).performClick();
			assertTrue(set.findViewById(R.id.zuiset_main).isShown());
			assertEquals(modes[choice], zSummary(set, items[k]));
		}

		// a local book being read; then the local player bar's settings button: no reading modes
		File txt = new File(Environment.getExternalStorageDirectory(), "books/tale.txt");
		txt.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(txt))
		{
			for (int k = 0; k < 1000; k++)
				w.write("The small boat sailed along the quiet coast, line " + k + ".\n");
		}
		// The UI system is put into the local player state before the player gets the play list.
		ZProxyActivity.zGet().zLookup(zUISystemRemote.class).zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER);
		ZRemoteLocalPlayer player = ZProxyActivity.zGet().zLookup(ZRemoteLocalPlayer.class);
		player.zSetPlayList(ZModuleLocalPlayer.ZPlayerListSub.zCreate(txt.getPath()));
		// Packs page and sentence into one rising number: page 1, sentence 2 gives 10002, above
		// any position on page 0 while a page holds fewer than 10000 sentences.
		IntSupplier reached = () -> player.zGetPagePlaying() * 10000 + player.zGetIndexPlaying();
		// Waits until reading is past its first few sentences and its zTtsManager has registered,
		// so tts below is not null.
		assertTrue(zRunUntil(() -> reached.getAsInt() > 2 && zReading() != null, 10000));
		zTtsManager tts = zReading();
		set = zOpen(mMain, mMain.findViewById(R.id.zxbar_set), ZActivitySettings_d.class).get();
		// Opened from the local player bar, neither the voice modes view nor zsetvtmintr is shown.
		assertFalse(set.findViewById(R.id.zsetvtmview).isShown() || set.findViewById(R.id.zsetvtmintr).isShown());

		// the voices installed on the SD card, the chosen one checked; choosing the other reaches the reading
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		// Two voices are listed in zListRoles order with name and description; a row is checked
		// exactly when its ids equal the reading's current role, and other keeps the unchecked
		// index.
		List<View> rows = zSub(set, R.id.zsettings_role);
		assertEquals(2, rows.size());
		int other = -1;
		for (int i = 0; i < 2; i++)
		{
			assertEquals(roles[i].zGetName(), zText(rows.get(i), android.R.id.text1));
			assertEquals(roles[i].zGetDescription(), zText(rows.get(i), android.R.id.text2));
			assertEquals(roles[i].zGetIds().equals(tts.zGetRole()), zChecked(rows.get(i)));
			if (!zChecked(rows.get(i)))
				other = i;
		}
		zPick(set, rows, other);
		assertTrue(zChecked(rows.get(other)) && !zChecked(rows.get(1 - other)));
		zRoleInfo role = roles[other];
		// The choice reaches the reading asynchronously; within 2 s its role must match and its
		// engine, read from the private mTts field, must be the role's provider.
		assertTrue(zRunUntil(() -> role.zGetIds().equals(tts.zGetRole()), 2000));
		assertEquals(role.zGetProvider(), ((zTtsStd) ReflectionHelpers.getField(tts, "mTts")).zName());
		set.findViewById(R.id.zsub_bar).findViewById(R.id.zbasebar_back).performClick();
		assertEquals(role.zGetName(), zSummary(set, R.id.zsettings_role));

		SeekBar speed = set.findViewById(R.id.zseek_bar_set_speed);
		// setProgress alone saves nothing; onStopTrackingTouch is called by hand, as the end of a
		// drag would call it.
		speed.setProgress(8);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		assertTrue(zRunUntil(() -> tts.zGetSpeed() == 8, 2000));
		// Reading must go on at least three more positions after the speed change, still with the
		// same zTtsManager.
		int line = reached.getAsInt();
		assertTrue(zRunUntil(() -> reached.getAsInt() > line + 2, 5000));
		assertEquals(tts, zReading());

		// kept: the screen opened anew shows them
		set = zLaunch(ZActivitySettings_d.class, new Intent(mMain, ZActivitySettings_d.class)).get();
		// The screen launched fresh above must show the kept values: the chosen voice, speed 8 and
		// each item's mode 1 + k % 2.
		assertEquals(role.zGetName(), zSummary(set, R.id.zsettings_role));
		assertEquals(8, ((SeekBar) set.findViewById(R.id.zseek_bar_set_speed)).getProgress());
		for (int k = 0; k < items.length; k++)
			assertEquals(modes[1 + k % 2], zSummary(set, items[k]));
	}

	@Test
	public void messagesListSendReceiveReplyDeleteAndExit() throws Exception
	{
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created from here on is recorded, so the new-message sound can be
		// found later.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// The first account is the one the app signed in as, and so the sender of outgoing
		// messages.
		String me = mServer.accounts().all().get(0).name();
		// from the user info screen's bar
		ZActivityUserInfo_d info = zOpen(mMain, mMain.findViewById(R.id.zmenu_button_manger_user), ZActivityUserInfo_d.class).get();
		ActivityController<ZActivityMessage_d> screen = zOpen(info, info.findViewById(R.id.zbasebar_newmsg), ZActivityMessage_d.class);
		ZActivityMessage_d msg = screen.get();
		ListView list = msg.findViewById(R.id.zmessage_list);
		EditText receiver = msg.findViewById(R.id.zedit_receiver);
		EditText text = msg.findViewById(R.id.zmessage_sendmessage);
		// The list starts empty.
		assertEquals(0, list.getCount());

		msg.findViewById(R.id.zmesage_writemsg).performClick();
		// The composer opens addressed to X-Reader by default.
		assertTrue(msg.findViewById(R.id.messageLinearLayout).isShown());
		assertEquals("X-Reader", receiver.getText().toString());
		// Each pair is receiver and text: the empty text must give the message error, the other
		// two the receiver error, as the ternary below picks.
		String[][] wrong = { { "X-Reader", "" }, { " ", "hello" }, { "ab,friend", "hello" } };
		for (String[] w : wrong)
		{
			receiver.setText(w[0]);
			text.setText(w[1]);
			msg.findViewById(R.id.zmessage_button_send).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			String err = msg.getString(w[1].isEmpty() ? R.string.zmessage_err_message : R.string.zmessage_err_receiver);
			assertEquals(err, zText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.zdialog_content));
			// Each error dialog is dismissed before the next try, so getLatestDialog returns the
			// new one.
			ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_button_positive).performClick();
		}
		receiver.setText("friend");
		text.setText("Good morning");
		msg.findViewById(R.id.zmessage_button_send).performClick();
		assertEquals(msg.getString(R.string.zmessage_notice_sendmsg), ShadowToast.getTextOfLatestToast());
		// A valid send shows the toast, hides the composer and lists the message at once; the
		// server then stores it with the receiver, the signed-in sender and the text.
		assertFalse(msg.findViewById(R.id.messageLinearLayout).isShown());
		assertEquals(1, list.getCount());
		assertTrue(zRunUntil(() -> mServer.accounts().messages().size() == 1, 5000));
		zMessage_V1.zMessage sent = mServer.accounts().messages().get(0);
		assertEquals("friend|" + me + "|Good morning", sent.zReceiver + "|" + sent.zSender + "|" + sent.zMessage);

		// a message arriving from the server, at the next poll
		zMessage_V1.zMessage posted = mServer.accounts().post("friend", me, "Good evening");
		// Advances the main looper one second at a time, for up to 61 s, and stops once the posted
		// message is listed; the sleep gives background threads time between steps.
		for (int s = 0; s < 61 && list.getCount() < 2; s++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(10);
		}
		assertTrue(zRunUntil(() -> list.getCount() == 2, 5000));
		// The bar text with a count of 1 must show on the main menu and on the user info screen
		// alike.
		String one = String.format(msg.getString(R.string.zbar_new_msg), 1);
		assertTrue(zScreenTexts(mMain).contains(one) && zScreenTexts(info).contains(one));
		assertTrue(zScreenTexts(msg).contains("Good evening"));
		// The new_message sound must have started, or already finished.
		MediaPlayer sound = players.stream().filter(p -> shadowOf(p).getSourceResId() == R.raw.new_message).findFirst().orElse(null);
		assertNotNull(sound);
		assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED).contains(shadowOf(sound).getState()));

		// reply: the composer addressed "id,name"; the server gets the reply to that message
		View row = null;
		// The row whose zmsg_server view is shown is the message from the server; if several show
		// it, the last one is taken.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.zmsg_server).isShown())
				row = list.getChildAt(i);
		row.findViewById(R.id.zmsg_reply).performClick();
		assertTrue(msg.findViewById(R.id.messageLinearLayout).isShown());
		// Reply addresses the composer as the posted message's id, a comma and its sender.
		assertEquals(posted.zId + ",friend", receiver.getText().toString());
		text.setText("Thank you");
		msg.findViewById(R.id.zmessage_button_send).performClick();
		// There are three messages by now: the first send, the posted one and the reply, whose
		// zReplyId names the posted message.
		assertTrue(zRunUntil(() -> mServer.accounts().messages().size() == 3, 5000));
		zMessage_V1.zMessage reply = mServer.accounts().messages().get(2);
		assertEquals("friend|" + posted.zId + "|Thank you", reply.zReceiver + "|" + reply.zReplyId + "|" + reply.zMessage);

		// delete all asks, then empties the list; exit closes and clears the count
		msg.findViewById(R.id.zmesage_deleteall).performClick();
		// Delete all only asks first; the list keeps its three rows until the dialog's positive
		// button is clicked.
		assertEquals(3, list.getCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_button_positive).performClick();
		assertTrue(zRunUntil(() -> list.getCount() == 0, 2000));
		msg.findViewById(R.id.zmesage_exit).performClick();
		assertTrue(msg.isFinishing());
		// The finished screen is destroyed as Android would; both other screens must then show a
		// count of 0 within 2 s.
		screen.pause().stop().destroy();
		String zero = String.format(msg.getString(R.string.zbar_new_msg), 0);
		assertTrue(zRunUntil(() -> zScreenTexts(mMain).contains(zero) && zScreenTexts(info).contains(zero), 2000));
	}

	@Test
	public void anUpdateArrivingOnAnotherThreadReachesTheMessageScreen() throws Exception
	{
		ZActivityMessage_d msg = zOpen(mMain, mMain.findViewById(R.id.zbasebar_newmsg), ZActivityMessage_d.class).get();
		ListView list = msg.findViewById(R.id.zmessage_list);
		msg.findViewById(R.id.zmesage_writemsg).performClick();
		((EditText) msg.findViewById(R.id.zedit_receiver)).setText("friend");
		((EditText) msg.findViewById(R.id.zmessage_sendmessage)).setText("Good morning");
		msg.findViewById(R.id.zmessage_button_send).performClick();
		assertTrue(zRunUntil(() -> mServer.accounts().messages().size() == 1, 5000));
		// A half-second pause lets late updates land, so exactly one row is shown before the
		// delete.
		zRunUntil(() -> false, 500);
		assertEquals(1, list.getCount());
		// a call from a thread without a looper: the service's update comes back on that thread
		Thread call = new Thread(() -> ZProxyActivity.zGet().zLookup(ZRemoteInit.class).zDeleteAllUserMessage());
		// join makes sure the delete call has returned; the list must then empty within 2 s.
		call.start();
		call.join();
		assertTrue(zRunUntil(() -> list.getCount() == 0, 2000));
	}

	@Test
	public void userInfoLoadsFromTheServerAndKeepsItWithoutIt() throws Exception
	{
		ZCloudAccounts.Account account = mServer.accounts().all().get(0);
		// The balance is set in jiao: 125 shows below as 12.5 yuan.
		account.setBalanceJiao(125);
		account.setPoints(42);
		ZActivityUserInfo_d info;
		// the server held back: the loading view over the info kept from the sign-in
		synchronized (mServer.accounts())
		{
			// Holding the accounts' lock for the whole block keeps the server from answering, so
			// after 300 ms the loading view must still show, with the name kept from sign-in
			// already there.
			info = zOpen(mMain, mMain.findViewById(R.id.zmenu_button_manger_user), ZActivityUserInfo_d.class).get();
			zRunUntil(() -> false, 300);
			assertTrue(info.findViewById(R.id.zUserInfoLoading_gif).isShown());
			assertTrue(zScreenTexts(info).contains("User: " + account.name()));
		}
		View loading = info.findViewById(R.id.zUserInfoLoading_gif);
		// Once the lock is released, the answer arrives and the loading view hides within 5 s.
		assertTrue(zRunUntil(() -> !loading.isShown(), 5000));
		String shown = ((TextView) info.findViewById(R.id.zUserInfoContext)).getText().toString();
		// The last sign-in time is formatted the same way the screen shows it.
		String login = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(account.lastLogin());
		assertEquals("User: " + account.name() + "\nLast sign-in: " + login + "\nBalance: 12.5 yuan\nPoints: 42", shown);

		// without the server: the info kept from the last time
		mServer.stop();
		// The new server is kept in mServer, so tearDown stops it rather than the stopped one.
		mServer = ZCloudServer.start();
		ZActivityUserInfo_d again = zOpen(mMain, mMain.findViewById(R.id.zmenu_button_manger_user), ZActivityUserInfo_d.class).get();
		// After a second, the reopened screen must show exactly the text from the first visit.
		zRunUntil(() -> false, 1000);
		assertEquals(shown, ((TextView) again.findViewById(R.id.zUserInfoContext)).getText().toString());
	}
}
