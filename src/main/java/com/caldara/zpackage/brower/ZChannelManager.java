/*
 * Keeps three channel listings (the currently opened directory channel, the latest list and the
 * recommended list) cached through zObject2 under the "channe" package, and refreshes them by
 * sending one ZBooksBrower_V3 request per opened channel. The constructor and the open methods
 * return a cached copy or an empty placeholder at once, mark it updating and start a
 * ZChannelCommStation. Its zCallBack saves any changed listing, swaps the matching field and
 * notifies ZChannelManagerEvent. The zGet methods re-read the cache and adopt a stored copy whose
 * items differ. Static helpers convert between id arrays, dash strings such as "3-7" and paths
 * such as "/3/7".
 */
package com.caldara.zpackage.brower;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;

import java.util.ArrayList;

public class ZChannelManager {
	public static final String DPACKAGE = "channe";
	/**
	 * Key under which the dash string of the last opened channel is saved; the constructor reads
	 * it back to find that channel's own cache entry.
	 */
	private static final String DCURRCHANNEL = "last" + "chann" + "e";
	private final Context mContext;
	private ZChannelCommon mCurrChannel = null;
	private ZChannelLatest mZChannelLatest = null;
	private ZChannelRecommend mZChannelRecommend = null;
	private final ZChannelManagerEvent mZChannelManagerEvent;
	/**
	 * Volatile so a set made by zClose is seen by OnCallBack and zCallBack, whatever thread they
	 * run on.
	 */
	private volatile boolean mIsExit = false;

	/**
	 * Latest and recommend must be assigned before the station is built, because its constructor
	 * reads them through zGetChannelLatest and zGetZChannelRecommend to fill in their versions.
	 * Every listing starts out marked updating, so a reply that reports an unchanged version still
	 * clears the flag and fires the completion event.
	 */
	public ZChannelManager(Context context, ZChannelManagerEvent event) {
		mContext = context;
		mZChannelManagerEvent = event;
		mZChannelRecommend = (ZChannelRecommend) zObject2.zLoad(
				ZChannelRecommend.class, DPACKAGE);
		if (mZChannelRecommend == null) {
			mZChannelRecommend = new ZChannelRecommend(0, null);
		}
		mZChannelRecommend.zSetUpdating(true);
		mZChannelLatest = (ZChannelLatest) zObject2.zLoad(ZChannelLatest.class,
				DPACKAGE);
		if (mZChannelLatest == null) {
			mZChannelLatest = new ZChannelLatest(0, null);
		}
		mZChannelLatest.zSetUpdating(true);
		String lastchannel = (String) zObject2.zLoad(DCURRCHANNEL, DPACKAGE);
		if (lastchannel != null) {
			mCurrChannel = (ZChannelCommon) zObject2.zLoad(lastchannel, DPACKAGE);
		}
		if (mCurrChannel == null) {
			// With nothing cached, the current channel defaults to the root ids {0} with version
			// 0.
			int[] ids = new int[1];
			mCurrChannel = new ZChannelCommon(ids, 0, "", false, null);
		}
		mCurrChannel.zSetUpdating(true);
		new ZChannelCommStation(mContext, mCurrChannel);
	}

	public void zClose() {
		mIsExit = true;
	}

	public ZChannelCommon zGetChannelCurr() {
		if (mCurrChannel != null) {
			// zIds2String never returns null, so the check below always passes.
			String sids = zIds2String(mCurrChannel.zGetIds());
			if (sids != null) {
				ZChannelCommon ch = (ZChannelCommon) zObject2.zLoad(sids, DPACKAGE);
				// A cached copy is adopted only when its items differ, so repeated calls with no
				// new data fire no event.
				if (ch != null && !ch.ZItemsEquals(mCurrChannel)) {
					ch.zSetUpdating(false);
					mCurrChannel = ch;
					if (mZChannelManagerEvent != null) {
						mZChannelManagerEvent.zOnCurrChannelUpdateComplete(ch);
					}
				}
			}
		}
		return mCurrChannel;
	}

	public ZChannelLatest zGetChannelLatest() {
		ZChannelLatest ch = (ZChannelLatest) zObject2.zLoad(
				ZChannelLatest.class, DPACKAGE);
		if (ch != null && !ch.ZItemsEquals(mZChannelLatest)) {
			ch.zSetUpdating(false);
			mZChannelLatest = ch;
			if (mZChannelManagerEvent != null) {
				mZChannelManagerEvent.zOnLatestUpdateComplete();
			}
		}
		return mZChannelLatest;
	}

	public ZChannelRecommend zGetZChannelRecommend() {
		ZChannelRecommend ch = (ZChannelRecommend) zObject2.zLoad(
				ZChannelRecommend.class, DPACKAGE);
		if (ch != null && !ch.ZItemsEquals(mZChannelRecommend)) {
			ch.zSetUpdating(false);
			mZChannelRecommend = ch;
			if (mZChannelManagerEvent != null) {
				mZChannelManagerEvent.zOnRecommendUpdateComplete();
			}
		}
		return mZChannelRecommend;
	}

	/**
	 * Moves up one level by dropping the last id: {3,7} becomes {3}, while {3} or {0,5} becomes
	 * {0}. At the root {0} the condition fails, so nothing is saved and no request is sent.
	 */
	public ZChannelCommon zOpenChannelParent() {
		if (mCurrChannel == null) {
			int[] ids = new int[1];
			mCurrChannel = new ZChannelCommon(ids, 0, "", false, null);
			new ZChannelCommStation(mContext, mCurrChannel);
		} else {
			int[] ids = mCurrChannel.zGetIds();
			if (ids != null && ids.length >= 1 && (ids[0] != 0 || ids.length > 1)) {
				int[] newids = new int[1];
				if (ids.length > 1) {
					newids = new int[ids.length - 1];
					System.arraycopy(ids, 0, newids, 0, newids.length);
				}
				String sids = zIds2String(newids);
				// The parent key is saved before opening, so a restart resumes at the parent.
				zObject2.zSave(DCURRCHANNEL, sids, DPACKAGE);
				mCurrChannel = zOpenChannelsByIds(newids);
			}
		}
		return mCurrChannel;
	}

	public ZChannelCommon zOpenChannels(ZChannelItem item) {
		if (item == null) {
			return null;
		}
		int[] ids = item.getIds();
		String sids = zIds2String(ids);
		zObject2.zSave(DCURRCHANNEL, sids, DPACKAGE);
		mCurrChannel = zOpenChannelsByIds(ids);
		return mCurrChannel;
	}

	/**
	 * Returns the cached channel, or an empty placeholder when none is cached, straight away. The
	 * fresh data only arrives later through zCallBack and ZChannelManagerEvent.
	 */
	private ZChannelCommon zOpenChannelsByIds(int[] ids) {
		if (ids == null) {
			ids = new int[]{0};
		}
		String sids = zIds2String(ids);
		ZChannelCommon ch = null;
		if (sids != null) {
			ch = (ZChannelCommon) zObject2.zLoad(sids, DPACKAGE);
		}
		if (ch == null) {
			ch = new ZChannelCommon(ids, 0, "", false, null);
		}
		ch.zSetUpdating(true);
		new ZChannelCommStation(mContext, ch);
		return ch;
	}

	/**
	 * Joins ids with dashes, so {3,7,2} gives "3-7-2". A null or empty array gives "0", so the
	 * result is never null.
	 */
	public static String zIds2String(int[] ids) {
		if (ids != null && ids.length > 0) {
			String r = "" + ids[0];
			for (int i = 1; i < ids.length; i++) {
				r += "-";
				r += ids[i];
			}
			return r;
		}
		return "0";
	}

	/**
	 * Strips leading slashes, splits on '/' and keeps the text before the first '-' of each
	 * segment. For example, "/3-News/7-Sports" gives {3,7}. Segments that do not parse are
	 * skipped, and an empty result becomes {0}. The path must not be null.
	 */
	public static int[] zPath2Ids(String path) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int poss = 0;
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		for (; poss <= path.length(); ) {
			int pos = path.indexOf('/', poss);
			// After the leading slashes are stripped, pos is 0 only for an empty path, and -1
			// means no slash remains, so both cases take the rest of the string.
			if (pos <= 0) {
				pos = path.length();
			}
			// Stops at the end of the string or after a trailing slash, so "3/" gives {3}.
			if (pos <= poss) {
				break;
			} else {
				String str = path.substring(poss, pos);
				poss = pos + 1;
				int pp = str.indexOf('-');
				if (pp > 0) {
					str = str.substring(0, pp);
				}
				try {
					ids.add(Integer.parseInt(str));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		if (ids.size() > 0) {
			int[] iids = new int[ids.size()];
			for (int i = 0; i < iids.length; i++) {
				iids[i] = ids.get(i);
			}
			return iids;
		}
		return new int[]{0};
	}

	/**
	 * Splits a dash string into ids, so "3-7" gives {3,7}. A part that does not parse becomes 0.
	 * There are at most 100 entries; past 99 dashes, all of the remaining text goes into the last
	 * entry, which then usually fails to parse and becomes 0.
	 */
	public static int[] zStringIds2Ids(String name) {
		int[] tmp = new int[100];
		int pos = 0;
		int pe;
		int i = 0;
		for (; (i < tmp.length - 1); i++) {
			pe = name.indexOf('-', pos);
			if (pe <= pos) {
				break;
			} else {
				try {
					tmp[i] = Integer.parseInt(name.substring(pos, pe));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					tmp[i] = 0;
				}
				pos = pe + 1;
			}
		}
		try {
			tmp[i] = Integer.parseInt(name.substring(pos));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			tmp[i] = 0;
		}
		int[] ret = new int[i + 1];
		System.arraycopy(tmp, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Turns a dash string into a path, so "3-7" gives "/3/7" and "5" gives "/5". "0" or null gives
	 * the root "/".
	 */
	public static String zStringIds2Path(String ids) {
		if ("0".equals(ids) || ids == null) {
			return "/";
		}
		String str = ids;
		if (str.indexOf('-') > 0) {
			str = ids.replace('-', '/');
		}
		if (str == null) {
			return "/";
		}
		return "/" + str;
	}

	/**
	 * Reads the number before the first dash, so "12-Name" gives 12. A name with no dash after its
	 * first character, or with a non-numeric prefix, gives 0.
	 */
	public static int zGetIndexOfPath(String path) {
		if (path == null) {
			return 0;
		}
		int pos = path.indexOf('-');
		if (pos > 0) {
			try {
				return Integer.parseInt(path.substring(0, pos));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Two arrays are equal only when both are non-null, of the same length and equal element by
	 * element.
	 */
	public static boolean zEqualsIds(int[] ids1, int[] ids2) {
		if (ids1 == null || ids2 == null) {
			return false;
		}
		if (ids1.length != ids2.length) {
			return false;
		}
		for (int i = 0; i < ids1.length; i++) {
			if (ids1[i] != ids2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when parent is a prefix of child, equal arrays included, so {3} is a prefix of {3,7}.
	 */
	public static boolean zIsSub(int[] parent, int[] child) {
		if (parent == null || child == null || child.length < parent.length) {
			return false;
		}
		for (int i = 0; i < parent.length; i++) {
			if (parent[i] != child[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One instance per request: the constructor builds the request from the channel's path and the
	 * cached versions, then sends it. The reply comes back through OnCallBack, and the station is
	 * released once the reply has been processed.
	 */
	class ZChannelCommStation extends zCommStation {
		class ZHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				zCallBackAndRelease(msg.what);
			}
		}

		/**
		 * new Handler() binds to the Looper of the thread that builds the station, so that thread
		 * must have one. msg.what carries the error id.
		 */
		private final ZHandler mZHandler = new ZHandler();
		private final ZBooksBrower_V3 mPack;
		private final ZChannelCommon mChannel;

		public ZChannelCommStation(Context context, ZChannelCommon channel) {
			super(context, new ZBooksBrower_V3());
			mPack = (ZBooksBrower_V3) mPackage;
			mChannel = channel;
			if (channel == null) {
				zRelease();
			} else {
				String path = zStringIds2Path(zIds2String(mChannel.zGetIds()));
				ZBooksBrower_V3.sRequest request = (ZBooksBrower_V3.sRequest) mPack
						.zGetRequestPackage();
				request.mDirBrower = path;
				request.mVersionInfo = mChannel.zGetVesion();
				// These calls can adopt newer cached copies and fire events before the request
				// goes out.
				ZChannelLatest chlatest = zGetChannelLatest();
				ZChannelRecommend chrecommend = zGetZChannelRecommend();
				if (chlatest != null) {
					request.mVersionChannelLatest = chlatest.zGetVesion();
				}
				if (chrecommend != null) {
					request.mVersionChannelRecommend = chrecommend.zGetVesion();
				}
				zSendPackage();
			}
		}

		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// After zClose the reply is processed on the calling thread at once instead of being
			// posted through the handler.
			if (mIsExit) {
				zCallBackAndRelease(ErrId);
			} else {
				mZHandler.sendEmptyMessage(ErrId);
			}
		}

		private void zCallBackAndRelease(int ErrId) {
			zCallBack(ErrId);
			zRelease();
		}

		private void zCallBack(int ErrId) {
			// Only a successful reply is processed. Any other error id just releases the station.
			if (ErrId == zPackageDef.zOK) {
				ZBooksBrower_V3.SubResponse[] response = mPack
						.zClientGetResponse();
				if (response != null && response.length > 0) {
					for (ZBooksBrower_V3.SubResponse sub : response) {
						// A differing version means new content to rebuild and save. An equal
						// version only clears the updating flag in the else branch below.
						if (sub.mVersionInfo != sub.mVersionInfoRequest) {
							if ((ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower)) ||
									((ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower)))) {
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								if (sub.mItems != null) {
									for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
										String name = it.Name;
										int[] ids = new int[1];
										if (name != null) {
											// Latest and recommend item names can carry an
											// "ids:title" prefix, so "3-7:Sports" gives ids {3,7}
											// and the name "Sports". Without a colon after the
											// first character, the ids stay {0}.
											int pos = name.indexOf(':');
											if (pos > 0) {
												ids = zStringIds2Ids(name.substring(0, pos));
												name = name.substring(pos + 1);
											}
										}
										items.add(new ZChannelItem(ids, name,
												it.Introduction));
									}
								}
								if ((ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower))) {
									ZChannelLatest ch = new ZChannelLatest(
											sub.mVersionInfo, items);
									ch.zSetUpdating(false);
									zObject2.zSave(ch, DPACKAGE);
									if (!mIsExit) {
										mZChannelLatest = ch;
										if (mZChannelManagerEvent != null) {
											mZChannelManagerEvent.zOnLatestUpdateComplete();
										}
									}
								} else {
									if ((ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower))) {
										ZChannelRecommend ch = new ZChannelRecommend(
												sub.mVersionInfo, items);
										ch.zSetUpdating(false);
										zObject2.zSave(ch, DPACKAGE);
										if (!mIsExit) {
											mZChannelRecommend = ch;
											if (mZChannelManagerEvent != null) {
												mZChannelManagerEvent.zOnRecommendUpdateComplete();
											}
										}
									}
								}
							} else {
								int[] ids = zPath2Ids(sub.mDirBrower);
								ArrayList<ZChannelItem> items = new ArrayList<ZChannelItem>();
								int[] subids = new int[1];
								if (ids != null) {
									// For a directory that is neither the root nor an end channel,
									// subids gets one slot more than ids, so {3} becomes length 2.
									// Otherwise it keeps the same length. Its last slot is then
									// written from the number at the front of each item's name.
									if (!sub.mIsChannelEnd
											&& ((1 != ids.length) || (ids[0] != 0))) {
										subids = new int[ids.length + 1];
									} else {
										subids = new int[ids.length];
									}
									System.arraycopy(ids, 0, subids, 0, ids.length);
								}
								if (sub.mItems != null) {
									for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems) {
										String name = it.Name;
										if (!sub.mIsChannelEnd) {
											subids[subids.length - 1] = zGetIndexOfPath(name);
										}
										items.add(new ZChannelItem(subids, name,
												it.Introduction));
									}
								}
								// The title is the text after the last '/', so "/3-News/7-Sports"
								// gives "7-Sports".
								int pos = sub.mDirBrower.lastIndexOf('/');
								String title;
								if (pos >= 0) {
									title = sub.mDirBrower.substring(pos + 1);
								} else {
									title = "";
								}
								ZChannelCommon ch = new ZChannelCommon(ids,
										sub.mVersionInfo, title,
										sub.mIsChannelEnd, items);
								ch.zSetUpdating(false);
								String sids = zIds2String(ids);
								if (sids != null) {
									if (mCurrChannel != null) {
										// The last-channel key is saved again only when the reply
										// is for the channel currently open.
										if (zEqualsIds(mCurrChannel.zGetIds(), ids)) {
											zObject2.zSave(DCURRCHANNEL,
													sids,
													DPACKAGE);
										}
									}
									// Saved under the dash key, which is where zOpenChannelsByIds
									// and zGetChannelCurr look it up.
									zObject2.zSave(sids, ch, DPACKAGE);
								}
								if (!mIsExit) {
									ZChannelCommon tch = mCurrChannel;
									if (tch == null) {
										mCurrChannel = ch;
										if (mZChannelManagerEvent != null) {
											mZChannelManagerEvent.zOnCurrChannelUpdateComplete(mCurrChannel);
										}
									} else {
										int[] srcids = tch.zGetIds();
										int[] dstids = zPath2Ids(sub.mDirBrowerRequest);
										// The current channel is replaced only when the requested
										// path matches its ids, so a late reply for a channel the
										// user has already left does not overwrite the one now
										// open.
										if (zEqualsIds(dstids, srcids)) {
											mCurrChannel = ch;
											if (mZChannelManagerEvent != null) {
												mZChannelManagerEvent.zOnCurrChannelUpdateComplete(mCurrChannel);
											}
										}
									}
								}
							}
						} else {
							// With an unchanged version, an event fires only for a listing still
							// flagged as updating, and only once, because the flag is cleared
							// first.
							if (!mIsExit) {
								if ((ZBooksBrower_V3.zChannelRecommend.equals(sub.mDirBrower))) {
									if (mZChannelRecommend != null) {
										if (mZChannelRecommend.zIsUpdating()) {
											mZChannelRecommend.zSetUpdating(false);
											if (mZChannelManagerEvent != null) {
												mZChannelManagerEvent.zOnRecommendUpdateComplete();
											}
										}
									}
								} else {
									if ((ZBooksBrower_V3.zChannelLatest.equals(sub.mDirBrower))) {
										if (mZChannelLatest != null) {
											if (mZChannelLatest.zIsUpdating()) {
												mZChannelLatest.zSetUpdating(false);
												if (mZChannelManagerEvent != null) {
													mZChannelManagerEvent.zOnLatestUpdateComplete();
												}
											}
										}
									} else {
										int[] ids = zPath2Ids(sub.mDirBrowerRequest);
										if (mCurrChannel != null) {
											if (mCurrChannel.zIsUpdating()) {
												if (zEqualsIds(mCurrChannel.zGetIds(),
														ids)) {
													mCurrChannel.zSetUpdating(false);
													if (mZChannelManagerEvent != null) {
														mZChannelManagerEvent.zOnCurrChannelUpdateComplete(mCurrChannel);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Completion events come from zCallBack only while the manager is not closed, and from the
	 * zGet methods whenever they adopt a changed cached copy.
	 */
	public interface ZChannelManagerEvent {
		void zOnRecommendUpdateComplete();

		void zOnLatestUpdateComplete();

		void zOnCurrChannelUpdateComplete(ZChannelCommon currchannel);
	}
}
