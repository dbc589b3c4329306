/*
 * Runs a settings screen with two panels. The main panel lists role, speed and four VTM entries;
 * the sub panel is a list that slides in when an entry is tapped. onCreate builds both panel
 * helpers, then either uses the existing ZProxyActivity proxy or creates one and waits for
 * zOnProxyActivityReady; both paths reach zInit, which builds a ZUISimpleSystem once and refreshes
 * the message counts on the two bars. A tap on a main entry picks the sub panel's title and
 * adapter, a row tap writes a value through the shared zSettings and redraws the list, and the
 * back button slides the main panel back and refreshes its summaries. onDestroy closes the simple
 * system, and closes the proxy only when this activity created it.
 */
package com.evsalio.activity.d;

import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melritix.zRoleInfo;
import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISimpleSystem;
import com.evsalio.zview.ZActivity;
import com.evsalio.zview.ZViewBar;
import com.evsalio.zview.ZViewSettingCommItem;
import com.evsalio.zview.ZViewSettingsItemSpeed;
import com.evsalio.zview.ZViewTitle;
import com.caldara.terminal.settings.data.zSettings;

public class ZActivitySettings_d extends ZActivity implements
		ZProxyActivity.ZOnProxyActivityReady,
		com.evsalio.foreground.ZUISimpleSystem.ZUISimpleSystemEvent {

	/**
	 * Intent extra key. Its int value selects ZMODE_ALL or zMODE_LOCALBOOK, and ZMODE_ALL is used
	 * when the extra or the intent is absent.
	 */
	public static final String ZMODE_SET = "ZMODE_SET";
	public static final int ZMODE_ALL = 1;
	/**
	 * In this mode the main panel hides the zsetvtmintr and zsetvtmview views and skips refreshing
	 * the four VTM summaries.
	 */
	public static final int zMODE_LOCALBOOK = 2;

	/**
	 * Shared by the main panel and every sub-panel adapter: reads go through zGet(), writes
	 * through zSet(key, value).
	 */
	private final zSettings mSettings = new zSettings(this);// 全局设定
	private zMainUI mMainUI;
	private zSubUI mSubUI;
	/**
	 * Set only when onCreate created the proxy, so onDestroy closes only a proxy this activity
	 * started.
	 */
	private boolean mIsCreateZProxyActivityFromMe = false;
	/**
	 * Stays null until zInit succeeds, and is reset to null in onDestroy after zClose.
	 */
	private ZUISimpleSystem mZUISimpleSystem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zui_settings);

		int mode = ZActivitySettings_d.ZMODE_ALL;
		Intent intent = getIntent();
		if (intent != null) {
			mode = intent.getIntExtra(ZMODE_SET, mode);
		}
		// The mode is fixed for the panel's lifetime. The zMainUI constructor wires its listeners
		// and fills the summaries at once from mSettings.
		mMainUI = new zMainUI((ViewGroup) findViewById(R.id.zuiset_main), mode);
		mSubUI = new zSubUI((ViewGroup) findViewById(R.id.zuiset_items));

		// With no proxy yet, zInit is deferred until zOnProxyActivityReady delivers one; otherwise
		// initialization happens immediately.
		if (ZProxyActivity.zGet() == null) {
			ZProxyActivity.zCreate("ui_main", this, ZActivityMainMenu_d.ACTION_SERVICE, this);
			mIsCreateZProxyActivityFromMe = true;
			ZLog.info("CreateZProxyActivityFromMe");
		} else {
			zInit(ZProxyActivity.zGet());
		}
	}

	/**
	 * The null check makes this run once, even if both onCreate and the ready callback reach it.
	 * On ZUIException the activity finishes without touching the bars. After a successful build,
	 * zOnUpdateUI fills the message counts.
	 */
	private void zInit(ZProxy proxy) {
		if (mZUISimpleSystem == null) {
			try {
				mZUISimpleSystem = new ZUISimpleSystem(this, proxy, this);
			} catch (ZUIException e) {
				e.printStackTrace();
				finish();
				return;
			}
			zOnUpdateUI();
		}
	}

	/**
	 * Returns silently when the bar is not in the layout or the proxy has no ZRemoteInit.
	 */
	private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
		if (view == null || ri == null) {
			return;
		}
		view.zSetMessageCount(ri.zNewMessageCount());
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
	 * Called from zInit and by the simple system when data changes, and does nothing until a proxy
	 * exists. The main bar and the sub-panel bar both show the same new-message count.
	 */
	@Override
	public void zOnUpdateUI() {// 数据改变
		ZProxy proxy = ZProxyActivity.zGet();
		if (proxy == null) {
			return;
		}
		zUpdateZViewBar((ZViewBar) findViewById(R.id.z_bar),
				proxy.zLookup(ZRemoteInit.class));// 更新消息数量
		zUpdateZViewBar((ZViewBar) findViewById(R.id.zsub_bar),
				proxy.zLookup(ZRemoteInit.class));// 更新消息数量
	}

	@Override
	public void zOnProxyActivityReady(ZProxy proxy) {
		zInit(proxy);
	}

	/**
	 * Base list adapter for the sub panel. It keeps its own DataSetObservable, so
	 * notifyDataSetChanged redraws the ListView after a tap. Every row is enabled and uses the
	 * single view type. Subclasses supply the rows plus zOnItemClick, which zSubUI calls on each
	 * row tap.
	 */
	abstract class zSubViewAdapter implements ListAdapter {// 选择下级界面

		private final DataSetObservable mDataSetObservable = new DataSetObservable();

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
		}

		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}

		public void notifyDataSetInvalidated() {
			mDataSetObservable.notifyInvalidated();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public abstract int getCount();

		@Override
		public abstract Object getItem(int position);

		@Override
		public abstract long getItemId(int position);

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return 0 == getCount();
		}

		public abstract void zOnItemClick(View view, int position);

	}

	/**
	 * Lists the three choices from zarray_reader_author_trans_items for one of four VTM settings,
	 * chosen by the id of the tapped main-panel entry.
	 */
	class zVTMAdapter extends zSubViewAdapter {

		private final String[] mItems;
		private final int mCmd;

		public zVTMAdapter(int parentId) {
			// An id outside the switch leaves mCmd at -1, and getView then leaves the check marks
			// as the layout has them.
			int cmd = -1;
			switch (parentId) {
			case R.id.zsettings_vtmsection:// 分节
				cmd = zSettings.ZSET_VTM_SECTION;
				break;
			case R.id.zsettings_vtmauthor:// 作者
				cmd = zSettings.ZSET_VTM_AUTHOR;
				break;
			case R.id.zsettings_vtmreader:// 阅读
				cmd = zSettings.ZSET_VTM_READER;
				break;
			case R.id.zsettings_vtmtrans:// 话像译文
				cmd = zSettings.ZSET_VTM_TRANS;
				break;
			}
			mCmd = cmd;
			mItems = ZActivitySettings_d.this.getResources().getStringArray(
					R.array.zarray_reader_author_trans_items);
		}

		@Override
		public void zOnItemClick(View view, int position) {
			// Row position maps to a mode: 0 gives VTM_READ_ALL, 1 gives VTM_READ_EMPH, 2 gives
			// VTM_READ_NONE, and any other position falls back to VTM_READ_ALL. For example,
			// tapping the second row stores VTM_READ_EMPH under mCmd.
			int mode = zSettings.VTM_READ_ALL;
			if (1 == position) {
				mode = zSettings.VTM_READ_EMPH;
			} else if (2 == position) {
				mode = zSettings.VTM_READ_NONE;
			}
			if (mSettings != null) {
				mSettings.zSet(mCmd, new Integer(mode));
			}

			// Redraws the list so that getView moves the check mark to the newly stored mode.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.length : 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (ZActivitySettings_d.this == null) {
				return null;
			}
			// Reuses the recycled row view when one is given; otherwise inflates zset_item_vtm.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ZActivitySettings_d.this).inflate(
						R.layout.zset_item_vtm, null);
			}
			if (convertView == null) {
				return null;
			}

			TextView item = (TextView) convertView
					.findViewById(android.R.id.text1);
			item.setText(mItems[position]);
			// Only the row whose position matches the stored mode shows the check. Because row
			// views are recycled, both branches set the visibility explicitly, so a check left
			// over from an earlier row does not linger.
			if (mCmd >= 0) {
				int pos = zGetIdFromMode();
				if (position == pos) {
					convertView.findViewById(R.id.zsetitem_check)
							.setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.zsetitem_check)
							.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Inverse of the mapping in zOnItemClick. Any other stored mode returns -1, so no row
		 * matches and none is checked.
		 */
		private int zGetIdFromMode() {

			int pos = -1;
			int mode = mSettings.zGet().zGetVTMMode(mCmd);
			if (mode == zSettings.VTM_READ_ALL) {
				pos = 0;
			} else if (zSettings.VTM_READ_EMPH == mode) {
				pos = 1;
			} else if (zSettings.VTM_READ_NONE == mode) {
				pos = 2;
			}
			return pos;
		}
	}

	/**
	 * Lists the roles from zRoleInfo.zListRoles(), fetched once when the adapter is created. A tap
	 * stores the tapped role object under ZSET_ROLE.
	 */
	class zRoleAdapter extends zSubViewAdapter {
		private final zRoleInfo[] mRoleInfo = zRoleInfo.zListRoles();

		@Override
		public void zOnItemClick(View view, int position) {
			Object role = getItem(position);

			if (mSettings != null) {
				mSettings.zSet(zSettings.ZSET_ROLE, role);
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mRoleInfo != null ? mRoleInfo.length : 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position past the end of the array or when the array is null.
			return mRoleInfo != null && mRoleInfo.length > position ? mRoleInfo[position]
					: null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mRoleInfo == null || position >= mRoleInfo.length) {
				return null;
			}

			if (convertView == null) {
				convertView = LayoutInflater.from(
						ZActivitySettings_d.this).inflate(
						R.layout.zset_item_item, null);
			}
			if (convertView == null) {
				return null;
			}

			TextView item = (TextView) convertView
					.findViewById(android.R.id.text1);
			// text1 gets the role name in black and text2 its description in chocolate.
			item.setText(mRoleInfo[position].zGetName());
			item.setTextColor(ZActivitySettings_d.this.getResources()
					.getColor(R.color.black));

			item = (TextView) convertView.findViewById(android.R.id.text2);
			item.setText(mRoleInfo[position].zGetDescription());
			item.setTextColor(ZActivitySettings_d.this.getResources()
					.getColor(R.color.chocolate));

			if (mSettings != null) {
				zRoleInfo ri = mSettings.zGet().zGetRole();
				// The current role is matched by comparing zGetIds() with equals, not by object
				// identity, so a role read back from settings still matches its list entry.
				if (ri != null
						&& ri.zGetIds().equals(
								mRoleInfo[position].zGetIds())) {
					convertView.findViewById(R.id.zsetitem_check)
							.setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.zsetitem_check)
							.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Main panel: registers itself as the click listener on the five entries and as the speed
	 * listener, sets the speed maximum from settings, and fills the second-line summaries.
	 */
	class zMainUI implements ZViewSettingCommItem.zOnClickListener,
			ZViewSettingsItemSpeed.zOnSpeedChangeListener {// 主界面UI

		final ViewGroup mView;
		final int mMode;

		public zMainUI(ViewGroup vg, int mode) {
			mView = vg;
			mMode = mode;

			ZViewSettingCommItem item;
			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_role);
			item.zSetOnClickListener(this);

			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_vtmsection);
			item.zSetOnClickListener(this);

			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_vtmreader);
			item.zSetOnClickListener(this);

			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_vtmauthor);
			item.zSetOnClickListener(this);

			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_vtmtrans);
			item.zSetOnClickListener(this);

			ZViewSettingsItemSpeed is = (ZViewSettingsItemSpeed) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_speed);
			is.zSetOnSpeedChangeListener(this);
			is.zSetSpeedMax(mSettings.zGet().zGetSpeedMax());

			// Hides the VTM section in local-book mode; notifyDataSetChanged skips its summaries
			// in the same mode.
			if (ZActivitySettings_d.zMODE_LOCALBOOK == mode) {
				ZActivitySettings_d.this.findViewById(R.id.zsetvtmintr)
						.setVisibility(View.GONE);
				ZActivitySettings_d.this.findViewById(R.id.zsetvtmview)
						.setVisibility(View.GONE);
			}

			notifyDataSetChanged();
		}

		/**
		 * Re-reads settings into the panel: the role name (empty text when none is set), the speed
		 * and, outside local-book mode, each VTM summary. Called at construction and by the sub
		 * panel's back button.
		 */
		private void notifyDataSetChanged() {
			ZViewSettingCommItem item;

			item = (ZViewSettingCommItem) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_role);
			zRoleInfo ri = mSettings.zGet().zGetRole();
			if (ri != null) {
				item.zSetSecondText(ri.zGetName());
			} else {
				item.zSetSecondText("");
			}

			ZViewSettingsItemSpeed is = (ZViewSettingsItemSpeed) ZActivitySettings_d.this
					.findViewById(R.id.zsettings_speed);
			is.zSetSpeed(mSettings.zGet().zGetSpeed());
			if (ZActivitySettings_d.zMODE_LOCALBOOK != mMode) {
				String[] vtms = ZActivitySettings_d.this.getResources()
						.getStringArray(
								R.array.zarray_reader_author_trans_items);
				String text;
				item = (ZViewSettingCommItem) ZActivitySettings_d.this
						.findViewById(R.id.zsettings_vtmsection);
				// The stored VTM mode value is used directly as the index into the same string
				// array that the sub-panel list displays.
				text = vtms[mSettings.zGet().zGetVTMMode(zSettings.ZSET_VTM_SECTION)];
				item.zSetSecondText(text);

				item = (ZViewSettingCommItem) ZActivitySettings_d.this
						.findViewById(R.id.zsettings_vtmreader);
				text = vtms[mSettings.zGet().zGetVTMMode(zSettings.ZSET_VTM_READER)];
				item.zSetSecondText(text);

				item = (ZViewSettingCommItem) ZActivitySettings_d.this
						.findViewById(R.id.zsettings_vtmauthor);
				text = vtms[mSettings.zGet().zGetVTMMode(zSettings.ZSET_VTM_AUTHOR)];
				item.zSetSecondText(text);

				item = (ZViewSettingCommItem) ZActivitySettings_d.this
						.findViewById(R.id.zsettings_vtmtrans);
				text = vtms[mSettings.zGet().zGetVTMMode(zSettings.ZSET_VTM_TRANS)];
				item.zSetSecondText(text);
			}
		}

		/**
		 * Over 400 ms the main panel slides left by its own width while the sub panel slides in
		 * from the right. The tapped entry's id then picks the title and the adapter, and the four
		 * VTM entries all use zVTMAdapter, which receives the id to choose its setting key.
		 */
		@Override
		public void zOnClick(ZViewSettingCommItem view) {
			TranslateAnimation animation = new TranslateAnimation(0,
					-mView.getWidth(), 0, 0);
			animation.setDuration(400);

			TranslateAnimation slideIn = new TranslateAnimation(
					mView.getWidth(), 0, 0, 0);
			slideIn.setDuration(400);

			// The sub panel is made visible before its animation starts, and the main panel is
			// hidden right after its own animation starts.
			mSubUI.mView.setVisibility(View.VISIBLE);
			mSubUI.mView.startAnimation(slideIn);
			mView.startAnimation(animation);
			mView.setVisibility(View.GONE);

			int objId = view.getId();
			switch (objId) {
			case R.id.zsettings_role:
				mSubUI.zSetTitle(R.string.zSettings_Role);
				mSubUI.zSetAdapter(new zRoleAdapter());
				break;
			case R.id.zsettings_vtmsection:
				mSubUI.zSetTitle(R.string.settings_mode_section);
				mSubUI.zSetAdapter(new zVTMAdapter(objId));
				break;
			case R.id.zsettings_vtmauthor:
				mSubUI.zSetTitle(R.string.settings_mode_author);
				mSubUI.zSetAdapter(new zVTMAdapter(objId));
				break;
			case R.id.zsettings_vtmreader:
				mSubUI.zSetTitle(R.string.settings_mode_reader);
				mSubUI.zSetAdapter(new zVTMAdapter(objId));
				break;
			case R.id.zsettings_vtmtrans:
				mSubUI.zSetTitle(R.string.settings_mode_trans);
				mSubUI.zSetAdapter(new zVTMAdapter(objId));
				break;
			}
		}

		/**
		 * Each speed change is written straight to settings under ZSET_ROLE_SPEED, with no
		 * separate save step.
		 */
		@Override
		public void zOnSpeedChange(int speed) {
			mSettings.zSet(zSettings.ZSET_ROLE_SPEED, new Integer(speed));
		}

	}

	/**
	 * Sub panel: a title, a bar with a back button and a list whose adapter is replaced on each
	 * main-entry tap. Row taps are forwarded to the current adapter's zOnItemClick.
	 */
	class zSubUI implements AdapterView.OnItemClickListener,
			ZViewBar.zBarViewBackButtonClick {

		final ListView mList;

		final ViewGroup mView;

		public zSubUI(ViewGroup vg) {
			mView = vg;
			ZViewBar bar = (ZViewBar) ZActivitySettings_d.this
					.findViewById(R.id.zsub_bar);
			bar.zSetOnBackAction(this);
			mList = (ListView) ZActivitySettings_d.this
					.findViewById(R.id.zsub_list);
			mList.setOnItemClickListener(this);
		}

		public void zSetTitle(int resId) {
			ZViewTitle tv = (ZViewTitle) ZActivitySettings_d.this
					.findViewById(R.id.zsub_title);
			tv.zSetTitle(ZActivitySettings_d.this.getString(resId, ""));
		}

		public void zSetAdapter(zSubViewAdapter adapter) {
			mList.setAdapter(adapter);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// In the shown code this list's adapter is set only through zSetAdapter, which takes a
			// zSubViewAdapter.
			zSubViewAdapter adapter = (zSubViewAdapter) mList.getAdapter();
			adapter.zOnItemClick(view, position);
		}

		/**
		 * Reverses zOnClick: the sub panel slides out to the right and the main panel slides in
		 * from the left. Then the main panel re-reads settings, so its summaries show what was
		 * changed in the list.
		 */
		@Override
		public void zOnClickBarViewBackButton() {// 返回
			TranslateAnimation animation = new TranslateAnimation(
					-mView.getWidth(), 0, 0, 0);
			animation.setDuration(400);

			TranslateAnimation slideOut = new TranslateAnimation(0,
					mView.getWidth(), 0, 0);
			slideOut.setDuration(400);

			mView.startAnimation(slideOut);
			mView.setVisibility(View.GONE);
			mMainUI.mView.startAnimation(animation);
			mMainUI.mView.setVisibility(View.VISIBLE);

			mMainUI.notifyDataSetChanged();
		}
	}

}
