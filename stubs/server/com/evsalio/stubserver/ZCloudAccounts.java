// Stand-in for the app's cloud server: accounts (one per device, or per user name when the login
// carries one), their session tokens, and the messages stored and forwarded between them.
package com.evsalio.stubserver;

import com.caldara.zpackage.message.zMessage_V1;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ZCloudAccounts
{
	/** One user. Points: one per login and per message sent; balance in 0.1 yuan, 0 unless set. */
	public static final class Account
	{
		private final String mName;
		private final String mImei;
		private final String mToken;
		private volatile Date mLastLogin;
		private volatile int mLogins;
		private volatile long mPoints;
		private volatile long mBalanceJiao;

		Account(String name, String imei, String token)
		{
			mName = name;
			mImei = imei;
			mToken = token;
		}

		public String name()
		{
			return mName;
		}

		public String imei()
		{
			return mImei;
		}

		public String token()
		{
			return mToken;
		}

		public Date lastLogin()
		{
			return mLastLogin;
		}

		public int logins()
		{
			return mLogins;
		}

		public long points()
		{
			return mPoints;
		}

		public void setPoints(long points)
		{
			mPoints = points;
		}

		public long balanceJiao()
		{
			return mBalanceJiao;
		}

		public void setBalanceJiao(long jiao)
		{
			mBalanceJiao = jiao;
		}
	}

	private static final class Stored
	{
		final zMessage_V1.zMessage msg;
		boolean delivered;

		Stored(zMessage_V1.zMessage msg)
		{
			this.msg = msg;
		}
	}

	private final Map<String, Account> mByName = new HashMap<String, Account>();
	private final Map<String, Account> mByImei = new HashMap<String, Account>();
	private final Map<String, Account> mByToken = new HashMap<String, Account>();
	private final List<Stored> mMessages = new ArrayList<Stored>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mLastMessageId = 0;

	/** Signs in: the named user, else the device's user; created when unknown. */
	synchronized Account zLogin(String username, String imei)
	{
		username = username == null ? "" : username.trim();
		imei = imei == null ? "" : imei;
		Account a = username.length() > 0 ? mByName.get(username) : mByImei.get(imei);
		if (a == null)
		{
			String name = username.length() > 0 ? username : zNewName(imei);
			a = new Account(name, imei, zNewToken());
			mByName.put(name, a);
			mByToken.put(a.mToken, a);
			if (!mByImei.containsKey(imei))
			{
				mByImei.put(imei, a);
			}
		}
		a.mLastLogin = new Date();
		a.mLogins++;
		a.mPoints++;
		return a;
	}

	private String zNewName(String imei)
	{
		String digits = imei.replaceAll("[^0-9A-Za-z]", "");
		String base = "reader" + (digits.length() > 6 ? digits.substring(digits.length() - 6) : digits);
		String name = base;
		for (int i = 2; mByName.containsKey(name); i++)
		{
			name = base + "-" + i;
		}
		return name;
	}

	private String zNewToken()
	{
		String token;
		do
		{
			byte[] b = new byte[16];
			mRandom.nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
			{
				sb.append(String.format("%02x", x & 0xff));
			}
			token = sb.toString();
		}
		while (mByToken.containsKey(token));
		return token;
	}

	/** The user behind a session token, or null. */
	public synchronized Account byToken(String token)
	{
		return token == null ? null : mByToken.get(token);
	}

	public synchronized Account byName(String name)
	{
		return mByName.get(name);
	}

	public synchronized List<Account> all()
	{
		return new ArrayList<Account>(mByName.values());
	}

	/**
	 * Stores the messages a user sends (sender = that user when known) and returns, once each,
	 * the stored messages addressed to that user.
	 */
	synchronized zMessage_V1.zMessage[] zExchange(Account user, zMessage_V1.zMessage[] sent)
	{
		if (sent != null)
		{
			for (zMessage_V1.zMessage m : sent)
			{
				if (m == null)
				{
					continue;
				}
				String sender = user != null ? user.mName : m.zSender;
				zStore(m.zReceiver.trim(), sender, m.zReplyId, m.zGetSendDate(), m.zMessage);
				if (user != null)
				{
					user.mPoints++;
				}
			}
		}
		List<zMessage_V1.zMessage> out = new ArrayList<zMessage_V1.zMessage>();
		if (user != null)
		{
			for (Stored s : mMessages)
			{
				if (!s.delivered && s.msg.zReceiver.equals(user.mName))
				{
					s.delivered = true;
					out.add(s.msg);
				}
			}
		}
		return out.toArray(new zMessage_V1.zMessage[out.size()]);
	}

	private zMessage_V1.zMessage zStore(String receiver, String sender, int replyId, Date date, String text)
	{
		zMessage_V1.zMessage msg = new zMessage_V1.zMessage(++mLastMessageId, receiver, sender, replyId, date, text);
		mMessages.add(new Stored(msg));
		return msg;
	}

	/** Queues a message for a user, as if another user had sent it; returns it with its id. */
	public synchronized zMessage_V1.zMessage post(String sender, String receiver, String text)
	{
		return zStore(receiver, sender, 0, new Date(), text);
	}

	/** Every message stored so far (sent by clients or posted), in arrival order. */
	public synchronized List<zMessage_V1.zMessage> messages()
	{
		List<zMessage_V1.zMessage> out = new ArrayList<zMessage_V1.zMessage>();
		for (Stored s : mMessages)
		{
			out.add(s.msg);
		}
		return out;
	}
}
