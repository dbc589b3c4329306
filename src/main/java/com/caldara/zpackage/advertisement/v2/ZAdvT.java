/*
 * Serializable value object for one ad, keyed by a final id. The type starts as UNKNOWN and the
 * other fields start null until package code sets them.
 */
package com.caldara.zpackage.advertisement.v2;

import android.net.Uri;

import com.caldara.zpackage.advertisement.v2.ZAdvManager.ZAdType;

import java.io.File;
import java.io.Serializable;

/**
 * 一个广告：图片或视频、音频和标题
 */
public class ZAdvT implements Serializable {
	private static final long serialVersionUID = 2209914625338305412L;
	final int mIdd;
	ZAdType mType = ZAdType.UNKNOWN;
	/**
	 * Transient, so after deserialization this field is null whatever it held when written.
	 */
	transient Uri mUri = null;
	String mTitle = null;
	File mVideo = null;
	File mAudio = null;

	public ZAdvT(int idd) {
		mIdd = idd;
	}

	public File zGetAudio() {
		return mAudio;
	}

	public File zGetVideo() {
		return mVideo;
	}

	public ZAdType zGetType() {
		return mType;
	}

	public String zGetTitle() {
		return mTitle;
	}
}
