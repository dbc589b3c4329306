/*
 * Sends one exit package through a short-lived station, which releases itself in its callback
 * whatever error id comes back.
 */
package com.caldara.zpackage.exit;

import android.content.Context;

import com.caldara.zpackage.base.zCommStation;

/**
 * 通知服务器客户端退出
 */
public class ZExit {
	public static void zExited(Context context) {
		new ZExitStation(context).zSendPackage();
	}

	private static class ZExitStation extends zCommStation {
		ZExitStation(Context context) {
			super(context, new zExit_V1());
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			zRelease();
		}
	}
}
