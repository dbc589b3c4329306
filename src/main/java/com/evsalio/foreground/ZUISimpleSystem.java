package com.evsalio.foreground;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare.ZEnumModule;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;

import java.util.ArrayList;

/**
 * Lighter counterpart of ZUISystem. It creates no modules and only forwards update notifications
 * to the event listeners.
 */
public class ZUISimpleSystem {

	// The proxy binds one server per class, so the server that is bound passes each update to every
	// open screen of this kind.
	private static final ArrayList<ZUISimpleSystem> sSystems = new ArrayList<ZUISimpleSystem>();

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
		synchronized(sSystems){sSystems.add(this);}
	}
	
	public void zClose()
	{
		mZProxy.zUnBind(mZUISystemSimpleServer);
		synchronized(sSystems)
		{
			sSystems.remove(this);
			// A screen still open binds its server in place of the one just unbound.
			for(ZUISimpleSystem s : sSystems)
				s.mZProxy.zBind(s.mZUISystemSimpleServer);
		}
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
			
			// Remote calls can arrive on any thread: the Handler posts to the activity's main
			// thread, where the listeners run. The listeners receive no focus data.
			new Handler(mActivity.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg) {
					
					ZUISimpleSystem[] systems;
					synchronized(sSystems){systems = sSystems.toArray(new ZUISimpleSystem[sSystems.size()]);}
					for(ZUISimpleSystem s : systems)
					{
						if(s.mZUISimpleSystemEvent != null)
							s.mZUISimpleSystemEvent.zOnUpdateUI();
					}
				}
				
			}.sendMessage(m);
		}
	}
}
