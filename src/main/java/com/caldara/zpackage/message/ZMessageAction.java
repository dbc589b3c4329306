/*
 * Keeps user messages in three persisted lists and exchanges them with a server. ZLogMessage
 * subclasses hold the outgoing queue, the message history and the unread messages; each loads on
 * construction and saves on every change. The outgoing queue also picks up crash log files when it
 * is built. MYStation ticks once a second through a Handler and sends when the queue has messages
 * or sixty ticks have passed. On success the sent batch leaves the queue, received messages go
 * into history and unread, a sound plays and the listener is told. Static methods act on the same
 * stored lists without a live instance.
 */
package com.caldara.zpackage.message;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.dravono.ZLog;
import com.evsalio.activity.d.R;
import com.caldara.terminal.io.zIO;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;
import com.caldara.zpackage.base.zPackageDef;
import com.caldara.zpackage.message.zMessage_V1.zMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 站内行,管理用户站内信服务类，包括获取信件、发送和保存信件|A station legal action class, that manage message sending, receipt and storage
 */
public class ZMessageAction {

	/**
	 * Called with the batch just received from the server, on mHanderProc's thread.
	 */
	public interface ZMessageActionEvent {
		public void zOnReceiveNewMessage(zMessage[] messages);
	}

	/**
	 * 等待发送的信件|Messages waiting to be sent
	 */
	static class ZSendWaitMessages extends ZLogMessage {
		/**
		 * 版本号|Version number
		 * */
		private static final long serialVersionUID = 3339416806162992116L;

		/**
		 * The ZLogMessage constructor has already loaded the saved queue, so the zAdd below adds
		 * to it and saves at once.
		 */
		public ZSendWaitMessages() {
			// 判断是否有发生的错误，并发生出去
			if (zIO.zGetCrashExceptiionPath() != null) {
				File logfile = new File(zIO.zGetCrashExceptiionPath());
				File[] errFiles = logfile.listFiles();
				if (errFiles != null && errFiles.length > 0) {
					// 需要上报
					StringBuilder logmsg = new StringBuilder("");
					FileReader fr;
					for (File lf : errFiles) {
						// Non-files and files over 8192 bytes are skipped without being read or
						// deleted.
						if (lf != null && lf.isFile() && lf.length() <= 8192) {
							// 累计超过512k就停止|stop once the collected log exceeds 512K
							if (logmsg.length() > 524288) {
								break;
							}
							logmsg.append(lf.getName());
							logmsg.append("\n");
							try {
								fr = new FileReader(lf);
								// 读取文件内容
								BufferedReader br = null;
								try {
									br = new BufferedReader(fr);
									String line = "";
									while ((line = br.readLine()) != null) {
										logmsg.append(line);
										logmsg.append("\n");
									}
									br.close();
									fr.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							logmsg.append("\n");
							// 删除文件
							lf.delete();
							// The whole text gathered so far is logged after each file, so earlier
							// files appear again in later entries.
							ZLog.error(logmsg.toString());
						}
					}
					// All reported files go into one message addressed to supportInbox at the
					// front of the queue; with no qualifying file nothing is queued.
					if (logmsg.length() > 0) {
						zMessage msg = new zMessage(0, "supportInbox",
								null, 0, null, logmsg.toString());
						zAdd(msg);
					}
				}
			}
		}
	};

	static class ZUserMessages extends ZLogMessage {
		private static final long serialVersionUID = -2223449203373906098L;

		public ZUserMessages() {
		}
	};

	static class ZUserNewMessages extends ZLogMessage {
		private static final long serialVersionUID = 1484115323880974769L;

		public ZUserNewMessages() {
			// 未读留言
		}
	};

	/**
	 * Holds one message list persisted through zObject2 under the subclass's simple name, so each
	 * subclass has its own store and fresh instances of the same class load the same one.
	 */
	static class ZLogMessage implements Serializable {
		private static final long serialVersionUID = 1944420577929146056L;
		private final ArrayList<zMessage> mItems;// 保存的对象

		public ZLogMessage() {
			@SuppressWarnings("unchecked")
			ArrayList<zMessage> ti = (ArrayList<zMessage>) zObject2.zLoad(getClass().getSimpleName(), null);
			// When nothing is loaded an empty list is used, so mItems is never null.
			if (ti == null) {
				ti = new ArrayList<zMessage>();
			}
			mItems = ti;
		}

		/**
		 * 获取列表|Get the list, or null if it is empty
		 * */
		public synchronized zMessage[] zGetMessages() {
			// An empty list gives null rather than an empty array; otherwise a copied array in
			// list order, newest first.
			if (mItems.size() <= 0) {
				return null;
			}
			return mItems.toArray(new zMessage[mItems.size()]);
		}

		/**
		 * 向则列表加私信内容|To list to add a private letter content
		 * */
		public synchronized void zAdd(zMessage msg) {
			if (msg != null) {
				// New items go to index 0, so lists are ordered newest first; each change is
				// written out at once.
				mItems.add(0, msg);
				zSave(mItems);
			}
		}

		public synchronized void zDeleteMessage(zMessage msg) {
			if (msg != null) {
				// Removes the first element equal to msg; if none matches, nothing is removed but
				// the list is still saved.
				mItems.remove(msg);
				zSave(mItems);
			}
		}

		/**
		 * 删除则列表所有元素|Delete all elements of the list
		 * */
		public synchronized void zDeleteAll() {
			mItems.clear();
			zSave(mItems);
		}

		private void zSave(ArrayList<zMessage> items) {
			// 放在另一个类里，写文件
			if (null != items) {
				// 序列化保存
				zObject2.zSave(getClass().getSimpleName(), items, null);
			}
		}
	}

	/**
	 * 内部事件类|Data logic class of this action
	 */
	class MYStation extends zCommStation {

		/**
		 * True from the start of a send until CallBack finishes; while set, ticks only reschedule
		 * and new sends are refused.
		 */
		private volatile boolean mIsSending = false;
		/**
		 * Counts idle one-second ticks since the last send; starting at 60 makes the first tick,
		 * taking it to 61, send at once.
		 */
		private volatile int mTimeS = 60;
		/**
		 * The batch taken from the queue for the send in progress, kept so exactly those messages
		 * can be removed on success.
		 */
		private volatile zMessage[] mMessageSend = null; // 正在发送的东西

		public MYStation(Context context) {

			super(context, new zMessage_V1());

			// 建立一个定时器，1秒运行一次
			mHandler.sendEmptyMessage(0);

		}

		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Once zClose sets mMYStation to null, no further tick is scheduled and the loop
				// ends.
				if (mMYStation != null) {
					if (mIsSending) {
						mHandler.sendEmptyMessageDelayed(0, 1000);
					} else {
						mTimeS += 1;
						zMessage[] msgs = mZSendWaitMessages.zGetMessages();
						// A send runs when the queue holds messages or 60 idle ticks have passed;
						// e.g. after a send resets mTimeS to 0, an empty queue is polled again on
						// the 60th tick.
						if ((msgs != null && msgs.length > 0)
								|| mTimeS >= 60) {
							mMYStation.zSendPackage();
						}
						mHandler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			}
		};

		// 回调用handler调回方法
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// 回调方法
			if (mZMessageActionEvent != null) {
				// With a listener, handling is posted to mHanderProc so the listener runs on that
				// handler's thread; without one, the result is handled on the calling thread.
				mHanderProc.sendEmptyMessage(ErrId);
			} else {
				CallBack(ErrId);
				mIsSending = false;
			}
		}

		private final Handler mHanderProc = new Handler() {
			// 接收消息 | receive a message
			@Override
			public void handleMessage(Message msg) {
				CallBack(msg.what);
				mIsSending = false;
			}
		};

		protected void CallBack(int errId) {
			// The outgoing batch is cleared from the package whether the send worked or not.
			mPack.zClientSetMessage((zMessage[]) null);
			if (zPackageDef.zOK == errId) {
				// Only on zOK are the sent messages removed from the queue, each matched by
				// equals.
				if (mMessageSend != null) {
					for (zMessage smsg : mMessageSend) {
						mZSendWaitMessages.zDeleteMessage(smsg);
					}
					mMessageSend = null;
				}

				// 收到的数据包
				zMessage[] msgs = mPack.zClientGetMessage();
				if (msgs != null && msgs.length > 0) {
					// 收到信息
					if (mContext != null) {
						if (mMediaPlayer != null) {
							// Any earlier player is released before a new one is made, so at most
							// one notification player is held.
							mMediaPlayer.reset();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
						mMediaPlayer = MediaPlayer.create(mContext,
								R.raw.new_message);
						if (mMediaPlayer != null) {
							mMediaPlayer.start();
						}
					}
					// Each received message goes into both the history and the unread list.
					for (zMessage msg : msgs) {
						mZUserMessages.zAdd(msg);
						mZUserNewMessages.zAdd(msg);
					}

					if (mZMessageActionEvent != null) {
						// 如果有事件
						mZMessageActionEvent.zOnReceiveNewMessage(msgs);
					}
				}
			} else {
				// The batch stays queued, and the next send takes it again.
				mMessageSend = null;
			}
		}

		/**
		 * Casts the package held by the base class, which is the zMessage_V1 given to super.
		 */
		private final zMessage_V1 mPack = (zMessage_V1) mPackage;// 定义一个私有的包

		/**
		 * 确认发送|definitely send 
		 * */
		@Override
		public boolean OnSendMsg(int PackageID, String PackageName) {

			// While a send is in progress this returns false; otherwise it claims the flag, resets
			// the tick count and puts the current queue, or null when empty, into the package.
			if (mIsSending) {
				return false;
			} else {
				mIsSending = true;
				mTimeS = 0;
				mMessageSend = mZSendWaitMessages.zGetMessages();

				if (mMessageSend != null && mMessageSend.length > 0) {
					mPack.zClientSetMessage(mMessageSend);
				} else {
					mPack.zClientSetMessage((zMessage[]) null);
				}

				return true;
			}
		}

		// 发送数据包
		@Override
		public int zSendPackage() {
			// The tick count is reset even when the call is refused; a send starts only when idle
			// with no batch pending, otherwise -1 is returned.
			mTimeS = 0;
			if (!mIsSending && mMessageSend == null) {
				// 当本地记录的发送包，为空时，并且未发送过，根据mZSendWaitMessages判断
				mMessageSend = mZSendWaitMessages.zGetMessages();

				if (mMessageSend != null && mMessageSend.length > 0) {
					mPack.zClientSetMessage(mMessageSend);
				} else {
					mPack.zClientSetMessage((zMessage[]) null);
				}

				mIsSending = true;
				return super.zSendPackage();
			}
			return -1;
		}

	}

	private final Context mContext;// 上下文

	//函数接口
	private volatile ZMessageActionEvent mZMessageActionEvent = null;
	/**
	 * 设置receive message 回调函数|set receive message call event
	 * */
	public void zSetZMessageActionEvent(ZMessageActionEvent event) {
		// The value also decides in OnCallBack whether results go through mHanderProc or are
		// handled directly.
		mZMessageActionEvent = event;
	}

	// 等待发送的信件
	private final ZSendWaitMessages mZSendWaitMessages = new ZSendWaitMessages();

	// 保存聊天记录
	private final ZUserMessages mZUserMessages = new ZUserMessages();

	private final ZUserNewMessages mZUserNewMessages = new ZUserNewMessages();
	
	private MYStation mMYStation = null;

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Building the station starts its one-second tick loop at once.
	 */
	public ZMessageAction(Context context) {
		mContext = context;
		//通信类
		mMYStation = new MYStation(mContext);
	}
	
	/**关闭资源|close resource*/
	public void zClose()
	{
		// The listener is cleared first so later results are handled without notifying it.
		mZMessageActionEvent = null;
		if(null != mMediaPlayer)
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if(null != mMYStation)
		{
			mMYStation.zRelease();
			mMYStation = null;
		}
	}

	/**
	 * 获取信息列表|Get a list of local information
	 * */
	public static zMessage[] zSaticGetUserMessages() {
		// Static variants load a fresh instance from the same stored list on each call, so they
		// work without a ZMessageAction.
		return new ZUserMessages().zGetMessages();
	}

	/**
	 * 删除信息列表|delete a list of local information
	 * */
	public static void zSaticDeleteAllUserMessage() {
		new ZUserMessages().zDeleteAll();
	}

	/**
	 * 发送信息列表|send a list of information to server
	 * */
	public static void zSaticSendMessage(zMessage msg) {
		// The message is queued for sending and also added to history; a running station's next
		// tick sees a non-empty queue and sends.
		new ZSendWaitMessages().zAdd(msg);
		new ZUserMessages().zAdd(msg);
	}

	public static int zStaticNewMessageCount() {
		zMessage[] msgNews = new ZUserNewMessages().zGetMessages();
		// zGetMessages gives null for an empty list, counted here as 0.
		if (msgNews != null) {
			return msgNews.length;
		} else {
			return 0;
		}
	}

	/**
	 * 清理新信息|the new message only receive from here , don't clear it except you have
	 * finish to that .
	 * */
	public static void zSaticCleanNewMessage() {
		new ZUserNewMessages().zDeleteAll();
	}

	/**
	 * 获取信息列表|Get a list of local information
	 * */
	public zMessage[] zGetUserMessages() {
		return mZUserMessages.zGetMessages();
	}

	/**
	 * 删除信息列表|delete a list of local information
	 * */
	public void zDeleteAllUserMessage() {
		mZUserMessages.zDeleteAll();
	}

	/**
	 * 发送信息列表|send a list of information to server
	 * */
	public void zSendMessage(zMessage msg) {
		// The queued message is sent on the next tick because the queue is then non-empty.
		mZSendWaitMessages.zAdd(msg);
		mZUserMessages.zAdd(msg);
	}

	public int zNewMessageCount() {
		zMessage[] msgNews = mZUserNewMessages.zGetMessages();
		if (msgNews != null) {
			return msgNews.length;
		} else {
			return 0;
		}
	}

	/**
	 * 清理新信息|the new message only receive from here , don't clear it except you have
	 * finish to that .
	 * */
	public void zCleanNewMessage() {
		mZUserNewMessages.zDeleteAll();
	}
}
