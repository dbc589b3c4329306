/*
 * Checks remote calls between a service-side ZProxy, named ZXReaderService_d over a
 * ZCommFromService, and activity-side proxies that reach it by binding an intent. Robolectric is
 * told to return the service comm when ACTION is bound. The activity proxy's callback then fires
 * only after the main looper is idled. Each side binds GreeterService objects and looks up
 * interfaces bound on the other side. Both proxy classes hold static state, which tearDown closes
 * so every test starts unconnected.
 */
package com.zallavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zallavik.ZLocalService;
import com.zallavik.ZProxy;
import com.zallavik.ZRMIException;
import com.zallavik.ZRemote;
import com.zallavik.ZUnicastRemoteObject;
import com.zallavik.ZUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * Remote calls between an activity-side and a service-side ZProxy, joined through
 * ZCommFromActivity bound to a ZCommFromService as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRemoteCallTest
{
	/**
	 * The action the activity side binds with; zConnect maps it, limited to the app's package, to
	 * the service comm.
	 */
	static final String ACTION = "test.remote.call";

	/**
	 * Its methods cover a call without arguments, a call with object and primitive arguments, and
	 * a call that throws.
	 */
	public interface Greeter extends ZRemote
	{
		String zHello();

		String zGreet(String name, int times);

		int zFail();
	}

	/**
	 * Both sides use this class, and mSide names the side, so each answer shows which object
	 * served the call.
	 */
	static class GreeterService extends ZUnicastRemoteObject implements Greeter
	{
		private final String mSide;

		GreeterService(String side)
		{
			mSide = side;
		}

		@Override
		public String zHello()
		{
			return "hello from " + mSide;
		}

		@Override
		public String zGreet(String name, int times)
		{
			// For example, zGreet("ab", 2) on the service gives "ab!ab!service".
			return (name + "!").repeat(times) + mSide;
		}

		@Override
		public int zFail()
		{
			throw new IllegalStateException(mSide);
		}
	}

	/**
	 * No side ever binds this, so a lookup of it returns null.
	 */
	public interface Absent extends ZRemote
	{
		void zNothing();
	}

	private ZProxy mActivityProxy;

	@After
	public void tearDown()
	{
		ZProxyActivity.zClose();
		ZProxyService.zClose();
	}

	private ZProxy mServiceProxy;

	/**
	 * The service side as ZXReaderService_d builds it, and the activity side connected to it as the screens connect.
	 */
	private void zConnect()
	{
		Application app = RuntimeEnvironment.getApplication();
		ZCommFromService comm = new ZCommFromService(null);
		mServiceProxy = ZProxyService.zCreate("ZXReaderService_d", comm);
		mServiceProxy.zBind(new GreeterService("service"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(app.getPackageName()),
				new ComponentName(app, "Service"), comm);
		zConnectActivity();
	}

	private void zConnectActivity()
	{
		mActivityProxy = null;
		// zCreate returns null and delivers the proxy through the callback, which runs only once
		// the main looper is idled.
		assertNull(ZProxyActivity.zCreate("ui_main", RuntimeEnvironment.getApplication(), ACTION, proxy -> mActivityProxy = proxy));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mActivityProxy);
	}

	@Test
	public void callsCrossBothWaysWithAndWithoutArguments()
	{
		zConnect();
		mActivityProxy.zBind(new GreeterService("activity"));
		ZProxy serviceProxy = mServiceProxy;

		Greeter toService = mActivityProxy.zLookup(Greeter.class);
		assertEquals("hello from service", toService.zHello());
		assertEquals("ab!ab!service", toService.zGreet("ab", 2));
		assertNull(mActivityProxy.zLookup(Absent.class));

		Greeter toActivity = serviceProxy.zLookup(Greeter.class);
		assertEquals("hello from activity", toActivity.zHello());
		assertEquals("x!activity", toActivity.zGreet("x", 1));

		// a method that throws on the other side fails the call with ZRMIException
		UndeclaredThrowableException failed = assertThrows(UndeclaredThrowableException.class, toService::zFail);
		assertTrue(failed.getCause() instanceof ZRMIException);

		// after the activity side closes, the service no longer reaches it
		ZProxyActivity.zClose();
		assertNull(serviceProxy.zLookup(Greeter.class));
	}

	@Test
	public void onlyRemoteInterfacesCanBeCalled() throws Exception
	{
		zConnect();
		// A hand-built call to ZLocalService.zClose is sent raw to the service node; the later
		// lookup still answering shows that the service did not run it.
		byte[] call = ZUtil.zZRMIParameterSerialize(ZLocalService.class, ZLocalService.class.getMethod("zClose"), null);
		ZProxyActivity.zGet().zGetZComm().zGetZSender("ZXReaderService_d").zSendTo(call);
		assertEquals("hello from service", mActivityProxy.zLookup(Greeter.class).zHello());
	}

	@Test
	public void eachNodeAnswersForItsOwnServices() throws Exception
	{
		zConnect();
		Application app = RuntimeEnvironment.getApplication();
		// A second activity node under its own name binds through the same action, and idling the
		// looper completes that binding before the proxy connects.
		ZCommFromActivity second = new ZCommFromActivity("ui_second", app, ACTION, null);
		shadowOf(Looper.getMainLooper()).idle();
		ZProxy proxy = new ZProxyActivity("ui_second", second);
		assertTrue(proxy.zConnet("ZXReaderService_d"));
		proxy.zBind(new GreeterService("second"));

		// Only the second node bound a Greeter in this test, so the service's lookup must be
		// routed to it.
		assertEquals("hello from second", mServiceProxy.zLookup(Greeter.class).zHello());
		// tearDown closes only the static proxies, so this extra binding is released here.
		second.ZBindServiceRelease();
	}

	@Test
	public void aClientThatRegistersItsNameAgainIsReached()
	{
		zConnect();
		// the activity side goes away without releasing, then connects anew under the same name
		ReflectionHelpers.setStaticField(ZProxyActivity.class, "mZCommFromActivity", null);
		ReflectionHelpers.setStaticField(ZProxyActivity.class, "mZProxy", null);
		zConnectActivity();
		mActivityProxy.zBind(new GreeterService("activity"));

		// The answer comes from the new node, so the fresh registration replaced the stale one.
		assertEquals("hello from activity", mServiceProxy.zLookup(Greeter.class).zHello());
	}
}
