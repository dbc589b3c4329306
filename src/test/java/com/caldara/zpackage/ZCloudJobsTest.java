/*
 * Robolectric tests that run the app's cloud clients against the stub server started by
 * AppStart.zHost. A fresh server is started before each test and stopped after it. Results come
 * back asynchronously on the main looper, so every wait goes through zRunUntil, which runs that
 * looper until a condition holds or a timeout passes. Tests that need an account sign in first
 * through zSignIn.
 */
package com.caldara.zpackage;

import static com.evsalio.AppStart.zRunUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.caldara.terminal.bookreader.zBookPlayer2;
import com.caldara.terminal.bookreader.zServiceBookReaderCallBack;
import com.caldara.zpackage.book.zBooksGet;
import com.caldara.zpackage.book.zBooksRead_V2;
import com.caldara.zpackage.brower.ZChannelCommon;
import com.caldara.zpackage.brower.ZChannelItem;
import com.caldara.zpackage.brower.ZChannelManager;
import com.caldara.zpackage.login.zLogin;
import com.caldara.zpackage.message.ZMessageAction;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.resourcedown.ZXReaderResource;
import com.caldara.zpackage.resourcedown.zResource_V1;
import com.caldara.zpackage.user.ZMyUserInfo;
import com.caldara.zpackage.user.ZUserInfo;
import com.evsalio.AppStart;
import com.evsalio.stubserver.ZCloudAccounts;
import com.evsalio.stubserver.ZCloudServer;
import com.melritix.zRoleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The app's cloud jobs through its own classes, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ZCloudJobsTest
{
	/**
	 * Built per test by zHost, which also clears static proxies and stations and sets up
	 * permissions and Wi-Fi.
	 */
	private ZCloudServer mServer;
	private Context mContext;
	/**
	 * Login results in arrival order. Tests compare whole lists, so a second end callback would
	 * fail them.
	 */
	private final List<Boolean> mLoginEnds = new ArrayList<>();
	/**
	 * The isNeedWifi value of each update notice raised during login.
	 */
	private final List<Boolean> mUpdateWifiOnly = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		mServer = AppStart.zHost();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		mServer.stop();
	}

	/**
	 * Starts a login and waits up to 20 s for the end callback, failing the test if none comes,
	 * then closes the login object. An update notice is recorded but does not end the wait.
	 */
	private void zSignIn() throws Exception
	{
		zLogin login = new zLogin(mContext);
		login.zLoginStart(new zLogin.zLoginEvent()
		{
			@Override
			public void zOnLoginEventEnd(boolean bIsSuccess)
			{
				mLoginEnds.add(bIsSuccess);
			}

			@Override
			public void zOnLoginEventLowerVersion(String msg, String downurl, boolean isNeedWifi)
			{
				mUpdateWifiOnly.add(isNeedWifi);
			}
		});
		assertTrue(zRunUntil(() -> !mLoginEnds.isEmpty(), 20000));
		login.zClose();
	}

	@Test
	public void signInKeepsTokenAndName() throws Exception
	{
		zSignIn();
		assertEquals(Arrays.asList(true), mLoginEnds);
		String name = zLogin.zGetMyName();
		assertFalse(name.isEmpty());
		// The value saved under sKeyNetIds must equal the server's token for the account name read
		// back after sign-in.
		String ids = PreferenceManager.getDefaultSharedPreferences(mContext).getString("sKeyNetIds", "");
		assertEquals(mServer.accounts().byName(name).token(), ids);
		assertTrue(zLogin.zIsHaveAuthorize());
	}

	@Test
	public void signInWithoutDeviceIdEndsAsFailed() throws Exception
	{
		// Revoking READ_PHONE_STATE leaves no device id, and login must then end with false rather
		// than never end.
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		zSignIn();
		assertEquals(Arrays.asList(false), mLoginEnds);
	}

	@Test
	public void updateNoticeKeepsItsWifiOnlyFlag() throws Exception
	{
		// The wifi flag is set to false here, and the test checks that this value reaches the
		// login callback unchanged.
		mServer.setUpdate("Version 2 is out", "", false);
		zSignIn();
		assertEquals(Arrays.asList(false), mUpdateWifiOnly);
	}

	@Test
	public void voicePackDownloadInstallsBothRoles() throws Exception
	{
		List<ZXReaderResource.zResourceData> packs = new ArrayList<>();
		File[] done = new File[1];
		// Constructing ZXReaderResource starts the list request. Connect errors are ignored, so a
		// failure shows up only as the wait timing out.
		ZXReaderResource res = new ZXReaderResource(mContext, new ZXReaderResource.zXReaderResourceEvent()
		{
			@Override
			public void zXReaderResourceGet(ArrayList<ZXReaderResource.zResourceData> items)
			{
				packs.addAll(items);
			}

			@Override
			public void zXReaderResourceConnectErr(boolean isReCnnectected)
			{
			}
		});
		assertTrue(zRunUntil(() -> !packs.isEmpty(), 20000));
		assertEquals(0, packs.get(0).type);
		res.zDownLoad(packs.get(0), new ZXReaderResource.zXReaderResourceDownEvent()
		{
			@Override
			public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData r, File dest)
			{
				done[0] = dest;
			}

			@Override
			public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData r, long completed, long total)
			{
			}
		});
		// done[0] becomes non-null only on a completion with a file; a null dest would keep the
		// wait going until it times out.
		assertTrue(zRunUntil(() -> done[0] != null, 20000));
		// the same pack again from an address that fails: no file, not the one kept from before
		File[] again = { done[0] };
		res.zDownLoad(new ZXReaderResource.zResourceData(new zResource_V1.zResourceData(packs.get(0).name,
				"http://www.soap-host.example/missing.zip", ".zip", 0, "", "")), new ZXReaderResource.zXReaderResourceDownEvent()
		{
			@Override
			public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData r, File dest)
			{
				again[0] = dest;
			}

			@Override
			public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData r, long completed, long total)
			{
			}
		});
		// The result is ignored here. If no completion arrives, again[0] still holds the earlier
		// file and assertNull fails; if one arrives with a file, assertNull fails too.
		zRunUntil(() -> again[0] != done[0], 10000);
		assertNull(again[0]);
		res.zClose();
		// Roles are listed after the downloads, and both expected providers must appear among
		// them.
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		assertNotNull(roles);
		List<String> providers = new ArrayList<>();
		for (zRoleInfo role : roles)
			providers.add(role.zGetProvider());
		assertTrue(providers.contains("iflytek"));
		assertTrue(providers.contains("ej"));
	}

	@Test
	public void resourceListSkipsEmptyEntries()
	{
		// Server and client objects are both local, so the list round-trips through serialize and
		// deserialize with no network.
		zResource_V1 server = new zResource_V1();
		// The null middle entry must be dropped: three slots go in and two come out, with "b"
		// moving from index 2 to index 1.
		server.zSetData(new zResource_V1.zResourceData[] { new zResource_V1.zResourceData("a", "http://h/a.zip", ".zip", 0, "A", ""),
				null, new zResource_V1.zResourceData("b", "http://h/b.zip", ".zip", 0, "B", "") });
		zResource_V1 client = new zResource_V1();
		assertTrue(client.zGetResponsePackage().zDeserialize(server.zGetResponsePackage().zSerialize()));
		assertEquals(2, client.zGetClientResource().length);
		assertEquals("b", client.zGetClientResource()[1].name);
	}

	@Test
	public void channelsOpenRootAndSubChannel() throws Exception
	{
		ZChannelManager manager = new ZChannelManager(mContext, null);
		assertTrue(zRunUntil(() -> manager.zGetChannelCurr().zSize() > 0, 20000));
		ZChannelItem stories = null;
		for (ZChannelItem item : manager.zGetChannelCurr().zGetChannelItems())
			if (item.getTitle().equals("1-Stories"))
				stories = item;
		assertNotNull(stories);
		manager.zOpenChannels(stories);
		// Requiring that updating has finished makes the items read below the sub-channel's rather
		// than any left from the root.
		assertTrue(zRunUntil(() -> manager.zGetChannelCurr().zSize() > 0 && !manager.zGetChannelCurr().zIsUpdating(), 20000));
		ZChannelCommon sub = manager.zGetChannelCurr();
		// Sub-channel items must come back in the server's numbered order.
		assertEquals("1-Sea", sub.zGetChannelItems()[0].getTitle());
		assertEquals("2-Hills", sub.zGetChannelItems()[1].getTitle());
		// The latest channel is filled separately and is waited for on its own.
		assertTrue(zRunUntil(() -> manager.zGetChannelLatest().zSize() > 0, 20000));
		manager.zClose();
	}

	@Test
	public void bookSectionsArriveInOrder() throws Exception
	{
		zSignIn();
		List<String> said = new ArrayList<>();
		zBookPlayer2 player = new zBookPlayer2(mContext);
		assertTrue(player.zopen("/1/1/1-The Lamp on the Breakwater", 0, new zServiceBookReaderCallBack()
		{
			@Override
			public void OnStartReaderSection(String filename, int sectionId, String readText)
			{
				said.add(sectionId + ":" + readText);
			}

			@Override
			public void OnEnd(String filename, int errCode)
			{
			}
		}));
		player.zPlay();
		// Waits for two section starts, then closes the player before the book file is read for
		// comparison.
		assertTrue(zRunUntil(() -> said.size() >= 2, 30000));
		player.zclose();
		String book = new String(Files.readAllBytes(new File(ZCloudServer.defaultRoot(), "data/1-Stories/1-Sea/1-The Lamp on the Breakwater.txt").toPath()), StandardCharsets.UTF_8);
		// Splits on blank lines with any surrounding whitespace; for example "A\n\n  B" gives "A"
		// and "B", which must match sections 0 and 1.
		String[] paragraphs = book.trim().split("\\s*\\n\\s*\\n\\s*");
		assertEquals("0:" + paragraphs[0].trim(), said.get(0));
		assertEquals("1:" + paragraphs[1].trim(), said.get(1));
	}

	@Test
	public void bookSectionsWaitWhileTheBookIsRead() throws Exception
	{
		zSignIn();
		zBooksGet book = new zBooksGet(mContext, "/1/1/1-The Lamp on the Breakwater", 0, 0, 0, 0, 0);
		synchronized (book)
		{
			// the reply arrives while a reader holds the book: its sections stay as they are
			assertTrue(zRunUntil(() -> mServer.requests(zBooksRead_V2.NAME) > 0, 10000));
			// The one-second pause gives the reply time to arrive after its request is counted, so
			// zero ready sections shows a wait on the held monitor rather than a late reply.
			Thread.sleep(1000);
			assertEquals(0, book.zReadySections());
		}
		// Once the monitor is released, the held reply must fill sections within 10 s.
		assertTrue(zRunUntil(() -> book.zReadySections() > 0, 10000));
		book.zClose();
	}

	@Test
	public void messageToOwnNameComesBackOnce() throws Exception
	{
		zSignIn();
		String me = zLogin.zGetMyName();
		List<zMessage_V1.zMessage> received = new ArrayList<>();
		ZMessageAction action = new ZMessageAction(mContext);
		// Every message of each delivered batch is added, so a second delivery of the same message
		// would raise the count.
		action.zSetZMessageActionEvent(messages -> received.addAll(Arrays.asList(messages)));
		action.zSendMessage(new zMessage_V1.zMessage(0, me, me, 0, new Date(), "note to self"));
		assertTrue(zRunUntil(() -> !received.isEmpty(), 20000));
		// later polls do not deliver it again
		zRunUntil(() -> false, 2500);
		action.zClose();
		assertEquals(1, received.size());
		assertEquals("note to self", received.get(0).zMessage);
		// The new-message count must match the single delivery.
		assertEquals(1, action.zNewMessageCount());
	}

	@Test
	public void messageGoesOutAfterAFailedExchange() throws Exception
	{
		zSignIn();
		String me = zLogin.zGetMyName();
		List<zMessage_V1.zMessage> received = new ArrayList<>();
		// The next message exchange fails on the server, so delivery has to come from a later
		// attempt within 10 s.
		mServer.failNext(zMessage_V1.NAME);
		ZMessageAction action = new ZMessageAction(mContext);
		action.zSetZMessageActionEvent(messages -> received.addAll(Arrays.asList(messages)));
		action.zSendMessage(new zMessage_V1.zMessage(0, me, me, 0, new Date(), "second try"));
		assertTrue(zRunUntil(() -> !received.isEmpty(), 10000));
		action.zClose();
		assertEquals("second try", received.get(0).zMessage);
	}

	@Test
	public void userInfoComesFromTheAccount() throws Exception
	{
		zSignIn();
		boolean[] ended = new boolean[1];
		ZMyUserInfo info = new ZMyUserInfo(mContext, new ZMyUserInfo.zMyUserInfoEvent()
		{
			@Override
			public void zMyUserInfoEventOnSyncStart()
			{
			}

			@Override
			public void zMyUserInfoEventOnSyncEnd()
			{
				ended[0] = true;
			}
		});
		// Waits for the sync to end; zClose runs before the fields are compared with the server's
		// account.
		assertTrue(zRunUntil(() -> ended[0], 20000));
		info.zClose();
		ZUserInfo user = info.zGetUserInfo();
		ZCloudAccounts.Account account = mServer.accounts().byName(zLogin.zGetMyName());
		assertEquals(account.name(), user.getUsername());
		// Compared in whole seconds: for example 1000 ms and 1999 ms both give 1, so sub-second
		// differences pass.
		assertEquals(account.lastLogin().getTime() / 1000, user.getLoginTime().getTime() / 1000);
		// The account's points must equal the user's integration value.
		assertEquals(account.points(), user.getIntegration());
	}
}
