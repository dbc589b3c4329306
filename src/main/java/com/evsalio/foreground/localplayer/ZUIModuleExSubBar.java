/*
 * Drives the local player's control bar as a sub module of ZUIModuleExLocalPlayer. zOnUpdateUI
 * copies pause state and page progress from the parent's ZRemoteLocalPlayer proxy into the bar
 * view, and the bar's button callbacks are forwarded to the proxy, the UI system or a settings
 * activity. Each proxy action is skipped when the lookup returns null.
 */
package com.evsalio.foreground.localplayer;

import android.content.Intent;
import android.view.View;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewLocalPlayerBar;

import java.io.Serializable;

public class ZUIModuleExSubBar extends ZUIModuleExSub implements	ZViewLocalPlayerBar.zViewLocalPlayerBarEvent, ZViewLocalPlayerBar.zViewLocalSetEvent {

	private ZViewLocalPlayerBar mZViewLocalPlayerBar = null;
	
	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		// No cache type, so this sub module keeps no state between starts.
		return null;
	}

	@Override
	public int zGetViewId() {
		return R.id.zLocal_player_bar;
	}

	@Override
	protected void zOnStart(View view) {
		// The view found by zGetViewId is assumed to be a ZViewLocalPlayerBar; this object
		// receives its button events.
		mZViewLocalPlayerBar = (ZViewLocalPlayerBar) view;
		mZViewLocalPlayerBar.zSetInterface(this);
	}

	@Override
	public void zOnUpdateUI() {
		if (mZViewLocalPlayerBar != null) {
			ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
			if (proxy != null) {
				mZViewLocalPlayerBar.zSetViewPauseState(proxy.zIsPause());
				// Progress is the playing page out of the pages decoded so far, so the total can
				// grow during decoding.
				mZViewLocalPlayerBar.zSetProgress(proxy.zGetPagePlaying(), proxy.zGetPagesHasDecoded());
			}
		}
	}

	@Override
	public void zLocalPlayerBarEventOnFB() {
		ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			proxy.zOnFB();
		}
	}

	@Override
	public void zLocalPlayerBarEventOnFF() {
		ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			proxy.zOnFF();
		}
	}

	@Override
	public void zLocalPlayerBarEventOnPause() {
		ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			proxy.zSetPause(true);
		}
	}

	@Override
	public void zLocalPlayerBarEventOnPlay() {
		ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			proxy.zSetPause(false);
		}
	}

	@Override
	public void zLocalPlayerBarEventOnSetIndex(int page) {
		ZRemoteLocalPlayer proxy = zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (proxy != null) {
			// Seeking by page always starts at that page's first sentence, index 0.
			proxy.zSetIndex(page, 0);
		}
	}

	@Override
	public void zViewLocalEventOnBack() {
		try {
			// Back switches focus to the local browser module; any failure is printed and not
			// rethrown.
			zGetParent().zGetUISystem().zSetModuleFocus(ZDeclare.ZEnumModule.ZMODULE_LOCAL_BROWER, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void zViewLocalEventOnSet() {
		Intent intent = new Intent();
    	intent.setClass(zGetParent().zGetActivity(), ZActivitySettings_d.class);
    	intent.putExtra(ZActivitySettings_d.ZMODE_SET, ZActivitySettings_d.zMODE_LOCALBOOK);
    	// CLEAR_TOP removes activities above an existing settings activity in the task instead of
    	// stacking another one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		zGetParent().zGetActivity().startActivity(intent);
	}	

}
