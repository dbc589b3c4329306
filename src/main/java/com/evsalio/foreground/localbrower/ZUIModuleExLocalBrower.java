/*
 * Runs the local book screen: a bar with back and settings buttons above two tabs, a folder
 * browser and a reading history, each backed by a sub-module listed in mSubClass. The selected tab
 * and whether the exit confirmation is open are kept in a serializable MYSTATE through
 * zGetCache/zSetCache. zOnUpdateUI reapplies both, so the screen comes back on the same tab with
 * the dialog still up. Back first climbs folders on the browser tab and then asks to exit;
 * confirming moves the UI system to its init state.
 */
package com.evsalio.foreground.localbrower;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZTabHost;
import com.evsalio.zview.ZViewBar;

import java.io.Serializable;

public class ZUIModuleExLocalBrower extends ZUIModuleEx implements
	ZViewBar.zBarViewBackButtonClick, ZViewBar.zBarViewSetButtonClick, ZTabHost.ZOnTabChangeListener{

	/**
	 * Tab tags; MYSTATE.mTab stores one of these and zSetCurrentTabByTag takes them back.
	 */
	private static final String DTAB_MAIN_DIR = "dir";
	private static final String DTAB_HISTORY = "history";
	
	/**
	 * Sub-module classes handed to the base class by zGetClassSubs; both extend ZUIModuleExSub,
	 * which the cast below relies on.
	 */
	private static final Class<?>[] mSubClass = new Class<?>[]{
		ZUIModuleExSubLocalBrower.class,
		ZUIModuleExSubLocalHistory.class
	};
	/**
	 * Non-null only while this module has the exit dialog on screen; the dialog buttons and
	 * zOnClose reset it to null.
	 */
	private ZDialog  mZDialogExit = null;
	private ZViewBar mZViewBar    = null;
	private ZTabHost mZTabHost    = null;
	
	public ZUIModuleExLocalBrower(ZUISystem system) {
		super(system);
	}
	
	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteLocalBrower.class;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mSubClass;
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_local_brower;
	}

	@Override
	protected void zOnStart(View view) {
		mZViewBar = (ZViewBar) view.findViewById(R.id.zlocal_brower_bar);
		mZViewBar.zSetOnBackAction(this);
		mZViewBar.zSetOnMenuAction(this);
		
		mZTabHost = new ZTabHost(view);
		mZTabHost.zAddTab(DTAB_MAIN_DIR, R.id.radio_brower, R.id.zlocal_brower_tab_dir);
		mZTabHost.zAddTab(DTAB_HISTORY, R.id.radio_history, R.id.zlocal_brower_tab_history);
		mZTabHost.zSetZOnTabChangeListener(this);
		
		super.zOnStart(view);
	}
	
	/**
	 * Only dismisses the dialog and leaves isExitDialogShow in the cache, so a later zOnUpdateUI
	 * finds the flag still true and shows the dialog again.
	 */
	@Override 
	public void zOnClose() {
		if( mZDialogExit != null ){
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		super.zOnClose();
	}

	@Override
	public void zOnTabChanged(String tabstring) {
		// Read-modify-write of the shared cache keeps isExitDialogShow as it was; if nothing is
		// cached yet, a default MYSTATE is created and stored.
		MYSTATE mystate = (MYSTATE)zGetCache();
		if( mystate == null ) mystate = new MYSTATE();
		if( mZTabHost != null ){
			mystate.mTab = tabstring;
		}
		zSetCache(mystate);
	}
	
	@Override 
	public void zOnUpdateUI() {
		// Rebuilds the dialog from the cached flag when the module has no dialog object, for
		// example after zOnClose dropped it.
		if( mZDialogExit == null ){
			MYSTATE mystate = (MYSTATE)zGetCache();
			if( mystate != null && mystate.isExitDialogShow == true ){
				mZDialogExit = zCreateExitDialog();
				mZDialogExit.show();
			}
		}
		
		// A fresh MYSTATE holds DTAB_MAIN_DIR, so the browser tab is the default.
		final MYSTATE mystate = (MYSTATE)zGetCache();
		if( mystate != null ){
			mZTabHost.zSetCurrentTabByTag(mystate.mTab);
		}		
		
		// The message count comes from the ZRemoteInit remote; zUpdateZViewBar skips the update if
		// the lookup returns null.
		final ZRemoteInit ri = zProxy().zLookup(ZRemoteInit.class);
		zUpdateZViewBar( mZViewBar, ri );
		
		//need at last
		super.zOnUpdateUI();
	}
	
	private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri){
		if( view == null || ri == null ) return;
		
		view.zSetMessageCount(ri.zNewMessageCount());
	}
	
	/**
	 * On the browser tab (or with no tab host), back goes up one folder; it falls through to the
	 * exit dialog only when the browser sub-module is missing or is already at the storage root.
	 * On the history tab, back just switches to the browser tab.
	 */
	@Override
	public void zOnClickBarViewBackButton() {
		//back
		if( mZTabHost == null || DTAB_MAIN_DIR.equals(mZTabHost.zGetCurrentTabTag())){		
			ZUIModuleExSubLocalBrower sub = zGetZUIModuleExSub(ZUIModuleExSubLocalBrower.class);
			if( sub == null || sub.zOnOpenParentDir() == false){
				zOnBackPressed();
				return;
			}
		}else {
			mZTabHost.zSetCurrentTabByTag(DTAB_MAIN_DIR);
		}
	}

	@Override
	public void zOnClickBarViewSetButton() {
		// Opens the settings activity in local-book mode; NEW_TASK plus CLEAR_TOP reuses an
		// existing settings activity by clearing the ones above it.
		final Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_d.class);
		intent.putExtra(ZActivitySettings_d.ZMODE_SET, ZActivitySettings_d.zMODE_LOCALBOOK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetActivity().startActivity(intent);
	}
	
	@Override
	public boolean zOnBackPressed() {
		// The first press shows the dialog, records it in the cache and consumes the event; a
		// press while the dialog object still exists goes to the base handling.
		if( mZDialogExit == null ){
			mZDialogExit = zCreateExitDialog();
			mZDialogExit.show();
			MYSTATE mystate = (MYSTATE)zGetCache();
			if( mystate == null ) mystate = new MYSTATE();
			mystate.isExitDialogShow = true;
			zSetCache(mystate);

			//consume the back button
			return true;
		}
		
		return super.zOnBackPressed();
	}
	
	private ZDialog zCreateExitDialog(){
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(R.string.ztishi_exit_local);
		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons clear the field and the cached flag so the next back press builds a
				// new dialog and a later zOnUpdateUI does not reopen it.
				mZDialogExit = null;
				MYSTATE mystate = (MYSTATE)zGetCache();
				if( mystate == null ) mystate = new MYSTATE();
				mystate.isExitDialogShow = false;
				zSetCache(mystate);
				
				try {
					// Leaving the screen means switching the UI system to ZSTATE_INIT; a
					// ZUIException is only printed.
					zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
				} catch (ZUIException e) {
					e.printStackTrace();
				}
			}
		});
		
		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mZDialogExit = null;
				MYSTATE mystate = (MYSTATE)zGetCache();
				if( mystate == null ) mystate = new MYSTATE();
				mystate.isExitDialogShow = false;
				zSetCache(mystate);
			}
		});
		
		return dlg;
	}

	/**
	 * Cached, serializable screen state; its field defaults give the browser tab and no dialog.
	 */
	public static class MYSTATE implements Serializable{
		private static final long serialVersionUID = -8823483672848175577L;
		boolean isExitDialogShow = false;
		//tab name
		String mTab = DTAB_MAIN_DIR;
	}

}
