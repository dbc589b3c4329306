package com.zallavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zallavik.ZProxy;
import com.zallavik.ZRemote;
import com.zallavik.ZUnicastRemoteObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote calls between an activity-side and a service-side ZProxy, joined through
 * ZCommFromActivity bound to a ZCommFromService as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRemoteCallTest
{
	static final String ACTION = "test.remote.call";

	public interface Greeter extends ZRemote
	{
		String zHello();

		String zGreet(String name, int times);
	}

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
			return (name + "!").repeat(times) + mSide;
		}
	}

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

	@Test
	public void callsCrossBothWaysWithAndWithoutArguments()
	{
		Application app = RuntimeEnvironment.getApplication();
		ZCommFromService comm = new ZCommFromService(null);
		ZProxy serviceProxy = ZProxyService.zCreate("ZXReaderService_d", comm);
		serviceProxy.zBind(new GreeterService("service"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(app.getPackageName()),
				new ComponentName(app, "Service"), comm);

		assertNull(ZProxyActivity.zCreate("ui_main", app, ACTION, proxy -> mActivityProxy = proxy));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mActivityProxy);
		mActivityProxy.zBind(new GreeterService("activity"));

		Greeter toService = mActivityProxy.zLookup(Greeter.class);
		assertEquals("hello from service", toService.zHello());
		assertEquals("ab!ab!service", toService.zGreet("ab", 2));
		assertNull(mActivityProxy.zLookup(Absent.class));

		Greeter toActivity = serviceProxy.zLookup(Greeter.class);
		assertEquals("hello from activity", toActivity.zHello());
		assertEquals("x!activity", toActivity.zGreet("x", 1));

		// after the activity side closes, the service no longer reaches it
		ZProxyActivity.zClose();
		assertNull(serviceProxy.zLookup(Greeter.class));
	}
}
