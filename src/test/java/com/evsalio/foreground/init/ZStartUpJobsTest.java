/*
 * Checks the main menu's start-up paths under Robolectric against a local server. These cover
 * installing the voice from a zip on the card or by download, and the dialogs for a lost server, a
 * missing card and no network. They also cover the kept sign-in, leaving, updates, help and the
 * logo's orientation. setUp only hosts the server; each test calls zStart after putting in place
 * what start-up reads, such as a voice zip, removed storage or no network. zStop closes the menu
 * and service and clears the fields, so tearDown's call after a test's own does nothing twice.
 */
package com.evsalio.foreground.init;

import static com.evsalio.AppStart.zIsMainMenuReady;
import static com.evsalio.AppStart.zRunUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldara.terminal.io.zIO;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.resourcedown.zResource_V1;
import com.evsalio.AppStart;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityHelpMain_d;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.service.ZXReaderService_d;
import com.evsalio.stubserver.ZCloudServer;
import com.melritix.zRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start-up, update and exit jobs, run from the main menu as AppStart sets it up, against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ZStartUpJobsTest
{
	private ZCloudServer mServer;
	private Application mApp;
	/**
	 * Set by zStart and cleared by zStop; a test that builds a new menu itself stores it in mMenu
	 * so it is closed at the end.
	 */
	private ServiceController<ZXReaderService_d> mService;
	private ActivityController<ZActivityMainMenu_d> mMenu;

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		zStop();
		mServer.stop();
	}

	private ZActivityMainMenu_d zStart()
	{
		mMenu = AppStart.zStart();
		mService = AppStart.zService();
		return mMenu.get();
	}

	/** The host ends the finished main menu and the stopped service. */
	private void zStop()
	{
		// A menu the test already destroyed is skipped.
		if (mMenu != null && !mMenu.get().isDestroyed())
			mMenu.pause().stop().destroy();
		if (mService != null)
			mService.destroy();
		mMenu = null;
		mService = null;
	}

	/** A zip at the SD card's root holding the server's voice pack under xreader/. */
	private void zVoiceZipOnCard() throws Exception
	{
		Path pack = new File(mServer.root(), "packs/tts-basic").toPath();
		List<Path> files;
		try (Stream<Path> s = Files.walk(pack))
		{
			// Sorting makes the zip's entry order independent of the walk order.
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "voice.zip"))))
		{
			// A directory entry named xreader/ comes first.
			zip.putNextEntry(new ZipEntry("xreader/"));
			for (Path f : files)
			{
				// Each file's entry name is its path relative to the pack folder, with / as the
				// separator that zip entries use.
				zip.putNextEntry(new ZipEntry(pack.relativize(f).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(f));
			}
		}
	}

	private static void zClick(Dialog dialog, int button)
	{
		dialog.findViewById(button).performClick();
	}

	private boolean zReady(ZActivityMainMenu_d menu) throws Exception
	{
		// Waits up to 30 s and returns whether the menu became ready, for the caller to assert.
		return zRunUntil(() -> zIsMainMenuReady(menu), 30000);
	}

	@Test
	public void voiceFromTheCardIsUnpackedWithoutDownload() throws Exception
	{
		zVoiceZipOnCard();
		ZActivityMainMenu_d menu;
		// Holding the main queue keeps the unpacking thread from reporting its end, as a large
		// voice would: the user presses back meanwhile.
		synchronized (Looper.getMainLooper().getQueue())
		{
			// The menu's views appear while the unpacking has not reported its end; back then only
			// toasts zfirst_install, and the menu stays open.
			menu = zStart();
			assertTrue(zRunUntil(() -> menu.findViewById(R.id.zmenu_button_xreader) != null, 10000));
			ShadowToast.reset();
			menu.onBackPressed();
			assertFalse(menu.isFinishing());
			assertEquals(menu.getString(R.string.zfirst_install), ShadowToast.getTextOfLatestToast());
		}
		// After the lock is released, start-up finishes with two voices and no request to the
		// resource download, so the card's zip was used.
		assertTrue(zReady(menu));
		assertEquals(2, zRoleInfo.zListRoles().length);
		assertEquals(0, mServer.requests(zResource_V1.NAME));
	}

	@Test
	public void voiceDownloadShowsProgressAndBackOffersNextTime() throws Exception
	{
		// Slows the pack download, so its progress can be caught midway.
		mServer.setPackDelay(1000);
		ZActivityMainMenu_d menu = zStart();
		ProgressBar bar = menu.findViewById(R.id.ztm_progressbar);
		// Progress must be above 0 and below the max, with the size shown in MB.
		assertTrue(zRunUntil(() -> bar != null && bar.isShown() && bar.getProgress() > 0, 20000));
		assertTrue(bar.getMax() > bar.getProgress());
		assertTrue(((TextView) menu.findViewById(R.id.ztm_progress_info)).getText().toString().endsWith(" MB"));
		menu.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.zttsm_back_title), ((TextView) dialog.findViewById(R.id.zdialog_title)).getText().toString());
		// The first back's positive button keeps the menu open; the second back's negative button,
		// labelled as next time, finishes it.
		zClick(dialog, R.id.zdialog_button_positive);
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.zttsm_back_nexttime), ((Button) dialog.findViewById(R.id.zdialog_button_negative)).getText().toString());
		zClick(dialog, R.id.zdialog_button_negative);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void lostServerEndsInTheErrorDialogThatLeaves() throws Exception
	{
		mServer.setPackDelay(1000);
		ZActivityMainMenu_d menu = zStart();
		ProgressBar bar = menu.findViewById(R.id.ztm_progressbar);
		assertTrue(zRunUntil(() -> bar != null && bar.getProgress() > 0, 20000));
		// Stopping the server mid-download must end in the check error dialog, whose positive
		// button is hidden, leaving the negative one, which finishes the menu.
		mServer.stop();
		assertTrue(zRunUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.zttsm_check_err_title), ((TextView) dialog.findViewById(R.id.zdialog_title)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.zdialog_button_positive).getVisibility());
		zClick(dialog, R.id.zdialog_button_negative);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void noCardOffersToLeave() throws Exception
	{
		// With external storage removed, start-up must stop at the no-card dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ZActivityMainMenu_d menu = zStart();
		assertTrue(zRunUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.ztishi_no_sdcard_title), ((TextView) dialog.findViewById(R.id.zdialog_title)).getText().toString());
		zClick(dialog, R.id.zdialog_button_negative);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void noNetworkOffersTheWirelessSettings() throws Exception
	{
		zVoiceZipOnCard();
		// The voice zip spares start-up a download, and a null active network is how no connection
		// looks to ConnectivityManager.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ZActivityMainMenu_d menu = zStart();
		assertTrue(zRunUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.Main_menu_dialogunnet_title), ((TextView) dialog.findViewById(R.id.zdialog_title)).getText().toString());
		zClick(dialog, R.id.zdialog_button_positive);
		// The positive button starts the system's wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
	}

	@Test
	public void screenEndedDuringTheLogoLeavesTheNetworkCheckToTheNextOne() throws Exception
	{
		zVoiceZipOnCard();
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ZActivityMainMenu_d menu = zStart();
		// The logo shows first; destroying the menu within its two seconds and then waiting 2.5 s
		// must leave no dialog behind.
		assertTrue(zRunUntil(() -> menu.findViewById(R.id.minit_image_log) != null && menu.findViewById(R.id.minit_image_log).isShown(), 1500));
		// the host ends the screen within the logo's two seconds; the service stays
		mMenu.pause().stop().destroy();
		zRunUntil(() -> false, 2500);
		assertNull(ShadowDialog.getLatestDialog());
		// A new menu on the same service must run the network check itself and show the no-network
		// dialog; stored in mMenu, it is closed by zStop.
		mMenu = Robolectric.buildActivity(ZActivityMainMenu_d.class).setup();
		assertTrue(zRunUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		assertEquals(menu.getString(R.string.Main_menu_dialogunnet_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_title)).getText().toString());
	}

	@Test
	public void signInIsKeptAndLeavingStopsTheServiceAndTellsTheServer() throws Exception
	{
		zVoiceZipOnCard();
		ZActivityMainMenu_d menu = zStart();
		assertTrue(zReady(menu));
		Button cloud = menu.findViewById(R.id.zmenu_button_xreader);
		assertEquals(menu.getString(R.string.Main_menu_xreader), cloud.getText().toString());
		// The signed-in name is not empty and is kept in the default preferences under
		// sKeyNetUserName.
		String name = zLogin.zGetMyName();
		assertFalse(name.isEmpty());
		assertEquals(name, PreferenceManager.getDefaultSharedPreferences(mApp).getString("sKeyNetUserName", ""));

		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		// After back finishes the menu and zStop tears it down, the service stopped carries
		// ACTION_SERVICE, and the server counts one exit within 10 s.
		zStop();
		assertEquals(ZActivityMainMenu_d.ACTION_SERVICE, shadowOf(mApp).getNextStoppedService().getAction());
		assertTrue(zRunUntil(() -> mServer.exits() == 1, 10000));

		// next start, from another device id: the kept name signs in as the same user
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000000000042");
		// With a changed device id, start-up must sign in under the kept name, without creating a
		// second account.
		assertTrue(zReady(zStart()));
		assertEquals(1, mServer.accounts().all().size());
		assertEquals(name, zLogin.zGetMyName());
	}

	@Test
	public void updateWithAddressDownloadsAndInstalls() throws Exception
	{
		zVoiceZipOnCard();
		byte[] apk = "new version".getBytes();
		// publish returns the file's address on the server, and the update is offered with that
		// address.
		mServer.setUpdate("Version 2 is out", mServer.publish("xreader-2.apk", apk), true);
		zStart();
		Intent[] view = { null };
		// The one-element array lets the lambda store the intent it found, since lambdas capture
		// only effectively final locals; the wait is for an ACTION_VIEW start.
		assertTrue(zRunUntil(() -> (view[0] = shadowOf(mApp).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), 20000));
		File file = new File(view[0].getData().getPath());
		// The apk lands in zIO's resource data folder under its published name and with its bytes,
		// and it is handed on with the package-archive type.
		assertEquals(zIO.zGetPathDataResource(), file.getParentFile());
		assertEquals("xreader-2.apk", file.getName());
		assertEquals("new version", new String(Files.readAllBytes(file.toPath())));
		assertEquals("application/vnd.android.package-archive", view[0].getType());
	}

	@Test
	public void updateReplacesAFileLeftUnderTheSameName() throws Exception
	{
		zVoiceZipOnCard();
		// An old file under the same name must be overwritten by the download, not kept.
		Files.write(new File(zIO.zGetPathDataResource(), "xreader-2.apk").toPath(), "old version".getBytes());
		mServer.setUpdate("Version 2 is out", mServer.publish("xreader-2.apk", "new version".getBytes()), true);
		zStart();
		Intent[] view = { null };
		assertTrue(zRunUntil(() -> (view[0] = shadowOf(mApp).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), 20000));
		assertEquals("new version", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath())));
	}

	@Test
	public void updateNoteWithoutAddressShowsUnderTheMenu() throws Exception
	{
		zVoiceZipOnCard();
		// With no address, the note is shown under the menu instead of a download.
		mServer.setUpdate("Version 2 is out", "", false);
		ZActivityMainMenu_d menu = zStart();
		TextView note = menu.findViewById(R.id.zmenu_text_message);
		assertTrue(zRunUntil(() -> zIsMainMenuReady(menu) && note.isShown(), 20000));
		assertEquals("Version 2 is out", note.getText().toString());
	}

	@Test
	public void helpOpensFromTheBarAndItsBackReturns() throws Exception
	{
		zVoiceZipOnCard();
		ZActivityMainMenu_d menu = zStart();
		assertTrue(zReady(menu));
		// The bottom bar's zbasebar_set button opens help.
		menu.findViewById(R.id.zmbottom_bar).findViewById(R.id.zbasebar_set).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(ZActivityHelpMain_d.class.getName(), intent.getComponent().getClassName());
		ActivityController<ZActivityHelpMain_d> help = Robolectric.buildActivity(ZActivityHelpMain_d.class, intent).setup();
		// After 200 ms, the help view must have loaded the help index from the assets.
		zRunUntil(() -> false, 200);
		assertEquals("file:///android_asset/help/main/index.htm", shadowOf((WebView) help.get().findViewById(R.id.zwv_help_main)).getLastLoadedUrl());
		help.get().findViewById(R.id.z_bar).findViewById(R.id.zbasebar_back).performClick();
		assertTrue(help.get().isFinishing());
		help.pause().stop().destroy();
		assertFalse(menu.isFinishing());
		assertTrue(zIsMainMenuReady(menu));
	}

	@Test
	public void logoFollowsTheOrientation() throws Exception
	{
		zVoiceZipOnCard();
		ZActivityMainMenu_d menu = zStart();
		ImageView logo = menu.findViewById(R.id.minit_image_log);
		assertTrue(zRunUntil(() -> logo != null && logo.isShown(), 1500));
		// Changing the qualifiers and passing the new configuration must swap the logo drawable
		// between the landscape and portrait ones.
		RuntimeEnvironment.setQualifiers("+land");
		mMenu.configurationChange(new Configuration(mApp.getResources().getConfiguration()));
		assertEquals(R.drawable.ic_log_main_land, shadowOf(logo.getDrawable()).getCreatedFromResId());
		RuntimeEnvironment.setQualifiers("+port");
		mMenu.configurationChange(new Configuration(mApp.getResources().getConfiguration()));
		assertEquals(R.drawable.ic_log_main, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// The controller still holds the same activity, so the change did not recreate the screen.
		assertTrue(menu == mMenu.get());
	}
}
