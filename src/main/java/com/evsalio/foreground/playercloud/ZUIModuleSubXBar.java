/*
 * Drives the bottom player bar view, which starts hidden. The parent module's tap handler decides
 * when the bar is shown. zOnUpdateUI copies the pause state and progress from the parent's
 * ZRemotePlayerCloud. Pause, play and seek from the bar go to the same remote, back moves focus to
 * the cloud channel module, and settings opens the settings activity.
 */
package com.evsalio.foreground.playercloud;

import android.content.Intent;
import android.view.View;

import com.evsalio.activity.d.R;
import com.evsalio.activity.d.ZActivitySettings_d;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewXPlayerBar;

import java.io.Serializable;

public class ZUIModuleSubXBar extends ZUIModuleExSub implements ZViewXPlayerBar.zViewXNetPlayerBarEvent, ZViewXPlayerBar.zViewXNetSetEvent
{
	private ZViewXPlayerBar mZViewXPlayerBar = null;
	
	public ZUIModuleSubXBar() { }
	
	@Override
	public Class<? extends Serializable> zGetClassCacheType()
	{
		// Keeps no cached state of its own. The parent's MMYSTATE stores the bar's timing.
		return null;
	}

	@Override
	public int zGetViewId()
	{
		return R.id.zxplayer_bar;
	}

	@Override
	protected void zOnStart(View view)
	{
		// Starts hidden, and XBarHideHandler in the parent shows it on a tap or from a saved time.
		view.setVisibility(View.GONE);
		mZViewXPlayerBar = (ZViewXPlayerBar) view;
		mZViewXPlayerBar.zSetInterface(this);
	}

	@Override
	public void zOnUpdateUI()
	{
		if (mZViewXPlayerBar != null)
		{
			ZRemotePlayerCloud remote = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
			if (remote != null)
			{
				mZViewXPlayerBar.zSetPauseState(remote.zIsPause());
				// Passes, in order, the total section count, the playing section and the number of
				// ready sections.
				mZViewXPlayerBar.zSetProgress(remote.zSectionsAll(), remote.zSectionIDPlaying(), remote.zSectionsHasReady());
			}
		}
	}
	
	@Override
	public void zXNetPlayerBarEventOnPause()
	{
		ZRemotePlayerCloud remote = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
		if (remote != null)
		{
			remote.zSetPause(true);
		}
	}


	@Override
	public void zXNetPlayerBarEventOnPlay()
	{
		ZRemotePlayerCloud remote = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
		if (remote != null)
		{
			remote.zSetPause(false);
		}
	}

	@Override
	public void zXNetPlayerBarEventOnSetIndex(int index)
	{
		ZRemotePlayerCloud remote = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
		if (remote != null)
		{
			// The index is used as a section ID, the same way the parent's long press uses it.
			remote.zSetSectonID(index);
		}
	}
	
	@Override
	public void zViewXNetEventOnBack()
	{
		try
		{
			zGetParent().zGetUISystem().zSetModuleFocus(ZDeclare.ZEnumModule.ZMODULE_CLOUD_CHANNEL, true);
		}
		catch (Exception e)
		{
			// A failed focus change is only printed, and the screen stays as it is.
			e.printStackTrace();
		}
	}


	@Override
	public void zViewXNetEventOnSet()
	{
		Intent intent = new Intent();
		intent.setClass(zGetParent().zGetActivity(), ZActivitySettings_d.class);
		// CLEAR_TOP reuses a settings activity already in the task and clears any activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetParent().zGetActivity().startActivity(intent);
	}
}
