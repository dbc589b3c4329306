/*
 * Shows a title screen module that displays the current title advertisement and asks for
 * confirmation before leaving. zOnStart binds the title and image views and picks the exit message
 * from the UI system state. zOnUpdateUI looks up ZRemoteTitles: if its advertisement has a file,
 * an image or GIF ad is scaled to the screen width and shown, and the ad title is set.
 * mZDialogExit is shared by back handling, zOnClose and the dialog's button listeners, and it
 * marks whether the exit dialog is open.
 */
package com.evsalio.foreground.titles;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteTitles;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModule;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZDialog;
import com.evsalio.zview.ZViewTitle;
import com.caldara.zpackage.advertisement.v2.ZAdvManager;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;
import java.io.Serializable;

public class ZUIModuleTitles extends ZUIModule {
	private ZViewTitle mZViewTitle = null;
	private ImageView mImageView = null;
	private ZDialog mZDialogExit = null;
	/**
	 * Default exit message; zOnStart replaces it only when the UI system is in the local player
	 * state.
	 */
	private int mDialogMessageId = R.string.ztishi_exit_xnet;
	
	public static class MYSTATETitle implements Serializable {
		private static final long serialVersionUID = -6947097873903904564L;
	}

	public ZUIModuleTitles(ZUISystem uiSystem) {
		super(uiSystem);
	}
	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_titles;
	}
	@Override
	protected void zOnStart(View view) {
		mZViewTitle = (ZViewTitle)view.findViewById(R.id.ztitle_advtitle);
		mImageView = (ImageView)view.findViewById(R.id.zvat_imageview);
		try {
			// If zGetState throws, the default exit message is kept.
			ZDeclare.ZEnumState state = zGetUISystem().zGetState();
			if (ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER == state) {
				mDialogMessageId = R.string.ztishi_exit_local;
			}
		} catch (ZUIException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void zOnUpdateUI() {
		ZRemoteTitles ri = zProxy().zLookup(ZRemoteTitles.class);
		if (ri != null) {
			ZAdvT advt = ri.zGetTitlesAdvT();
			if (advt != null) {
				File image = advt.zGetVideo();
				if (image != null) {
					// Only IMAGE and GIF ads load the file into the image view, but the title
					// below is set for any ad type that has a non-null file.
					if ((ZAdvManager.ZAdType.IMAGE == advt.zGetType()) || (ZAdvManager.ZAdType.GIF == advt.zGetType())) {
						if (mImageView != null) {
							boolean issetbmp = false;
							try {
								final DisplayMetrics dm = new DisplayMetrics();   
								zGetActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
								Bitmap bmp = BitmapFactory.decodeFile(image.getPath());
								if (bmp != null) {
									int w = bmp.getWidth();
									if ((w > 0) && (dm.widthPixels > 0)) {
										// Scales to fill the screen width, and the same factor is
										// used for both axes to keep the aspect ratio. For
										// example, a 1080-pixel-wide screen and a 540-pixel image
										// give 2.0.
										float scale =  (float)dm.widthPixels / (float)w;
										ZLog.info("scale=" + scale);
										Matrix matrix = new Matrix();
										matrix.postScale(scale, scale);
										Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
										if (resizedBitmap != null) {
											mImageView.setImageBitmap(resizedBitmap);
											issetbmp = true;
										}
									}
								}
								
								// Falls back to loading the file path as a URI when decoding
								// fails, the width is zero, or the resized bitmap is null.
								if (issetbmp == false) {
									mImageView.setImageURI(Uri.parse(image.getPath()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (mZViewTitle != null) {
						mZViewTitle.zSetTitle(advt.zGetTitle());
					}
				}
			}
		}
	}
	
	@Override
	public void zOnClose() {
		if (mZDialogExit != null) {
			mZDialogExit.dismiss();
			mZDialogExit = null;
		}
	}
	
	@Override
	public boolean zOnBackPressed() {
		// A null field means no dialog is open, so the first back press shows it. A further back
		// press while it is open goes to the base handling.
		if (mZDialogExit == null) {
			mZDialogExit = zCreateExitDialog();
			mZDialogExit.show();
			return true;
		} else {
			return super.zOnBackPressed();
		}
	}
	
	private ZDialog zCreateExitDialog() {
		ZDialog dlg = new ZDialog(zGetActivity());
		dlg.setTitle(zGetActivity().getText(R.string.ztishi_exit_title));
		dlg.setMessage(mDialogMessageId);
		dlg.setPositiveButton(zGetActivity().getText(R.string.ztishi_exit_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleared before the state change so a later back press builds a fresh dialog; the
				// Cancel listener clears it the same way.
				mZDialogExit = null;
				try {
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
			}
		});
		return dlg;
	}
}
