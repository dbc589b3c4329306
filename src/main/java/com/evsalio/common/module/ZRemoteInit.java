/*
 * Declares the remote interface of the init module. Callers read its phase, a resource-download
 * snapshot, a state label, user info and user messages, and can send messages or request a
 * user-info update. The data holders ZResDownLoad and ZStateLabel are Cloneable and Serializable,
 * with package-private fields and only getters. Outside code reads them, while the matching
 * ZResDownLoadSet and ZStateLabelSet builders write their fields in chained calls. Their equals
 * methods compare all fields, so two snapshots compare equal when nothing has changed.
 */
package com.evsalio.common.module;

import com.evsalio.common.ZModuleRemote;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.user.ZUserInfo;

import java.io.Serializable;

public interface ZRemoteInit extends ZModuleRemote
{
	public enum ZModuleInitState
	{
		ZMIS_RESOURCE_DECOMPRESS, //资源校验（解压缩）
		ZMIS_RESOURCE_DOWNLOAD, //资源下载
		ZMIS_LOGINING, //登陆云端中（在此状态下可以重试登陆或者退出）
	};
	
	public static class ZResDownLoad implements Cloneable, Serializable
	{
		private static final long serialVersionUID = -4906611826463983817L;
		
		public static final int ZSTATE_CONNECT = 1; //正在联接（开始下载，第一次进入，还是准备下载的过程）
		public static final int ZSTATE_DOWNLOADING = 2; //正在下载
		public static final int ZSTATE_ERR = 3; //下载失败/没有网络
		public static final int ZSTATE_COMPLETE = 4; //下载完成
		/**
		 * A new snapshot starts in ZSTATE_CONNECT with both sizes zero, so on a fresh snapshot the
		 * ratio sizeHasDown / sizeTotal would divide by zero.
		 */
		int state = ZSTATE_CONNECT;
		long sizeHasDown = 0;
		long sizeTotal = 0;
		
		public int getState()
		{
			return state;
		}
		public long getSizeHasDown()
		{
			return sizeHasDown;
		}
		public long getSizeTotal()
		{
			return sizeTotal;
		}
		
		/**
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#clone()
		 */
		@Override
		public Object clone() throws CloneNotSupportedException
		{
			// All fields are primitives, so the shallow copy from Object.clone is a complete,
			// independent copy.
			return super.clone();
		}
		
		/**
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == null)
				return false;
			if (!(o instanceof ZResDownLoad))
				return false;
			ZResDownLoad oo = (ZResDownLoad) o;
			return (oo.sizeHasDown == sizeHasDown && oo.sizeTotal == sizeTotal && oo.state == state);
		}
	};
	
	public static class ZStateLabel implements Cloneable, Serializable
	{
		private static final long serialVersionUID = -6123053144716471621L;
		
		boolean enableXreader = false;
		boolean enableLocal = false;
		String versionInfo = null;
		
		public boolean isEnableXreader()
		{
			return enableXreader;
		}
		public boolean isEnableLocal()
		{
			return enableLocal;
		}
		public String getVersionInfo()
		{
			return versionInfo;
		}
		
		@Override
		public ZRemoteInit.ZStateLabel clone() throws CloneNotSupportedException
		{
			// The copy shares the versionInfo String reference, and a String cannot change.
			return (ZStateLabel) super.clone();
		}
		
		/**
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o)
		{
			if (null == o)
				return false;
			if (!(o instanceof ZRemoteInit.ZStateLabel))
				return false;
			ZStateLabel oo = (ZRemoteInit.ZStateLabel) o;
			// The check oo == this decides at once. versionInfo matches when both are null or when
			// String.equals holds, so a null on one side and a non-null on the other gives false.
			return (oo == this || (this.enableXreader == oo.enableXreader && oo.enableLocal == this.enableLocal
					&& ((oo.versionInfo == this.versionInfo) || (oo.versionInfo != null && oo.versionInfo
							.equals(this.versionInfo)))));
		}
	}
	
	public static class ZStateLabelSet
	{
		private final ZStateLabel mLabel;
		
		public ZStateLabelSet(ZStateLabel label)
		{
			mLabel = label;
		}
		
		public ZStateLabelSet setEnableXreader(boolean enableXreader)
		{
			// Each setter skips the write when the builder wraps null and still returns this, so a
			// chain on a null label does nothing and zGet returns null.
			if (null != mLabel)
				mLabel.enableXreader = enableXreader;
			return this;
		}
		public ZStateLabelSet setEnableLocal(boolean enableLocal)
		{
			if (null != mLabel)
				mLabel.enableLocal = enableLocal;
			return this;
		}
		public ZStateLabelSet setVersionInfo(String versionInfo)
		{
			if (null != mLabel)
				mLabel.versionInfo = versionInfo;
			return this;
		}
		
		public ZStateLabel zGet()
		{
			return mLabel;
		}
	}
	
	public static class ZResDownLoadSet
	{
		final ZResDownLoad download;
		
		public ZResDownLoadSet(ZResDownLoad download)
		{
			this.download = download;
		}
		
		public ZResDownLoad zGet()
		{
			return download;
		}
		public ZResDownLoadSet setState(int state)
		{
			// These setters do not check for null as ZStateLabelSet does, so a builder made around
			// null throws NullPointerException on its first setter.
			download.state = state;
			return this;
		}
		public ZResDownLoadSet setSizeHasDown(long sizeHasDown)
		{
			download.sizeHasDown = sizeHasDown;
			return this;
		}
		public ZResDownLoadSet setSizeTotal(long sizeTotal)
		{
			download.sizeTotal = sizeTotal;
			return this;
		}
	}
	
	/**
	 * 获取当前状态标识
	 * zStateLabel
	 */
	public ZStateLabel zGetZStateLabel();
	
	/**
	 * 获取资源下载状态
	 */
	public ZResDownLoad zGetZResDownLoad();
	
	/**
	 * 功  能：获取当前信息的状态
	 */
	public ZModuleInitState zGetState();
	
	/**
	 * 获取用户信息
	 */
	public ZUserInfo zGetUserInfo();
	
	/**
	 * 立即发送消息，如果无法立即发送返回false，表示进入队列
	 * @param msg
	 */
	public boolean zSendMessageImmediately(zMessage_V1.zMessage msg);
	
	/**
	 * 删除所有用户消息
	 */
	public void zDeleteAllUserMessage();
	
	/**
	 * 统计新信息的条数
	 */
	public int zNewMessageCount();
	
	/**
	 * 清理所有新消息标志
	 */
	public void zCleanNewMessage();
	
	/**
	 * 获得用户相关消息
	 */
	public zMessage_V1.zMessage[] zGetUserMessages();
	
	/**
	 * 请求更新用户信息（如果无法请求，返回false）
	 */
	public boolean zSetUpdateUserInfo();
}
