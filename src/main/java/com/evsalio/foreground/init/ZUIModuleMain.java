/*
 * Entry screen that hosts the main-menu and resource-download panels and drives them from
 * ZRemoteInit's init state. zOnStart checks for external storage: without it, a no-card dialog
 * offers to exit. With storage present, the first start shows the logo for two seconds and then
 * checks the network, showing a no-network dialog if there is no network. Each zOnUpdateUI chooses
 * which panel is visible from the state and then calls the base class update. The mystate cache
 * carries the first-run and dialog flags across recreation, and zOnClose dismisses the dialogs.
 */
package com.evsalio.foreground.init;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.ksoap2.zKSoap2;

import java.io.Serializable;

/**
 * 应用入口UI模块。
 */
public class ZUIModuleMain extends ZUIModuleEx {
    /**
     * 子模块。
     */
    private final Class<?>[] mClassSub = { ZUIModuleExSubMainMenu.class, ZUIModuleExSubResDown.class };

    /**
     * Logo image, shown only during the first-start delay and cleared in zOnClose.
     */
    private ImageView mViewLog = null;
    /**
     * Runs the network check when the logo's 2 seconds are up.
     */
    private Handler mHandlerLog = null;
    /**
     * Dialog shown when zIO.zGetSDFile() returns null; its only button exits the app.
     */
    private ZDialog mZDialogNoCard = null;
    /**
     * Dialog shown when no network information is found; it offers the wireless settings or a
     * plain dismiss.
     */
    private ZDialog mZDialogUnNet = null;

    /**
     * 构造函数。
     * 
     * @param system
     *            用户界面接口。
     */
    public ZUIModuleMain(ZUISystem system) {
        super(system);
    }

    /**
     * 重载。
     */
    @Override
    public int zGetViewResourceId() {
        return R.layout.zui_main_menu;
    }

    /**
     * 重载。
     */
    @Override
    protected void zOnStart(View view) {
        super.zOnStart(view);

        this.mViewLog = (ImageView) view.findViewById(R.id.minit_image_log);

        mystate cache = (mystate) this.zGetCache();
        // Without a stored cache a fresh one is used, so the logo and the network check run as
        // they do on a first start.
        if (cache == null) {
            ZLog.error("can't get cache.");
            cache = new mystate();
        }

        // The no-card path is taken when the storage lookup returns null or the no-card dialog is
        // already flagged as open.
        if (zIO.zGetSDFile() != null && cache.isDialogNoCardShow == false) {
            if (cache.isAppFistRun) {
                this.mViewLog.setVisibility(View.VISIBLE);

                // A Handler built without arguments binds to the Looper of the thread that runs
                // zOnStart, so the message is handled two seconds later on that thread.
                this.mHandlerLog = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (ZUIModuleMain.this.mViewLog != null) {
                            ZUIModuleMain.this.mViewLog.setVisibility(View.GONE);
                        }

                        // A null NetworkInfo is taken to mean no connection, and any non-null
                        // result shows nothing. The flag is cached before show, so a recreated
                        // module reopens the dialog from the else branch below.
                        NetworkInfo nif = zKSoap2.zGetNetworkInfo(ZUIModuleMain.this.zGetActivity());
                        if (nif == null) {
                            if (ZUIModuleMain.this.mZDialogUnNet == null) {
                                ZUIModuleMain.this.mZDialogUnNet = ZUIModuleMain.this.zCreateUnNetDialog();
                            }

                            mystate cache = (mystate) ZUIModuleMain.this.zGetCache();
                            if (cache != null) {
                                cache.isDialogUnNetShow = true;
                                ZUIModuleMain.this.zSetCache(cache);
                            }

                            if (ZUIModuleMain.this.mZDialogUnNet != null) {
                                ZUIModuleMain.this.mZDialogUnNet.show();
                            }
                        }
                    }
                };
                // Message code 0 is the one that zOnClose tests and removes.
                this.mHandlerLog.sendEmptyMessageDelayed(0, 2000);

            } else {
                this.mViewLog.setVisibility(View.GONE);

                // On later starts the logo stays hidden, and a no-network dialog that was open is
                // shown again.
                if (cache.isDialogUnNetShow) {
                    if (this.mZDialogUnNet == null) {
                        this.mZDialogUnNet = this.zCreateUnNetDialog();
                    }

                    if (this.mZDialogUnNet != null) {
                        this.mZDialogUnNet.show();
                    }
                }
            }

            // Cleared and cached now, so a recreated module (for example after rotation) skips the
            // logo, unless zOnClose finds the network check still pending.
            cache.isAppFistRun = false;
            this.zSetCache(cache);

        } else {
            // This path leaves isAppFistRun as it was and never schedules the network check.
            this.mZDialogNoCard = this.zCreateNoCardDialog();
            cache.isDialogNoCardShow = true;
            this.mZDialogNoCard.show();
        }
    }

    /**
     * 重载。
     */
    @Override
    public void zOnClose() {
        // Clears the dialog fields so the next start builds fresh dialogs. The cached dialog flags
        // are left as they are, so zOnStart can reopen the dialogs.
        if (this.mZDialogNoCard != null) {
            this.mZDialogNoCard.dismiss();
            this.mZDialogNoCard = null;
        }

        if (this.mZDialogUnNet != null) {
            this.mZDialogUnNet.dismiss();
            this.mZDialogUnNet = null;
        }

        // A network check still pending is cancelled, and the next start shows the logo and checks.
        if (this.mHandlerLog != null && this.mHandlerLog.hasMessages(0)) {
            this.mHandlerLog.removeMessages(0);
            ((mystate) this.zGetCache()).isAppFistRun = true;
        }

        this.mViewLog = null;
        super.zOnClose();
    }

    /**
     * 重新onConfigurationChanged。
     * 
     */
    @Override
    public void zOnConfigurationChanged(Configuration newConfig) {
        // Portrait uses the upright logo, and every other orientation uses the landscape one. A
        // null configuration only reaches the base class.
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (this.mViewLog != null) {
                    this.mViewLog.setImageResource(R.drawable.ic_log_main);
                }
            } else {
                if (this.mViewLog != null) {
                    this.mViewLog.setImageResource(R.drawable.ic_log_main_land);
                }
            }

        }

        super.zOnConfigurationChanged(newConfig);
    }

    /**
     * 重载。
     */
    @Override
    public  boolean zOnBackPressed() {
        // During ZMIS_RESOURCE_DECOMPRESS a back press is consumed and only shows a toast. With no
        // remote module, no state or any other state, the base class decides.
        boolean handled = false;

        ZRemoteInit ri = this.zProxy().zLookup(ZRemoteInit.class);
        if (ri == null) {
            handled = super.zOnBackPressed();
        } else {
            ZRemoteInit.ZModuleInitState istate = ri.zGetState();
            if (istate == null) {
                handled = super.zOnBackPressed();
            } else {
                if (ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DECOMPRESS == istate) {
                    Toast.makeText(this.zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();
                    handled = true;
                } else {
                    handled = super.zOnBackPressed();
                }
            }
        }

        return handled;
    }

    /**
     * 重载。
     */
    @Override
    public void zOnUpdateUI() {
        ZLog.info("");

        ZRemoteInit ri = this.zProxy().zLookup(ZRemoteInit.class);
        if (ri != null) {
            ZRemoteInit.ZModuleInitState istate = ri.zGetState();
            if (istate != null) {
                // DOWNLOAD and LOGINING swap the two panels, and other states leave visibility as
                // it is. The decompress toast appears on every update in that state, but only when
                // storage is present.
                switch (istate) {
                case ZMIS_RESOURCE_DECOMPRESS:
                    if (zIO.zGetSDFile() != null) {
                        Toast.makeText(this.zGetActivity(), R.string.zfirst_install, Toast.LENGTH_LONG).show();
                    }
                    break;
                case ZMIS_RESOURCE_DOWNLOAD:
                    this.zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.GONE);
                    this.zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.VISIBLE);
                    break;
                case ZMIS_LOGINING:
                    this.zGetSubView(ZUIModuleExSubResDown.class).setVisibility(View.GONE);
                    this.zGetSubView(ZUIModuleExSubMainMenu.class).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }

                // Runs only when both the remote module and its state exist.
                super.zOnUpdateUI();
            }
        }
    }

    /**
     * The exit button clears the cached flag and stops the app. Both steps run only when a cache
     * object is returned.
     */
    private ZDialog zCreateNoCardDialog() {
        ZDialog dlg = new ZDialog(this.zGetActivity());
        dlg.setTitle(this.zGetActivity().getText(R.string.ztishi_no_sdcard_title));
        dlg.setMessage(R.string.ztishi_no_sdcard);
        dlg.setNegativeButton(this.zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) ZUIModuleMain.this.zGetCache();
                if (cache != null) {
                    cache.isDialogNoCardShow = false;
                    ZUIModuleMain.this.zSetCache(cache);
                    ZActivityMainMenu_d.zStopApp(ZUIModuleMain.this.zGetActivity());
                }

            }
        });

        return dlg;
    }

    /**
     * Both buttons clear the cached flag, so the dialog is not reopened on the next start. The
     * positive button also opens the system wireless settings screen.
     */
    private ZDialog zCreateUnNetDialog() {
        ZDialog dlg = new ZDialog(this.zGetActivity());
        dlg.setTitle(this.zGetActivity().getText(R.string.Main_menu_dialogunnet_title));
        dlg.setMessage(R.string.Main_menu_dialogunnet_message);
        dlg.setPositiveButton(this.zGetActivity().getText(R.string.Main_menu_dialogunnet_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) ZUIModuleMain.this.zGetCache();
                if (cache != null) {
                    cache.isDialogUnNetShow = false;
                    ZUIModuleMain.this.zSetCache(cache);

                    ZUIModuleMain.this.zGetActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });

        dlg.setNegativeButton(this.zGetActivity().getText(R.string.Main_menu_dialogunnet_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) ZUIModuleMain.this.zGetCache();
                if (cache != null) {
                    cache.isDialogUnNetShow = false;
                    ZUIModuleMain.this.zSetCache(cache);
                }
            }
        });

        return dlg;
    }

    /**
     * 重载。
     */
    @Override
    protected Class<? extends Serializable> zGetClassCacheType() {
        return mystate.class;
    }

    /**
     * 重载。
     */
    @Override
    protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
        return ZRemoteInit.class;
    }

    /**
     * 重载。
     */
    @Override
    protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
        // Returns the two panel classes from mClassSub; zGetSubView looks the panels up by these
        // classes.
        return (Class<? extends ZUIModuleExSub>[]) this.mClassSub;
    }

    /**
     * Cached screen state. Its defaults mean that a first start shows the logo and that no dialog
     * is pending.
     */
    public static class mystate implements Serializable {

        private static final long serialVersionUID = -8247084791102408186L;

        boolean isAppFistRun = true;
        boolean isDialogNoCardShow = false;
        boolean isDialogUnNetShow = false;
    }

}
