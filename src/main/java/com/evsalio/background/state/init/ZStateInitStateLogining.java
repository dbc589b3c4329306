/*
 * Login step of the startup chain: starting it opens the main menu activity and tells the init
 * module that login has begun. It reports ZMIS_LOGINING, which ZStateInit treats as the final
 * step.
 */
package com.evsalio.background.state.init;

import android.content.Intent;

import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.module.ZRemoteInit;

public class ZStateInitStateLogining extends ZStateInitState{

	public ZStateInitStateLogining(ZStateInit parent, ZStateInitState.ZOnStateInitEndState endfun) {
		super(parent, endfun);
	}

	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_LOGINING;
	}
	
	@Override
	public void zOnStart() {
		Intent intent = new Intent();
		intent.setClass(mParent.zGetSystem().zGetContext(), ZActivityMainMenu_d.class);
		// Lets the activity start from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mParent.zGetSystem().zGetContext().startActivity(intent);
		ZModuleInit moduleInit = mParent.zGetModule(ZModuleInit.class);
		if (moduleInit != null){
			moduleInit.zOnLoginStart();
		}
	}
	
	@Override
	public void zOnClose() {
		
	}

	
}
