/*
 * Starts the app once through AppStart against a local server and checks where start-up lands: a
 * ready main menu, two voices, the reader button's label, a new-message count of 0 and a single
 * server account.
 */
package com.evsalio.activity.d;

import static com.evsalio.AppStart.zRunUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.evsalio.AppStart;
import com.evsalio.stubserver.ZCloudServer;
import com.melritix.zRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as AppStart sets it up: with no voice on the SD card it downloads one, signs
 * in and shows its main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ZStartTest
{
	private ZCloudServer mServer;

	@Before
	public void setUp() throws Exception
	{
		// setUp only hosts the server; the test itself starts the app and waits up to 60 s.
		mServer = AppStart.zHost();
	}

	@After
	public void tearDown()
	{
		mServer.stop();
	}

	@Test
	public void startsToSignedInMainMenu() throws Exception
	{
		ActivityController<ZActivityMainMenu_d> menu = AppStart.zStart();
		ZActivityMainMenu_d activity = menu.get();
		assertTrue(zRunUntil(() -> AppStart.zIsMainMenuReady(activity), 60000));
		assertNotNull(zRoleInfo.zListRoles());
		assertEquals(2, zRoleInfo.zListRoles().length);
		assertEquals(activity.getString(R.string.Main_menu_xreader), ((Button) activity.findViewById(R.id.zmenu_button_xreader)).getText().toString());
		assertTrue(AppStart.zScreenTexts(activity).contains(String.format(activity.getString(R.string.zbar_new_msg), 0)));
		assertEquals(1, mServer.accounts().all().size());
	}
}
