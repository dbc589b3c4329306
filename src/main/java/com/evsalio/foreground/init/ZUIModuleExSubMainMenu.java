/*
 * Main-menu panel that keeps its buttons and bottom bar in step with the init remote module and
 * routes taps to UI states or activities. zOnStart finds the controls and registers this object as
 * the listener for the three buttons and for the bar's menu and back actions. Each zOnUpdateUI
 * looks up ZRemoteInit through the parent's proxy. When that module is present, the update
 * refreshes the bar's message count, the buttons' enabled state and text, and the version line.
 * While the local button is enabled, the launch intent's data path is handed once to the local
 * player, and an Mstate flag in the module cache records that this was done.
 */
package com.evsalio.foreground.init;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityHelpMain_d;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.activity.d.ZActivityUserInfo_d;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteLocalBrower;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewBar;

import java.io.File;
import java.io.Serializable;

/**
 * 主菜单UI模块。
 */
public class ZUIModuleExSubMainMenu extends ZUIModuleExSub implements View.OnClickListener,
        ZViewBar.zBarViewSetButtonClick, ZViewBar.zBarViewBackButtonClick {
    /**
     * 云频道按钮。
     */
    private Button mButtonXreader = null;
    /**
     * 本地书架按钮。
     */
    private Button mButtonLocalBook = null;
    /**
     * Bottom bar: its menu button opens the help activity and its back button stops the app.
     */
    private ZViewBar mZViewBar = null;

    /**
     * 构造函数。
     */
    public ZUIModuleExSubMainMenu() {
    }

    /**
     * 重载。
     */
    @Override
    public int zGetViewId() {
        return R.id.minit_main_menu;
    }

    /**
     * 重载。 初始化UI控件。
     */
    @Override
    protected void zOnStart(View view) {
        this.mButtonXreader = (Button) view.findViewById(R.id.zmenu_button_xreader);
        this.mButtonXreader.setOnClickListener(this);
        Button btnUserInfo = (Button) view.findViewById(R.id.zmenu_button_manger_user);
        btnUserInfo.setOnClickListener(this);
        this.mButtonLocalBook = (Button) view.findViewById(R.id.zmenu_button_local);
        this.mButtonLocalBook.setOnClickListener(this);

        this.mZViewBar = (ZViewBar) view.findViewById(R.id.zmbottom_bar);
        this.mZViewBar.zSetOnMenuAction(this);
        this.mZViewBar.zSetOnBackAction(this);
        // The menu button shows the help icon, and its tap arrives in zOnClickBarViewSetButton.
        this.mZViewBar.zSetMenuDrawable(R.drawable.ic_bar_help);
    }

    /**
     * 重载。
     */
    @Override
    public void zOnUpdateUI() {
        ZLog.info("");

        // The lookup can return null, and then nothing on the panel is refreshed.
        ZRemoteInit ri = this.zGetParent().zProxy().zLookup(ZRemoteInit.class);
        if (ri != null) {
            this.zUpdateZViewBar(this.mZViewBar, ri);
            this.zUpdateMainMenu(ri);
        }
    }

    /**
     * 重载。
     */
    @Override
    public Class<? extends Serializable> zGetClassCacheType() {
        // The parent keeps a cache of this type, which zProcIntent reads and writes.
        return Mstate.class;
    }

    /**
     * 重载。设置。
     */
    @Override
    public void zOnClickBarViewSetButton() {
        Intent intent = new Intent();
        intent.setClass(this.zGetParent().zGetActivity(), ZActivityHelpMain_d.class);
        // NEW_TASK with CLEAR_TOP means that if the help activity is already in the task, the
        // activities above it are closed and it is brought forward instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.zGetParent().zGetActivity().startActivity(intent);
    }

    /**
     * 重载。返回
     */
    @Override
    public void zOnClickBarViewBackButton() {
        ZActivityMainMenu_d.zStopApp(this.zGetParent().zGetActivity());
    }

    /**
     * 重载。
     */
    @Override
    public void onClick(View view) {
        // The cloud and local buttons change the UI system's state in place, while the user button
        // starts a separate activity. A failure in zSetState is only printed, so the menu stays as
        // it was.
        switch (view.getId()) {
        case R.id.zmenu_button_xreader:
            try {
                ZLog.info("click ZEnumState.ZSTATE_CLOUD_CHANNEL");
                this.zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.zmenu_button_local:
            try {
                this.zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER);
            } catch (Exception e) {
                e.printStackTrace();
            }

            break;
        case R.id.zmenu_button_manger_user: {
            Intent intent = new Intent();
            intent.setClass(this.zGetParent().zGetActivity(), ZActivityUserInfo_d.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.zGetParent().zGetActivity().startActivity(intent);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Skips the update when either argument is null.
     */
    private void zUpdateZViewBar(ZViewBar view, ZRemoteInit ri) {
        if (view != null && ri != null) {
            view.zSetMessageCount(ri.zNewMessageCount());
        }
    }

    /**
     * A null label leaves every control as it was. A disabled cloud button gets a different text,
     * so the user sees why it is off.
     */
    private void zUpdateMainMenu(ZRemoteInit ri) {
        ZRemoteInit.ZStateLabel label = ri.zGetZStateLabel();
        if (label != null) {
            if (label.isEnableXreader()) {
                this.mButtonXreader.setEnabled(true);
                this.mButtonXreader.setText(this.zGetParent().zGetActivity().getText(R.string.Main_menu_xreader));
            } else {
                this.mButtonXreader.setEnabled(false);
                this.mButtonXreader.setText(this.zGetParent().zGetActivity().getText(R.string.Main_menu_xreader_unlogin));
            }

            // The launch intent is only looked at while local reading is enabled. Otherwise it
            // waits for a later update in which local reading is enabled.
            if (label.isEnableLocal()) {
                this.mButtonLocalBook.setEnabled(true);
                this.zProcIntent(ri);
            } else {
                this.mButtonLocalBook.setEnabled(false);
            }

            String info = label.getVersionInfo();
            TextView tv = (TextView) (this.zGetView().findViewById(R.id.zmenu_text_message));
            // A null or empty version text hides the view with GONE, so it takes no layout space.
            if (info != null && info.length() > 0) {
                tv.setText(info);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setText("");
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a file passed in the activity's launch intent at most once per cached state. Example:
     * the data path "/sdcard/books/a.txt" builds a play list, switches to the local player state,
     * hands the list to the player and sets the browser directory to "/sdcard/books".
     */
    private void zProcIntent(ZRemoteInit ri) {
        Mstate state = (Mstate) this.zGetCache();
        if (state == null) {
            state = new Mstate();
        }

        // The flag is set and cached before the intent is read. An empty path, a null result from
        // zCreate or an exception therefore still counts as handled, and later updates do not
        // retry.
        if (state.mProcIntent == false) {
            state.mProcIntent = true;

            this.zSetCache(state);

            Intent intent = this.zGetParent().zGetActivity().getIntent();

            String path = null;
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    path = uri.getPath();
                    ZLog.info("" + path);
                }
            }

            if (path != null && path.length() > 0) {
                ZModuleLocalPlayer.ZPlayerListSub task = ZModuleLocalPlayer.ZPlayerListSub.zCreate(path);

                // If zCreate returns null, the menu stays shown.
                if (task != null) {
                    try {
                        // The state switch comes first, so if it throws, neither the play list nor
                        // the directory is set.
                        this.zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER);

                        ZRemoteLocalPlayer rlp = this.zGetParent().zProxy().zLookup(ZRemoteLocalPlayer.class);
                        if (rlp != null) {
                            rlp.zSetPlayList(task);
                        }
                        ZRemoteLocalBrower rlb = this.zGetParent().zProxy().zLookup(ZRemoteLocalBrower.class);
                        if (rlb != null) {
                            rlb.zSetCurrDir((new File(path)).getParentFile());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Cached panel state, in which mProcIntent stays true once the launch intent has been handled.
     */
    public static class Mstate implements Serializable {
        private static final long serialVersionUID = 901603244301305488L;
        private boolean mProcIntent = false;
    }
}
