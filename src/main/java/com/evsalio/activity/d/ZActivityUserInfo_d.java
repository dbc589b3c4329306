/*
 * Shows the user's name, login time, balance and points, with a loading animation while the user
 * info reports it is updating. As on the settings screen, it uses the existing proxy or creates
 * one, and zInit builds a ZUISimpleSystem once. zOnUpdateUI then fills the text and falls back to
 * offline info when the proxy supplies none.
 */
package com.evsalio.activity.d;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;
import com.evsalio.zview.ZViewBar;
import com.caldara.zpackage.user.ZMyUserInfo;
import com.caldara.zpackage.user.ZUserInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class ZActivityUserInfo_d extends ZActivity implements
		ZProxyActivity.ZOnProxyActivityReady,
		com.evsalio.foreground.ZUISimpleSystem.ZUISimpleSystemEvent {

	private boolean mIsCreateZProxyActivityFromMe = false;
	private ZUISimpleSystem mZUISimpleSystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zui_user_info);
		GifView gif = (GifView)findViewById(R.id.zUserInfoLoading_gif);
		gif.setGifImage(R.drawable.ig_loading);		

		if (ZProxyActivity.zGet() == null) {
			ZProxyActivity.zCreate("ui_main", this, ZActivityMainMenu_d.ACTION_SERVICE, this);
			mIsCreateZProxyActivityFromMe = true;
			ZLog.info("CreateZProxyActivityFromMe");
		} else {
			zInit(ZProxyActivity.zGet());
		}
	}

	@Override
	protected void onDestroy() {
		ZLog.info(" exit.");
		if (mZUISimpleSystem != null) {
			mZUISimpleSystem.zClose();
			mZUISimpleSystem = null;
		}
		if (mIsCreateZProxyActivityFromMe) {
			ZProxyActivity.zClose();
		}
		super.onDestroy();
	}

	/**
	 * Builds the simple system once. If ZRemoteInit is missing or zSetUpdateUserInfo returns
	 * false, the screen is drawn immediately; otherwise drawing waits for a later zOnUpdateUI
	 * call. A ZUIException finishes the activity.
	 */
	private void zInit(ZProxy proxy) {
		if (mZUISimpleSystem == null) {
			try {
				mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
				ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
				if (ri==null || !ri.zSetUpdateUserInfo()) {
					zOnUpdateUI();
				}
			} catch (ZUIException e) {
				e.printStackTrace();
				finish();
				return;
			}
		}
	}

	private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
		if (view == null || ri == null) {
			return;
		}
		view.zSetMessageCount(ri.zNewMessageCount());
	}

	@Override
	public void zOnUpdateUI() {// 数据改变
		ZLog.info("");
		ZUserInfo uinf = null;
		ZProxy proxy = ZProxyActivity.zGet();
		if (proxy != null) {
			ZRemoteInit ri = proxy.zLookup(ZRemoteInit.class);
			if (ri != null) {
				uinf = ri.zGetUserInfo();
			}
			zUpdateZViewBar((ZViewBar) findViewById(R.id.z_bar), ri);
		}

		// Offline info is used when there is no proxy, no ZRemoteInit or no info from it. If that
		// is null too, the text view is set to an empty message.
		if (uinf == null) {
			uinf = ZMyUserInfo.zGetZUserInfoOffline();
		}

		String msg = "";
		if (uinf != null) {
			msg = getText(R.string.zUiUserInfo_user).toString();
			msg += uinf.getUsername();
			msg += "\n";
			msg += getText(R.string.zUiUserInfo_LoginTime);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			msg += format.format(uinf.getLoginTime());
			msg += "\n";
			msg += getText(R.string.zUiUserInfo_Money);
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
			df.setMaximumFractionDigits(2);
			// The balance is held in jiao, a tenth of a yuan, so dividing by 10 gives yuan. For
			// example, 1234 becomes 123.4, formatted with at most two decimals by the
			// default-locale NumberFormat.
			double mm = uinf.getMoneyJiao() / (double)10;
			msg += df.format(mm);
			msg += getText(R.string.zUiUserInfo_Money_Yuan);
			msg += "\n";
			msg += getText(R.string.zUiUserInfo_Integration);
			msg += uinf.getIntegration();
		}
		((TextView) findViewById(R.id.zUserInfoContext)).setText(msg);
		
		View vupdating = findViewById(R.id.zUserInfoLoading_gif);
		// The loading animation shows only while the user info reports it is updating, and is
		// hidden when no info is available at all.
		if (uinf!=null && uinf.isUpdating()) {			
			vupdating.setVisibility(View.VISIBLE);
		}
		else {
			vupdating.setVisibility(View.GONE);
		}
	}

	@Override
	public void zOnProxyActivityReady(ZProxy proxy) {
		zInit(proxy);
	}

}
