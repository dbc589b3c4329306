/*
 * Hosts the cloud channel screen, which shows one of two sub-screens: the channel tab list, or the
 * episode list when the current cloud channel from the proxy reports zIsEnd. A bar back press goes
 * first to the tab sub. If the tab sub does not take it, the screen goes up one channel level, or
 * at the top level asks for exit with a confirmation dialog. Whether that dialog is showing is
 * kept in a serializable cache, so a later zOnUpdateUI with no live dialog shows it again while
 * the flag is true. Confirming the dialog switches the UI system to the init state.
 */
package com.evsalio.foreground.cloudchannel;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewBar;
import com.caldara.zpackage.brower.ZChannelCommon;

import java.io.Serializable;

/**
 * 点播频道界面
 *
 */
public class ZUIModuleExCloudChannel extends ZUIModuleEx
		implements ZViewBar.zBarViewBackButtonClick, ZViewBar.zBarViewSetButtonClick {
	/**
	 * Sub-screen classes returned by zGetClassSubs; the screen later finds each by class through
	 * zGetSubView and zGetZUIModuleExSub.
	 */
	private static final Class<?>[] mClassSub = new Class[] { //
			ZUIModuleSubChannelTab.class, // 频道列表界面
					ZUIModuleSubChannelEnd.class // 剧集列表界面
	};
	private ZViewBar mZViewBar = null;

	public ZUIModuleExCloudChannel(ZUISystem system) {
		super(system);
	}

	public int zGetViewResourceId() {
		return R.layout.zui_channel_cloud;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATECloudChannel.class;
	}

	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		return ZRemoteCloudChannel.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		return (Class<? extends ZUIModuleExSub>[]) mClassSub;
	}

	@Override
	protected void zOnStart(View view) {
		super.zOnStart(view);
		// The bar is looked up in the activity rather than the module view, and this object takes
		// both its back and its settings clicks.
		mZViewBar = (ZViewBar) zGetActivity().findViewById(R.id.z_cloud_bar);
		mZViewBar.zSetOnBackAction(this);
		mZViewBar.zSetOnMenuAction(this);
	}

	/**
	 * Non-null only while the dialog is up; back presses, update and both dialog buttons use it as
	 * the guard against showing a second dialog.
	 */
	private ZDialog mZDialogExit = null; // 确认退出的对话框

	@Override
	public void zOnClose() {
		// Only the dialog is dismissed here; the cached flag stays true, so zOnUpdateUI shows the
		// dialog again later.
		if (mZDialogExit != null) {
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
		super.zOnClose();
	}

	private void zUpdateZViewBar(ZViewBar viewBar, ZRemoteInit fs) {
		if (viewBar != null && fs != null) {
			viewBar.zSetMessageCount(fs.zNewMessageCount());
		}
	}

	@Override
	public void zOnUpdateUI() {
		// Reshows the dialog from the cached flag when no dialog object exists, for example on a
		// fresh instance whose field starts null.
		if (mZDialogExit == null) {
			MYSTATECloudChannel cache = (MYSTATECloudChannel) zGetCache();
			if (cache != null && cache.isExitDialogShow == true) {
				this.mZDialogExit = zCreateExitDialog();
				mZDialogExit.show();
			}
		}

		zUpdateZViewBar(mZViewBar, zProxy().zLookup(ZRemoteInit.class));

		// 根据通道情况显示
		ZRemoteCloudChannel inf = zProxy().zLookup(ZRemoteCloudChannel.class);
		// Without a ZRemoteCloudChannel, neither the sub visibility nor the base update runs.
		if (inf != null) {
			ZChannelCommon ch = inf.zGetCloudChannel();
			// Example: zIsEnd true shows the episode list and hides the tabs; a null channel or a
			// non-end channel shows the tabs.
			if (ch != null && ch.zIsEnd()) {
				zGetSubView(ZUIModuleSubChannelEnd.class).setVisibility(View.VISIBLE);
				zGetSubView(ZUIModuleSubChannelTab.class).setVisibility(View.GONE);
			} else {
				zGetSubView(ZUIModuleSubChannelTab.class).setVisibility(View.VISIBLE);
				zGetSubView(ZUIModuleSubChannelEnd.class).setVisibility(View.GONE);
			}
			super.zOnUpdateUI();
		}
	}

	@Override
	public void zOnClickBarViewSetButton() {
		// 打开设置界面
		Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_d.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetActivity().startActivity(intent);
	}

	@Override
	public void zOnClickBarViewBackButton() {
		// 查找频道列表Sub，如果存在就传递事件
		ZUIModuleSubChannelTab tabSub = zGetZUIModuleExSub(ZUIModuleSubChannelTab.class);
		if (tabSub != null) {
			// The tab sub returns true when it only switched back to its channels tab, so nothing
			// else happens.
			if (tabSub.zOnViewBarBack() == true) {
				return;
			}
		}

		// 获取ZChannelCommon信息
		// 如果当前视图是频道列表，则关闭视图
		// 如果不是就是打开上级频道列表
		ZRemoteCloudChannel inf = zProxy().zLookup(ZRemoteCloudChannel.class);
		if (inf != null) {
			ZChannelCommon ch = inf.zGetCloudChannel();
			if (ch != null) {
				// 回退
				// 获取当前栈中的数据,如果有效则上退，否则直接关闭
				int[] ids = ch.zGetIds();
				// Traced: null, {} or {0} mean the top level and close; {0, 5} or {7} open the
				// parent channel.
				if (ids == null || (ids.length < 1 || (ids[0] == 0 && ids.length <= 1))) {
					// 需要关闭了
					zOnBackPressed(); // 退出
				} else {
					// 需要上退
					inf.zOpenParentChannel();
				}
			}
		}
	}

	@Override
	public boolean zOnBackPressed() {
		// The first back press shows the dialog, stores the flag and reports the press as handled;
		// a press while the dialog is up goes to the base class.
		if (mZDialogExit == null) {
			mZDialogExit = zCreateExitDialog();
			mZDialogExit.show();
			MYSTATECloudChannel cache = (MYSTATECloudChannel) zGetCache();
			if (cache == null) {
				cache = new MYSTATECloudChannel();
			}
			cache.isExitDialogShow = true;
			zSetCache(cache);
			return true;
		}

		return super.zOnBackPressed();
	}

	/** 创建确认退出的对话框 */
	private ZDialog zCreateExitDialog() {
		ZDialog dlg = new ZDialog(zGetActivity());

		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(R.string.ztishi_exit_xnet);

		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), //
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons clear the field and the cached flag; only the positive one
						// also changes state, and a ZUIException from that is printed and
						// swallowed.
						mZDialogExit = null;
						MYSTATECloudChannel cache = (MYSTATECloudChannel) zGetCache();
						if (cache == null) {
							cache = new MYSTATECloudChannel();
						}
						cache.isExitDialogShow = false;
						zSetCache(cache);
						try {
							zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_INIT);
						} catch (ZUIException e) {
							e.printStackTrace();
						}
					}
				});
		dlg.setNegativeButton(zGetActivity().getText(R.string.ztishi_exit_cancel), //
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mZDialogExit = null;
						MYSTATECloudChannel cache = (MYSTATECloudChannel) zGetCache();
						if (cache == null) {
							cache = new MYSTATECloudChannel();
						}
						cache.isExitDialogShow = false;
						zSetCache(cache);
					}
				});

		return dlg;
	}

	/**
	 * Cache type named by zGetClassCacheType; its flag records that the exit dialog was open.
	 */
	public static class MYSTATECloudChannel implements Serializable {
		private static final long serialVersionUID = -3079397516013928033L;
		boolean isExitDialogShow = false;
	}

}
