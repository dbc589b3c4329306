/*
 * Base for a screen module owned by a ZUISystem. The module reaches the activity and proxy through
 * that system. zOnStart finds the view with id zui in the activity's current layout and passes it
 * to the subclass hook.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.zallavik.ZProxy;
import com.evsalio.activity.d.R;

public abstract class ZUIModule {

	private final ZUISystem mZUISystem;
	
	public ZUIModule(ZUISystem sys)
	{
		mZUISystem = sys;
	}
	
	public ZUISystem zGetUISystem()
	{
		return mZUISystem;
	}
	
	/**
	 * findViewById returns null when the current layout has no view with this id.
	 */
	protected View zGetView()
	{
		return mZUISystem.zGetActivity().findViewById(R.id.zui);
	}

	public Activity zGetActivity()
	{
		return mZUISystem.zGetActivity();
	}
	
	public ZProxy zProxy()
	{
		return mZUISystem.zGetProxy();
	}
	
	public void zOnStart()
	{
		zOnStart(zGetView());
	}
	
	public abstract int zGetViewResourceId();
	
	protected abstract void zOnStart(View mainView);
	
	public abstract void zOnUpdateUI();
	
	/**
	 * Returning false lets the caller offer the back press to the next module.
	 */
	public boolean zOnBackPressed()
	{
		return false;
	}

	public abstract void zOnClose();
	
	public void zOnConfigurationChanged(Configuration newConfig)
	{
		
	}
}
