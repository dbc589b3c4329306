/*
 * Download-progress panel with an exit-confirm dialog and a download-error dialog. Each
 * zOnUpdateUI reads ZRemoteInit's ZResDownLoad, sizes the progress bar and writes a line with the
 * percentage and the total size. It also opens the error dialog once the state is ZSTATE_ERR. A
 * back press opens the exit-confirm dialog. The mystate cache records which dialogs are open, so
 * zOnStart reopens them after the module is recreated, while zOnClose dismisses them and clears
 * the fields without touching those flags.
 */
package com.evsalio.foreground.init;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivityMainMenu_d;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZDialog;

import java.io.Serializable;

/**
 * 资源下载UI模块。
 */
public class ZUIModuleExSubResDown extends ZUIModuleExSub {
    /**
     * 下载进度条。
     */
    private ProgressBar mProgressBar = null;
    /**
     * Text line that shows the percentage done and the total size.
     */
    private TextView mProgressInfo = null;

    /**
     * Exit-confirm dialog: set when it is shown, and reset to null by each of its buttons, by its
     * cancel and by zOnClose. zOnBackPressed uses a null value to decide whether to open it.
     */
    private ZDialog mDialog = null;
    /**
     * Error dialog: while it is non-null, zOnUpdateUI does not open a second one.
     */
    private ZDialog mDialogErr = null;

    /**
     * 构造函数。
     */
    public ZUIModuleExSubResDown() {
    }

    /**
     * 重载。
     */
    @Override
    public int zGetViewId() {
        return R.id.zres_download;
    }

    /**
     * 重载。
     */
    @Override
    public void zOnClose() {
        // Clears the fields so that the next start or update builds new dialogs. The cached flags
        // stay set, so zOnStart reopens whatever was open.
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        if (this.mDialogErr != null) {
            this.mDialogErr.dismiss();
            this.mDialogErr = null;
        }

        super.zOnClose();
    }

    /**
     * 重载。 初始化UI控件。
     */
    @Override
    protected void zOnStart(View view) {
        this.mProgressBar = (ProgressBar) view.findViewById(R.id.ztm_progressbar);
        this.mProgressInfo = (TextView) view.findViewById(R.id.ztm_progress_info);

        // A null cache reopens nothing.
        mystate cache = (mystate) zGetCache();
        if (cache != null) {
            if (cache.isDialogShow) {
                this.mDialog = zCreateDialog();
                this.mDialog.show();
            }

            if (cache.isDialogErrShow) {
                this.mDialogErr = zCreateErrDialog();
                this.mDialogErr.show();
            }

        }
    }

    /**
     * 重载。
     */
    @Override
    public void zOnUpdateUI() {

        ZRemoteInit ri = this.zGetParent().zProxy().zLookup(ZRemoteInit.class);
        if (ri != null) {
            ZRemoteInit.ZResDownLoad rdl = ri.zGetZResDownLoad();
            if (rdl != null) {
                int state = rdl.getState();
                switch (state) {
                // 下载出错
                case ZRemoteInit.ZResDownLoad.ZSTATE_ERR:
                    // The null check stops repeated updates in the error state from stacking
                    // dialogs. The flag is cached only when a cache exists; without one, the
                    // dialog still shows but is not restored after recreation.
                    if (this.mDialogErr == null) {
                        this.mDialogErr = zCreateErrDialog();
                        this.mDialogErr.show();
                        mystate cache = (mystate) zGetCache();
                        if (cache != null) {
                            cache.isDialogErrShow = true;
                            this.zSetCache(cache);
                        }
                    }
                    break;

                default:
                    break;
                }

                long sizeCompleted = rdl.getSizeHasDown();
                long sizeTotal = rdl.getSizeTotal();

                // Both sizes are cast to int for the bar. Because they use the same unit, the bar
                // shows their ratio.
                if (this.mProgressBar != null) {
                    this.mProgressBar.setMax((int) sizeTotal);
                    this.mProgressBar.setProgress((int) (sizeCompleted));
                }

                // Skipped while the total is 0, where the percentage would be undefined. Example:
                // 2621440 of 10485760 gives 25.0, and dividing the total by 1024*1024 gives 10.0.
                // Both values reach the format string as doubles.
                if (this.mProgressInfo != null && sizeTotal > 0) {
                    double percent = sizeCompleted;
                    percent = (100 * percent) / sizeTotal;

                    this.mProgressInfo.setText(String.format(
                            this.zGetParent().zGetActivity().getText(R.string.zttsm_downinfo).toString(), percent, (double) sizeTotal / (1024 * 1024)));
                }
            }

        }
    }

    @Override
    public  boolean zOnBackPressed() {
        // Returns true only when this call opened the exit dialog. Once the dialog is open, the
        // press is left to the caller.
        boolean isProcess = false;

        if (this.mDialog == null) {
            this.mDialog = zCreateDialog();
            this.mDialog.show();

            mystate cache = (mystate) zGetCache();
            if (cache != null) {
                cache.isDialogShow = true;
                this.zSetCache(cache);
            }

            isProcess = true;
        }
        return isProcess;
    }

    /**
     * 重载。
     */
    @Override
    public Class<? extends Serializable> zGetClassCacheType() {
        return mystate.class;
    }

    /**
     * Serializable record of which dialogs are showing, restored in zOnStart.
     */
    public static class mystate implements Serializable {

        private static final long serialVersionUID = -6352963009365515719L;
        boolean isDialogShow = false;
        boolean isDialogErrShow = false;

    }

    /**
     * Exit dialog whose cancel, and not only its buttons, clears the cached flag and the outer
     * field, so the next back press can open it again. It finishes with dismiss instead of the
     * inherited cancel.
     */
    class ZDialogExit extends ZDialog {

        public ZDialogExit(Context context) {
            super(context);
        }

        @Override
        public void cancel() {
            mystate cache = (mystate) zGetCache();
            if (cache != null) {
                cache.isDialogShow = false;
                zSetCache(cache);
            }

            super.dismiss();
            ZUIModuleExSubResDown.this.mDialog = null;
        }

    }

    /**
     * Error dialog with only an exit button, which clears the cached flag and the field before
     * stopping the app.
     */
    private ZDialog zCreateErrDialog() {
        ZDialog dlg = new ZDialog(this.zGetParent().zGetActivity());
        dlg.setTitle(this.zGetParent().zGetActivity().getText(R.string.zttsm_check_err_title));
        dlg.setMessage(R.string.zttsm_check_err);
        dlg.setNegativeButton(this.zGetParent().zGetActivity().getText(R.string.zttsm_check_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) zGetCache();
                if (cache != null) {
                    cache.isDialogErrShow = false;
                    zSetCache(cache);
                }

                ZUIModuleExSubResDown.this.mDialogErr = null;
                ZActivityMainMenu_d.zStopApp(zGetParent().zGetActivity());
            }
        });

        return dlg;
    }

    /**
     * "Continue" only clears the cached flag and the field. "Next time" does the same and then
     * stops the app.
     */
    private ZDialog zCreateDialog() {
        ZDialog dlg = new ZDialogExit(this.zGetParent().zGetActivity());
        dlg.setTitle(this.zGetParent().zGetActivity().getText(R.string.zttsm_back_title));
        dlg.setMessage(R.string.zttsm_back_content);

        dlg.setPositiveButton(R.string.zttsm_back_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) zGetCache();
                if (cache != null) {
                    cache.isDialogShow = false;
                    zSetCache(cache);
                }

                ZUIModuleExSubResDown.this.mDialog = null;
            }
        });

        dlg.setNegativeButton(this.zGetParent().zGetActivity().getText(R.string.zttsm_back_nexttime), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mystate cache = (mystate) zGetCache();
                if (cache != null) {
                    cache.isDialogShow = false;
                    zSetCache(cache);
                }

                ZUIModuleExSubResDown.this.mDialog = null;
                ZActivityMainMenu_d.zStopApp(zGetParent().zGetActivity());
            }
        });

        return dlg;
    }

}
