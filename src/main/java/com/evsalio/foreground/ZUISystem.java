/*
 * Runs the screen modules that match the focus reported by a remote UI system found through the
 * proxy. The constructor binds a server to the proxy, asks the remote for the current focus and
 * builds modules for it. Later updates arrive at the server and are queued on a Handler. Each one
 * either rebuilds the module set, when the focus changed, or asks the matching modules to refresh.
 * Back presses and configuration changes go to the modules, and state reads and writes go to the
 * remote. zClose unbinds the server and closes every module.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZDeclare.ZEnumModule;
import com.evsalio.common.ZDeclare.ZEnumState;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ZUISystem {
	
	private ZUIModule[] mUIModuleFocus = null;
	
	private final Activity mActivity;
	
	private final ZProxy mZProxy;
	
	private final ZUISystemServer mZUISystemServer = new ZUISystemServer();
	
	/**
	 * Throws when either argument is null or when no remote UI system can be found after binding.
	 */
	public ZUISystem(Activity act, ZProxy zp) throws ZUIException
	{
		if(act == null){throw new ZUIException();}
		if(zp == null){throw new ZUIException();}
		
		mActivity = act;
		
		mZProxy = zp;
		mZProxy.zBind(mZUISystemServer);
		
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if(inf == null){throw new ZUIException();}
		
		zSetFocus(inf.zGetModuleFocus());
	}
	
	public void zClose()
	{
		mZProxy.zUnBind(mZUISystemServer);
		// An update still queued would rebuild modules on the closed system.
		mZUISystemServer.mHandler.removeMessages(0);
		if(mUIModuleFocus != null)
		{
			for(ZUIModule um : mUIModuleFocus)
			{
				um.zOnClose();
			}
		}
		mUIModuleFocus = null;
	}
	
	public Activity zGetActivity()
	{
		return mActivity;
	}
	
	public ZProxy zGetProxy()
	{
		return mZProxy;
	}
	
	public boolean zOnBackPressed()
	{
		if(mUIModuleFocus != null)
		{
			for(ZUIModule um : mUIModuleFocus)
			{
				if(um.zOnBackPressed())
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void zSetModuleFocus(ZEnumModule em)
	{
		zSetModuleFocus(em, false);
	}
	
	/**
	 * With isuifocus set, the new focus is applied at once on the calling thread, because
	 * handleMessage is called directly rather than queued. The remote is told afterwards.
	 */
	public void zSetModuleFocus(ZEnumModule em, boolean isuifocus)
	{
		if(isuifocus)
		{
			ZEnumModule[] ems = {em};
			Message m = new Message();
			m.what = 0;
			m.obj = ems;
			mZUISystemServer.mHandler.handleMessage(m);
		}
		
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if(inf != null)
			inf.zSetModuleFocus(em);
	}
	
	public void zOnConfigurationChanged(Configuration newConfig)
	{
		if(mUIModuleFocus != null)
		{
			for(ZUIModule um : mUIModuleFocus)
			{
				um.zOnConfigurationChanged(newConfig);
			}
		}
	}
	
	public ZEnumState zGetState() throws ZUIException
	{
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if(inf == null){throw new ZUIException();}
		return inf.zGetState();
	}
	
	public void zSetState(ZEnumState o) throws ZUIException
	{
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if(inf == null){throw new ZUIException();}
		inf.zSetState(o);
	}
	
	private zUISystemRemote zGetUISystemRemoteInterface()
	{
		return mZProxy.zLookup(zUISystemRemote.class);
	}
	
	private void zSetFocus(ZEnumModule[] focus)
	{
		// A null or empty focus leaves the current modules untouched.
		if((focus == null) || (focus.length <= 0))
		{
			ZLog.error("no focus.");
			return;
		}
		
		ArrayList<Class<? extends ZUIModule>> clss = new ArrayList<>();
		for(ZEnumModule f : focus)
		{
			Class<? extends ZUIModule> c = ZDeclare.zGetClassUIModule(f);
			if(c != null)
				clss.add(c);
		}
		
		// If no enum value maps to a module class, the current modules stay open.
		if(clss.size() <= 0)
		{
			return;
		}
		
		ArrayList<ZUIModule> ums = new ArrayList<>();
		
		do
		{
			if(mUIModuleFocus == null)
			{
				break;
			}
		
			// Modules whose class is still in focus are kept, and their class is removed from the
			// list, so only new classes are built below. The rest are closed. Example: with A and
			// B open and a focus of B and C, B is kept, A is closed and C is built.
			for(ZUIModule um : mUIModuleFocus)
			{
				boolean ishave = false;
				
				for(Class<? extends ZUIModule> c : clss)
				{
					if(c.equals(um.getClass()))
					{
						ishave = true;
						ums.add(um);
						clss.remove(c);
						break;
					}
				}
				
				if(ishave)
				{
					continue;
				}
				
				um.zOnClose();
			}
		}while(false);
		
		
		if(clss.size() > 0)
		{
			for(Class<? extends ZUIModule> c : clss)
			{
				ZUIModule um = null;
				try {
					// getClass() is the runtime class, so each module needs a declared constructor
					// taking exactly that type, not a supertype.
					Constructor<? extends ZUIModule> cons = c.getDeclaredConstructor(getClass());
					um = cons.newInstance(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				if(um != null)
				{
					ums.add(um);
					// Each new module's layout replaces the activity content before the module
					// starts, so when several are built, the last layout set remains the content.
					zLoadUIModuleResource(um.zGetViewResourceId());
					um.zOnStart();
				}
			}
		}
		
		if(ums.size() <= 0)
		{
			mUIModuleFocus = null;
			return;
		}
		
		// Kept modules come first, then new ones in focus order; the handler's position check
		// compares against this order.
		mUIModuleFocus = ums.toArray(new ZUIModule[ums.size()]);
		
		for(ZUIModule um : ums)
		{
			um.zOnUpdateUI();
		}
	}
	
	private void zLoadUIModuleResource(int resid)
	{
		try{
			// If setting the layout throws, a gc and a one-second pause are followed by a single
			// retry; a second failure propagates to the caller.
			mActivity.setContentView(resid);
		}catch(Exception e)
		{
			e.printStackTrace();
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mActivity.setContentView(resid);
		}
	}
	
	public class ZUISystemServer extends ZUnicastRemoteObject implements zSystemRemote
	{
		/**
		 * A Handler built without a looper uses the looper of the thread that creates the
		 * ZUISystem, so messages run there.
		 */
		private final Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				if((msg == null) || (msg.obj == null) || !(msg.obj instanceof ZEnumModule[]))
					return;
				
				ZEnumModule[] ems = (ZEnumModule[]) msg.obj;
				
				do
				{
					// The focus is rebuilt when the count differs or when any position maps to
					// another class. Only when every position matches are the modules refreshed in
					// place.
					if((mUIModuleFocus == null) || (mUIModuleFocus.length != ems.length))
					{
						zSetFocus(ems);
						return;
					}
					
					for(int i = 0; i < ems.length; ++i)
					{
						if(ZDeclare.zGetClassUIModule(ems[i]) != mUIModuleFocus[i].getClass())
						{
							zSetFocus(ems);
							return;
						}
					}
					
					for(ZEnumModule em : ems)
					{
						Class<? extends ZUIModule> cls = ZDeclare.zGetClassUIModule(em);
						if(cls == null)
							continue;
						
						for(ZUIModule um : mUIModuleFocus)
						{
							if(cls.equals(um.getClass()))
							{
								um.zOnUpdateUI();
							}
						}
					}
				}while(false);
			}
		};

		@Override
		public void zUpdateUI(ZEnumModule[] focus) {
			Message m = new Message();
			m.what = 0;
			m.obj = focus;
			// Queued rather than run directly, so module work happens on the handler's thread
			// instead of the remote caller's thread.
			mHandler.sendMessage(m);
		}
	}
}
