/*
 * Serves as a base activity that lays its window out without screen limits and finishes when the
 * Back key is released. Back key-down is consumed so the action happens only on key-up.
 */
package com.evsalio.zview;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public abstract class ZActivity extends Activity {

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Consuming key-down keeps the platform from handling Back itself, so only onKeyUp
		// triggers it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bResult = true;
			// Routes Back through onBackPressed, so subclasses can override that method to change
			// what Back does.
			onBackPressed();
		} else {
			bResult = super.onKeyUp(keyCode, event);
		}
		return bResult;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
}
