/*
 * Drives ZXReaderResource: constructing it starts the connection, the list callback keeps only TTS
 * packs, and packs are downloaded one at a time from the head of mPacks until the list is empty.
 * Each change is pushed to the init module's service as connect, downloading with byte counts,
 * complete, or error. An error is only reported, and the step does not end after one.
 */
package com.evsalio.background.state.init;

import com.caldara.zpackage.resourcedown.ZXReaderResource;
import com.caldara.zpackage.resourcedown.zResource_V1;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.module.ZRemoteInit;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the TTS packs the server lists, one after another, reporting the progress to the
 * init module. Ends only when every pack has been downloaded and unpacked.
 */
public class ZStateInitStateDownload extends ZStateInitState implements ZXReaderResource.zXReaderResourceEvent, ZXReaderResource.zXReaderResourceDownEvent {
	private ZXReaderResource mZXReaderResource = null;
	private final ArrayList<ZXReaderResource.zResourceData> mPacks = new ArrayList<ZXReaderResource.zResourceData>();
	private volatile boolean mIsClosed = false;

	public ZStateInitStateDownload(ZStateInit parent, ZStateInitState.ZOnStateInitEndState endfun) {
		super(parent, endfun);
	}

	@Override
	public ZRemoteInit.ZModuleInitState zGetState() {
		return ZRemoteInit.ZModuleInitState.ZMIS_RESOURCE_DOWNLOAD;
	}

	@Override
	public void zOnStart() {
		zReport(ZRemoteInit.ZResDownLoad.ZSTATE_CONNECT, 0, 0);
		// Created after the connect report; the list of resources comes back through
		// zXReaderResourceGet.
		mZXReaderResource = new ZXReaderResource(mParent.zGetSystem().zGetContext(), this);
	}

	@Override
	public void zOnClose() {
		mIsClosed = true;
		// Set to null here so zDownLoadNext, which checks it along with mIsClosed, starts nothing
		// on a late callback.
		if (mZXReaderResource != null) {
			mZXReaderResource.zClose();
			mZXReaderResource = null;
		}
	}

	private void zReport(int state, long completed, long total) {
		// Null when the init module is absent, in which case the report is dropped.
		ZModuleInit.ModuleInitService service = mParent.zGetModuleService();
		if (service != null) {
			service.zSetZResDownLoad(new ZRemoteInit.ZResDownLoadSet(new ZRemoteInit.ZResDownLoad()).setState(state).setSizeHasDown(completed).setSizeTotal(total).zGet());
		}
	}

	private void zDownLoadNext() {
		if (mIsClosed || mZXReaderResource == null)
			return;
		if (mPacks.isEmpty()) {
			// Reported as 1 of 1, a complete ratio, since no byte counts remain at this point.
			zReport(ZRemoteInit.ZResDownLoad.ZSTATE_COMPLETE, 1, 1);
			if (mEndFun != null)
				mEndFun.zOnZStateInitEndState(this);
		} else {
			// Only the head is requested. It leaves the list when its completion arrives, so packs
			// go in list order, one at a time.
			mZXReaderResource.zDownLoad(mPacks.get(0), this);
		}
	}

	@Override
	public void zXReaderResourceGet(ArrayList<ZXReaderResource.zResourceData> items) {
		for (ZXReaderResource.zResourceData item : items) {
			// Other resource types are skipped. If no TTS pack is listed, an error is reported and
			// the step never ends.
			if (item.type == zResource_V1.zTYPE_PACK_TTS)
				mPacks.add(item);
		}
		if (mPacks.isEmpty())
			zReport(ZRemoteInit.ZResDownLoad.ZSTATE_ERR, 0, 0);
		else
			zDownLoadNext();
	}

	@Override
	public void zXReaderResourceConnectErr(boolean isReCnnectected) {
		// Reports only when isReCnnectected is false; a true value leaves the last reported state
		// in place.
		if (!isReCnnectected)
			zReport(ZRemoteInit.ZResDownLoad.ZSTATE_ERR, 0, 0);
	}

	@Override
	public void zXReaderResourceDownProgress(ZXReaderResource.zResourceData res, long completed, long total) {
		zReport(ZRemoteInit.ZResDownLoad.ZSTATE_DOWNLOADING, completed, total);
	}

	@Override
	public void zXReaderResourceDownCompleted(ZXReaderResource.zResourceData res, File dest) {
		// A missing or non-file destination reports an error and stops the chain, with the pack
		// still at the head of the list.
		if (dest != null && dest.isFile()) {
			mPacks.remove(res);
			zDownLoadNext();
		} else {
			zReport(ZRemoteInit.ZResDownLoad.ZSTATE_ERR, 0, 0);
		}
	}
}
