package com.evsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.caldara.zpackage.base.zComm;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.service.ZXReaderService_d;
import com.evsalio.stubserver.ZCloudServer;
import com.zallavik.android.ZProxyActivity;
import com.zallavik.android.ZProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the host would, to its main menu, printing the texts on screen as they change
 * and writing a screenshot to target/appstart.png: Robolectric stands in for Android. Run with
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ZCloudServer server = zHost();
		// a slow link, so that the download screen can be seen
		server.setPackDelay(500);
		ActivityController<ZActivityMainMenu_d> menu = zStart();
		String[] last = { "" };
		boolean ready = zRunUntil(() -> {
			String texts = zScreenTexts(menu.get());
			if (!texts.equals(last[0]))
				System.out.println("screen: " + (last[0] = texts));
			return zIsMainMenuReady(menu.get());
		}, 120000);
		File png = zScreenshot(menu.get(), "appstart.png");
		System.out.println("main menu " + (ready ? "ready" : "NOT ready") + "; screenshot: " + png);
		server.stop();
	}

	private static ServiceController<ZXReaderService_d> sService;

	/**
	 * The service zStart built, for a test that plays the host's part in stopping it.
	 */
	public static ServiceController<ZXReaderService_d> zService()
	{
		return sService;
	}

	/**
	 * Builds the service, hands its binder to the service intent, and launches the launcher
	 * activity.
	 */
	public static ActivityController<ZActivityMainMenu_d> zStart()
	{
		return zStart(null);
	}

	/**
	 * The same, launching the activity with the intent another app gave it.
	 */
	public static ActivityController<ZActivityMainMenu_d> zStart(Intent intent)
	{
		Application app = RuntimeEnvironment.getApplication();
		sService = Robolectric.buildService(ZXReaderService_d.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ZActivityMainMenu_d.ACTION_SERVICE).setPackage(app.getPackageName()),
				new ComponentName(app, ZXReaderService_d.class), sService.get().onBind(null));
		return Robolectric.buildActivity(ZActivityMainMenu_d.class, intent).setup();
	}

	/**
	 * The main menu shows, signed in: both buttons enabled, the logo gone.
	 */
	public static boolean zIsMainMenuReady(Activity activity)
	{
		View cloud = activity.findViewById(R.id.zmenu_button_xreader);
		View local = activity.findViewById(R.id.zmenu_button_local);
		return cloud != null && cloud.isShown() && cloud.isEnabled() && local.isEnabled() && !activity.findViewById(R.id.minit_image_log).isShown();
	}

	/**
	 * The texts the user sees, in screen order.
	 */
	public static String zScreenTexts(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		zCollectTexts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void zCollectTexts(View view, StringBuilder sb)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				zCollectTexts(((ViewGroup) view).getChildAt(i), sb);
	}

	public static File zScreenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png.getAbsoluteFile();
	}

	/**
	 * The host's part, for a new process: mounts the SD card, grants the manifest's permissions, connects Wi-Fi, lets
	 * MediaPlayer play, and starts the cloud server replacement as the HTTP proxy the app talks through.
	 */
	public static ZCloudServer zHost() throws Exception
	{
		// a new process: nothing is left of an app started before in this JVM
		ZProxyActivity.zClose();
		ZProxyService.zClose();
		ReflectionHelpers.<Set<?>>getStaticField(zComm.class, "mStation").clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null)
			shadowOf(app).grantPermissions(permissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		for (NetworkInfo info : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ZCloudServer server = ZCloudServer.start();
		server.useAsProxy();
		return server;
	}

	/**
	 * Runs the main looper, its clock keeping pace with the real one, until the condition holds or
	 * the time is up; the app's threads post their results to it.
	 */
	public static boolean zRunUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}
}
