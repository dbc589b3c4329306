/*
 * Extends a module with child parts, each a ZUIModuleExSub bound to one view id, and with a map of
 * Serializable caches keyed by view id. Key -1 holds the module's own cache. On start it takes the
 * map from a remote module looked up through the proxy, or makes an empty one. It then creates
 * each sub class and starts it on the activity view with that sub's id. Updates, back presses and
 * configuration changes are passed to the subs. On close the subs are closed, the map is handed
 * back to the remote module, and both fields are cleared.
 */
package com.evsalio.foreground;

import android.content.res.Configuration;
import android.view.View;

import com.evsalio.common.ZModuleRemote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ZUIModuleEx extends ZUIModule {
	
	private ZUIModuleExSub[] mSubs = null;
	
	private HashMap<Integer, Serializable> mCache = null;
	
	public ZUIModuleEx(ZUISystem sys) {
		super(sys);
	}
	
	/**
	 * Returns null before zOnStart or after zOnClose, because a field is null then. A missing
	 * entry is created with the no-argument constructor of the matching sub's cache class and
	 * stored, so later calls get the same object. If no sub has this id, or its cache class is
	 * null, the result is null.
	 */
	public Serializable zGetCache(int viewid)
	{
		if(mCache == null)
			return null;
		
		if(mSubs == null)
			return null;
		
		synchronized (mCache) {
			
			Serializable cache = mCache.get(viewid);
			if(cache == null)
			{
				for(ZUIModuleExSub sub : mSubs)
				{
					if(viewid != sub.zGetViewId())
						continue;
					
					Class<? extends Serializable> clss = sub.zGetClassCacheType();
					if(clss == null)
						break;
					
					try {
						cache = clss.newInstance();
						mCache.put(viewid, cache);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
			return cache;
		}
	}
	
	public void zSetCache(int viewid, Serializable cache)
	{
		if(mCache == null)
			return;
		
		synchronized (mCache) {
			mCache.put(viewid, cache);
		}
	}
	
	/**
	 * Key -1 is the module's own slot, kept apart from the subs' view ids.
	 */
	protected void zSetCache(Serializable cache)
	{
		zSetCache(-1, cache);
	}
	
	protected Serializable zGetCache()
	{
		if(mCache == null)
			return null;
		
		synchronized (mCache) {
			
			Serializable cache = mCache.get(-1);
			if(cache == null)
			{
				
				Class<? extends Serializable> clss = zGetClassCacheType();
				if(clss != null)
				{
					try {
						cache = clss.newInstance();
						mCache.put(-1, cache);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return cache;
		}
	}
	
	@Override
	protected void zOnStart(View mainView) {
		
		// When the remote module is found, its map is used as it stands, so entries it returns are
		// reused. Otherwise an empty map is made below.
		Class<? extends ZModuleRemote> modulerclss = zGetClassModuleRemote();
		if(modulerclss != null)
		{
			ZModuleRemote mr = zProxy().zLookup(modulerclss);
			if(mr != null)
				mCache = (HashMap<Integer, Serializable>) mr.zGetCache();
		}
		if(mCache == null)
			mCache = new HashMap<>();
		
		do
		{
			Class<? extends ZUIModuleExSub>[] sclss = zGetClassSubs();
			if(sclss == null)
				break;
			
			if(sclss.length <= 0)
				break;
			
			ArrayList<ZUIModuleExSub> subs = new ArrayList<>();
			for(Class<? extends ZUIModuleExSub> uesc : sclss)
			{
				// A sub class that cannot be instantiated is logged and left out, so mSubs may
				// hold fewer entries than the class array.
				try {
					ZUIModuleExSub ue = uesc.newInstance();
					subs.add(ue);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			mSubs = subs.toArray(new ZUIModuleExSub[subs.size()]);
			if(mSubs == null)
				break;
			
			for(ZUIModuleExSub ue : mSubs)
			{
				// Each sub gets the view with its own id, searched in the whole activity layout;
				// the sub stores null if no such view is present.
				ue.zOnStart(this, zGetActivity().findViewById(ue.zGetViewId()));
			}
		}while(false);
	}
	
	@Override
	public void zOnUpdateUI() {
		if (mSubs != null) {
			for (ZUIModuleExSub sub : mSubs) {
				// Only subs whose view is currently visible are refreshed.
				if(sub.zGetView().getVisibility() == View.VISIBLE)
					sub.zOnUpdateUI();
			}
		}
	}
	
	@Override
	public boolean zOnBackPressed() {
		
		if(mSubs != null)
		{
			for(ZUIModuleExSub sub : mSubs)
			{
				View v = sub.zGetView();
				// The first visible sub that handles the press ends the search, so the order
				// returned by zGetClassSubs sets priority.
				if(v != null && v.getVisibility() == View.VISIBLE && sub.zOnBackPressed())
				{
					return true;
				}
			}
		}
		
		return super.zOnBackPressed();
	}
	
	@Override
	public void zOnClose() {
		if(mSubs != null)
		{
			for(ZUIModuleExSub sub : mSubs)
			{
				sub.zOnClose();
			}
		}
		
		if(mCache != null)
		{
			Class<? extends ZModuleRemote> modulerclss = zGetClassModuleRemote();
			if(modulerclss != null)
			{
				ZModuleRemote mr = zProxy().zLookup(modulerclss);
				if(mr != null)
				{
					// The lock keeps the getters and setters from changing the map while it is
					// handed to the remote module.
					synchronized (mCache) {
						try {
							mr.zSetCache(mCache);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// With both fields null, the cache getters return null until the next zOnStart.
		mSubs = null;
		mCache = null;
	}
	
	public<T extends ZUIModuleExSub> T zGetZUIModuleExSub(Class<T> cls)
	{
		if(mSubs != null)
		{
			for(ZUIModuleExSub sub : mSubs)
			{
				// Matches the exact class only; an instance of a subclass of cls is not returned.
				if(sub.getClass().equals(cls))
					return (T) sub;
			}
		}
		
		return null;
	}
	
	protected View zGetSubView(Class<? extends ZUIModuleExSub> ueclss)
	{
		if(ueclss == null)
			return null;
		
		if(mSubs == null)
			return null;
		
		if(mSubs.length <= 0)
			return null;
		
		for(ZUIModuleExSub sub : mSubs)
		{
			if(ueclss.equals(sub.getClass()))
			{
				return sub.zGetView();
			}
		}
		return null;
	}
	
	@Override
	public void zOnConfigurationChanged(Configuration newConfig) {
		super.zOnConfigurationChanged(newConfig);
		if(mSubs != null)
		{
			for(ZUIModuleExSub sub : mSubs)
			{
				sub.zOnConfigurationChanged(newConfig);
			}
		}
	}
	
	protected abstract Class<? extends Serializable> zGetClassCacheType();
	
	protected abstract Class<? extends ZModuleRemote> zGetClassModuleRemote();
	
	protected abstract Class<? extends ZUIModuleExSub>[] zGetClassSubs();
}
