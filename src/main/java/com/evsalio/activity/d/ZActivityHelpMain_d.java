/*
 * Shows a bundled help page in a WebView and keeps a message count on the view bar current through
 * the shared ZProxy. On create it reuses the process-wide proxy if one exists. Otherwise it opens
 * the connection itself and waits for zOnProxyActivityReady. Both paths end in zInit, which builds
 * the ZUISimpleSystem once and refreshes the bar. On destroy it closes that UI system, and it
 * closes the shared proxy only when this activity was the one that opened it.
 */
package com.evsalio.activity.d;

import android.os.Bundle;
import android.webkit.WebView;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;
import com.evsalio.zview.ZViewBar;

public class ZActivityHelpMain_d extends ZActivity implements ZProxyActivity.ZOnProxyActivityReady,ZUISimpleSystem.ZUISimpleSystemEvent
{
	
	private ZUISimpleSystem mZUISimpleSystem = null;
	/**
	 * Set only when this activity opened the shared proxy connection, so onDestroy leaves a proxy
	 * opened by another activity running.
	 */
	private boolean mIsCreateZProxyActivityFromMe=false;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zui_help_main);
        ((WebView)findViewById(R.id.zwv_help_main)).loadUrl("file:///android_asset/help/main/index.htm");
        if( null == ZProxyActivity.zGet() )
        {
        	ZProxyActivity.zCreate("ui_main", this,ZActivityMainMenu_d.ACTION_SERVICE,this);
        	mIsCreateZProxyActivityFromMe=true;
        	ZLog.info("CreateZProxyActivityFromMe");
        }else
        	this.zInit(ZProxyActivity.zGet());
    }
    private void zInit(ZProxy proxy)
    {
    	// zInit can be reached from onCreate and from the ready callback, so this guard builds the
    	// UI system only once.
    	if( null == mZUISimpleSystem )
        {
    		try {
				mZUISimpleSystem = new ZUISimpleSystem(this,proxy,this);
			} catch (ZUIException e) {
				e.printStackTrace();
				// The page cannot work without its UI system, so a failed build closes the
				// activity and skips the bar update.
				this.finish();
				return;
			}
			zOnUpdateUI();
        }
    }
    private void zUpdateZViewBar(ZViewBar bar,ZRemoteInit rd)
    {
   		// The bar view or the ZRemoteInit lookup may be missing, and then the count is left
   		// unchanged.
   		if( bar != null && rd != null)
   		{
   			bar.zSetMessageCount(rd.zNewMessageCount());
   		}
    }
    @Override
    protected void onDestroy() 
    {
		ZLog.info(" exit.");
		if( null != mZUISimpleSystem )
		{
			mZUISimpleSystem.zClose();
			mZUISimpleSystem = null;
		}
		// The proxy is static and shared, so closing it here would cut off any other activity that
		// still uses it.
		if( mIsCreateZProxyActivityFromMe )
			 ZProxyActivity.zClose();
		super.onDestroy();
    }
	@Override
	public void zOnUpdateUI() 
	{
		// The proxy is read again from the shared holder rather than kept in a field, so a refresh
		// after zClose simply does nothing.
		ZProxy proxy=ZProxyActivity.zGet();
		if( null != proxy )
		{
			this.zUpdateZViewBar((ZViewBar)this.findViewById(R.id.z_bar), 
        			proxy.zLookup(ZRemoteInit.class));
		}
		
	}
	@Override
	public void zOnProxyActivityReady(ZProxy proxy)
	{
		this.zInit(proxy);
	}
}
