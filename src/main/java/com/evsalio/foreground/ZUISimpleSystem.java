package com.evsalio.foreground;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare.ZEnumModule;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;

/**
 * Lighter counterpart of ZUISystem. It creates no modules and only forwards update notifications
 * to the event listener.
 */
public class ZUISimpleSystem {

	protected final Activity mActivity;
	
	private final ZProxy mZProxy;
	
	private final ZUISimpleSystemEvent mZUISimpleSystemEvent;
	
	private final ZUISystemSimpleServer mZUISystemSimpleServer = new ZUISystemSimpleServer();
	
	public ZUISimpleSystem(Activity act, ZProxy zp, ZUISimpleSystemEvent event) throws ZUIException
	{
		if(act == null){throw new ZUIException();}
		if(zp == null){throw new ZUIException();}
		
		mZUISimpleSystemEvent = event;
		
		mActivity = act;
		
		mZProxy = zp;
		mZProxy.zBind(mZUISystemSimpleServer);
		
		zUISystemRemote inf = mZProxy.zLookup(zUISystemRemote.class);
		if(inf == null){throw new ZUIException();}
	}
	
	public void zClose()
	{
		mZProxy.zUnBind(mZUISystemSimpleServer);
	}
	
	public interface ZUISimpleSystemEvent
	{
		public void zOnUpdateUI();
	}
	
	public class ZUISystemSimpleServer extends ZUnicastRemoteObject implements zSystemRemote
	{
		@Override
		public void zUpdateUI(ZEnumModule[] focus) {
			
			Message m = new Message();
			m.what = 0;
			m.obj = focus;
			
			// A new Handler is created on each call, bound to the calling thread's Looper, so that
			// thread must have one. The listener receives no focus data.
			new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					
					if(mZUISimpleSystemEvent != null)
						mZUISimpleSystemEvent.zOnUpdateUI();
				}
				
			}.sendMessage(m);
		}
	}
}
