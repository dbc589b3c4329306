/*
 * Episode-list sub-screen that fills its view with the current cloud channel from the parent's
 * proxy and keeps no cache. A clicked item is given to the channel module first, then the UI
 * system is moved to the cloud player state, then the item is passed to the player module.
 */
package com.evsalio.foreground.cloudchannel;

import android.view.View;

import com.evsalio.activity.d.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewChannelCloudEnd;
import com.caldara.zpackage.brower.ZChannelItem;

import java.io.Serializable;

public class ZUIModuleSubChannelEnd extends ZUIModuleExSub implements ZViewChannelCloudEnd.ZEVENTOnItemClick {
	private ZViewChannelCloudEnd mZViewChannelCloudEnd = null;
	/**
	 * Limits zSetLatestTopIfHave to the first update that finds the channel module; later updates
	 * only refresh the list.
	 */
	private boolean firstupdate = true;

	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

	public int zGetViewId() {
		return R.id.ZViewChannelCloudEnd;
	}

	@Override
	protected void zOnStart(View view) {
		this.mZViewChannelCloudEnd = (ZViewChannelCloudEnd) view;
		this.mZViewChannelCloudEnd.zSetZEVENTOnItemClick(this);
	}

	@Override
	public void zOnUpdateUI() {
		// Does nothing until zOnStart has stored the view.
		if (this.mZViewChannelCloudEnd != null) {
			ZRemoteCloudChannel inf = zGetParent().zProxy().zLookup(ZRemoteCloudChannel.class);
			if (inf != null) {
				this.mZViewChannelCloudEnd.zSetChannelList(inf.zGetCloudChannel());
				if (this.firstupdate == true) {
					this.firstupdate = false;
					this.mZViewChannelCloudEnd.zSetLatestTopIfHave();
				}
			}
		}
	}

	@Override
	public void zOnItemClick(ZChannelItem item) {
		try {
			ZRemoteCloudChannel inf = zGetParent().zProxy().zLookup(ZRemoteCloudChannel.class);
			if (inf != null) {
				inf.zSetChannelClick(item);
			}

			// The state is set only when it differs. If zSetState throws, the catch skips the
			// player step and the item never reaches the player.
			if (zGetParent().zGetUISystem().zGetState() != ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER) {
				zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER);
			}

			ZRemotePlayerCloud rpc = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
			if (rpc != null) {
				rpc.zSetChannelItem(item);
			}
		} catch (ZUIException e) {
			e.printStackTrace();
		}
	}

}
