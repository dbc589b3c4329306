/*
 * Main menu activity that starts the background service through ACTION_SERVICE and opens the
 * shared proxy connection, with itself as the ready listener. When the proxy is ready it builds a
 * ZUISystem. A volatile flag decides whether onDestroy also stops the service. The flag is set by
 * zStopApp, by a back press the UI system does not consume, and by a failure to build the UI. A
 * destroy without the flag closes the shared proxy but leaves the service running.
 */
package com.evsalio.activity.d;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZActivity;

import java.lang.reflect.UndeclaredThrowableException;

public class ZActivityMainMenu_d extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady
{
	/**
	 * The same action both starts the service and names the service to bind, as the help activity
	 * also passes it to ZProxyActivity.zCreate.
	 */
	public static final String ACTION_SERVICE="com.caldara.xreader.d";
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Intent my=new Intent(this,ZActivityMainMenu_d.class);
		PendingIntent pi=PendingIntent.getActivity(this, 0, my, 0);
		Notification notify=new Notification();
		notify.icon=R.drawable.icon;
		notify.setLatestEventInfo(this, getText(R.string.app_name), null, pi);
    	mIntentService = new Intent();
        mIntentService.setAction(ACTION_SERVICE);
        // Setting the package limits the action-only intent to a service inside this app.
        mIntentService.setPackage(getPackageName());
        this.startService(mIntentService);
        ZProxyActivity.zCreate("ui_main", this,ZActivityMainMenu_d.ACTION_SERVICE,this);
    }
    private Intent mIntentService = null;
    private ZUISystem mZUISystem = null;
    /**
     * Any activity can be finished this way, but only the main menu also marks its service to be
     * stopped when it is destroyed.
     */
    static public void zStopApp(Activity act)
    {
    	if( null != act )
    	{
    		act.finish();
    		if( act instanceof ZActivityMainMenu_d)
    		{
    			ZActivityMainMenu_d am=(ZActivityMainMenu_d)act;
    			am.zIsStopService = true;
    		}
    	}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	if( null != mZUISystem )
    		mZUISystem.zOnConfigurationChanged(newConfig);
    }
    /**
     * Volatile because zStopApp may set it from code other than this activity's own callbacks.
     */
    private volatile boolean zIsStopService=false;
    @Override
    protected void onDestroy() 
    {
    	if( null != mZUISystem )
		{
			mZUISystem.zClose();
			mZUISystem = null;
		}
    	// The main menu always closes the shared proxy, even when the service keeps running.
    	ZProxyActivity.zClose();
    	if(zIsStopService)
    	{
    		this.stopService(mIntentService);
    		// Cleared after stopping, so a later destroy of this instance does not stop the
    		// service again.
    		zIsStopService = false;
    	}
		ZLog.info(" exit.");
		super.onDestroy();
    }
    @Override
	public void onBackPressed()
	{
    	// The UI system gets the back press first, and it returns true when it has used it. If it
    	// is absent or returns false, the app exits and the service is stopped.
    	if( null == mZUISystem || !mZUISystem.zOnBackPressed() )
    	{
    		zIsStopService =true;
        	finish();
    	}
	}
	@Override
	public void zOnProxyActivityReady(ZProxy proxy) 
	{
		try 
		{
			mZUISystem = new ZUISystem(this,proxy);
		} catch (ZUIException e) {
			e.printStackTrace();
			mZUISystem = null;
			zIsStopService = true;
			this.finish();
		}catch(UndeclaredThrowableException e)
		{
			e.printStackTrace();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				// An interrupted pause is only printed, and the retry still runs.
				e1.printStackTrace();
			}
			try {
				mZUISystem = new ZUISystem(this,proxy);
			} catch (ZUIException | UndeclaredThrowableException e1) {
				e1.printStackTrace();
				mZUISystem = null;
				zIsStopService = true;
				this.finish();
			}
		}
	}
}
