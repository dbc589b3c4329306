/*
 * A child part of a ZUIModuleEx bound to one view id. zOnStart stores the parent and view before
 * the subclass hook runs. Cache reads and writes go to the parent's map under this view id.
 */
package com.evsalio.foreground;

import android.content.res.Configuration;
import android.view.View;

import java.io.Serializable;

public abstract class ZUIModuleExSub {
	
	private View mView = null;
	
	private ZUIModuleEx mZUIModuleEx = null;
	
	public View zGetView()
	{
		return mView;
	}
	
	public ZUIModuleEx zGetParent()
	{
		return mZUIModuleEx;
	}
	
	public View zGetSubView(int viewid)
	{
		return mView == null ? null : mView.findViewById(viewid);
	}
	
	public void zOnStart(ZUIModuleEx uim, View v)
	{
		mZUIModuleEx = uim;
		mView = v;
		zOnStart(mView);
	}
	
	public void zOnClose()
	{
		mView = null;
	}
	
	protected abstract void zOnStart(View mainView);
	
	public abstract int zGetViewId();
	
	public abstract void zOnUpdateUI();
	
	public boolean zOnBackPressed()
	{
		return false;
	}
	
	/**
	 * Must not be called before zOnStart, while the parent is still null.
	 */
	protected void zSetCache(Serializable cache)
	{
		mZUIModuleEx.zSetCache(zGetViewId(), cache);
	}
	
	protected Serializable zGetCache()
	{
		return mZUIModuleEx.zGetCache(zGetViewId());
	}
	
	public abstract Class<? extends Serializable> zGetClassCacheType();

	public void zOnConfigurationChanged(Configuration newConfig)
	{
		
	}
}
