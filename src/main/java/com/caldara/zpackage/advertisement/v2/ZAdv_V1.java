/*
 * Carries one request/response exchange, each half encoded on Data streams as an int count
 * followed by that many byte-tagged entries. The client fills the request with zClientSetInput: a
 * Wi-Fi flag, seconds since the last play, held ids, the id being fetched and played records. The
 * server reads it back through the zServer getters, answers with zServerSetInput, and the client
 * reads the answer through the zClient getters. Each inner message object is both the data holder
 * and the monitor that guards it. Fields left at -1, null or an empty array are left out of the
 * encoding and read back as those defaults.
 */
package com.caldara.zpackage.advertisement.v2;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ZAdv_V1 extends zPackage {
	public final static String NAME = "ZAdv_V1";

	/**
	 * One played record: the play time in epoch milliseconds and an id, with a remark that is
	 * never null.
	 */
	public static class ZADVBack implements Serializable {

		private static final long serialVersionUID = -1025176790450543486L;
		public final long playtime;
		public final int idd;
		public final String remark;
		
		/**
		 * A null remark is stored as "" so that writeUTF in the request encoding always has a
		 * string to write.
		 */
		public ZADVBack(long playtime,int idd,String remark) {
			this.playtime = playtime;
			this.idd = idd;
			this.remark = remark == null ? "":remark;
		}
		/**
		 * Stamps the record with the current time and an empty remark.
		 */
		public ZADVBack(int idd){
			this.playtime = System.currentTimeMillis();
			this.idd = idd;
			this.remark = "";
		}
		
		
		
		@Override
		public boolean equals(Object o) {
			if(o==null)
				return super.equals(o);
			if(!(o instanceof ZADVBack))
				return super.equals(o);
			if(this == o)
				return super.equals(o);
			ZADVBack d = (ZADVBack)o;
			return this.idd == d.idd && this.playtime == d.playtime;
		}
		@Override
		public String toString() {
			return this.idd+" " + new Date(this.playtime).toString() + " " + this.remark;
		}

		
	}
	
	/**
	 * Pairs an id with a URL string; it is sent in the response under R_UF.
	 */
	public static class ZADDOWN implements Serializable {
		private static final long serialVersionUID = -5120540753335396964L;
		
		public final int idd;
		public final String url;
		
		public ZADDOWN(int idd,String url){
			this.idd = idd;
			this.url = url;
		}
		
		
		@Override
		public boolean equals(Object o) {
			if(o==null)
				return super.equals(o);
			if(this == o)
				return super.equals(o);
			if(!(o instanceof ZADDOWN))
				return super.equals(o);
			ZADDOWN d = (ZADDOWN)o;
			if(d.idd != this.idd)
				return super.equals(o);
			boolean b = (this.url == null && d.url == null) || (this.url != null && this.url.equals(d.url));
			if(!b)
				return super.equals(o);
			return true;
		}
		
		@Override
		public String toString() {
			return this.idd+":"+this.url;
		}
	}
	
	/**
	 * Request entry tags, each written as one byte before that entry's value.
	 */
	public final static byte	Q_DW	= 0x01;
	public final static byte	Q_PL	= 0x02;
	public final static byte	Q_DE	= 0x03;
	public final static byte	Q_TI	= 0x04;
	public final static byte	Q_DT	= 0x05;
	public final static byte	Q_AB	= 0x06;
	
	/**
	 * Response entry tags. The response's played list is tagged with Q_AB (6), which does not
	 * clash with these values 1 to 5.
	 */
	public final static byte	R_UF	= 0x01;
	public final static byte	R_AD	= 0x02;
	public final static byte	R_HA	= 0x03;
	public final static byte	R_DW	= 0x04;
	public final static byte	R_AB	= 0x05;
	
	/**
	 * 请求和响应包
	 */
	private final szRequest			mRequest	= new szRequest();
	/**
	 * The getters and setters below lock on these same objects, which zReset and zSerialize also
	 * lock on, so reads never interleave with a reset or an encode.
	 */
	private final szResponse		mResponse	= new szResponse();

	public void zClientReset(){
		this.mRequest.zReset();
	}
	public void zClientSetInput(boolean dw,long lastAdvPlayTime,int[] rddAdsHas,int iddDowning,ZADVBack[] ids){
		// Clears every field before the new values are set, so an omitted input reads as its
		// default rather than as a stale value.
		this.mRequest.zReset();
		synchronized(this.mRequest){
			this.mRequest.mIsOnWiFi = dw;
			if(lastAdvPlayTime > 0){
				// The value is converted to whole seconds. A play that happened 90,500 ms ago
				// gives 90, and 0 is still sent because the encoder checks >= 0.
				this.mRequest.mTimeSAdLastPlay = (int) ((System.currentTimeMillis() - lastAdvPlayTime) / 1000);
			}else{
				this.mRequest.mTimeSAdLastPlay = -1;
			}
			// The arrays are kept by reference, so changes the caller makes before encoding are
			// sent.
			this.mRequest.mIddAdsHas = rddAdsHas;
			this.mRequest.mIddAdDowning = iddDowning;
			this.mRequest.mIddAdsPlayed = ids;

		}
	}
	
	/**
	 * These server-side getters return what zDeserialize decoded; an absent entry gives false, -1
	 * or null.
	 */
	public boolean zServerIsOnWifi(){
		synchronized(this.mRequest){
			return this.mRequest.mIsOnWiFi;
		}
	}
	public int zServerGetSAfterLastAdvPlay(){
		synchronized(this.mRequest){
			return this.mRequest.mTimeSAdLastPlay;
		}
	}
	public int[] zServerGetIdds(){
		synchronized(this.mRequest){
			return this.mRequest.mIddAdsHas;
		}
	}
	public int zServerGetIddsDowning(){
		synchronized(this.mRequest){
			return this.mRequest.mIddAdDowning;
		}
	}
	public ZADVBack[] zServerGetAdvBack(){
		synchronized(this.mRequest){
			return this.mRequest.mIddAdsPlayed;
		}
	}
	
	/**
	 * Pass null, -1 or an empty array for any entry that should not be sent.
	 */
	public void zServerSetInput(ZADDOWN addo,int playidd,int[] iddsdel,int title,int dmin,ZADVBack[] ids){
		this.mResponse.zReset();
		synchronized(this.mResponse){
			this.mResponse.mZADDOWN = addo;
			this.mResponse.mPlayIdd = playidd;
			this.mResponse.mIddsDel = iddsdel;
			this.mResponse.mIddTitle = title;
			this.mResponse.mMinDefault = dmin;
			this.mResponse.mIddAdsPlayed = ids;
		}
	}
	
	public ZADVBack[] zClientGetAdsBack(){
		synchronized(this.mResponse){
			return this.mResponse.mIddAdsPlayed;
		}
	}
	public int zClientGetMinAdUnNet(){
		synchronized(this.mResponse){
			return this.mResponse.mMinDefault;
		}
	}
	public int zClientGetTitle(){
		synchronized(this.mResponse){
			return this.mResponse.mIddTitle;
		}
	}
	public int[] zClientGetIddsDel(){
		synchronized(this.mResponse){
			return this.mResponse.mIddsDel;
		}
	}
	public int zClientGetIddPlaying(){
		synchronized(this.mResponse){
			return this.mResponse.mPlayIdd;
		}
	}
	public ZADDOWN zClientGetADDown(){
		synchronized(this.mResponse){
			return this.mResponse.mZADDOWN;
		}
	}

	/**
	 * the package's name
	 */
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	/**
	 * get zrequest instance
	 */
	@Override
	public zRequest zGetRequestPackage() {
		return this.mRequest;
	}

	/**
	 * get zresponse instance
	 */
	@Override
	public zResponse zGetResponsePackage() {
		return this.mResponse;
	}

	class szRequest extends zRequest {
		
		boolean mIsOnWiFi;
		int	mTimeSAdLastPlay;		//服务器把时间转换为秒就够用了
		int[] mIddAdsHas;
		int	mIddAdDowning;
		ZADVBack[] mIddAdsPlayed;
		
		szRequest(){
			this.mIsOnWiFi = false;
			this.mTimeSAdLastPlay = -1;
			this.mIddAdsHas = null;
			this.mIddAdDowning = -1;
			this.mIddAdsPlayed = null;
		}
		
		public synchronized void zReset(){
			this.mIsOnWiFi = false;
			this.mTimeSAdLastPlay = -1;
			this.mIddAdsHas = null;
			this.mIddAdDowning = -1;
			this.mIddAdsPlayed = null;
		}

		@Override
		public boolean zDeserialize(DataInputStream dis) {
			// Resets first so that tags missing from the stream leave their defaults.
			this.zReset();
			
			try {
				int ncmds = dis.readInt();
				// szRequest.this is the same object as this, the lock that the outer getters use.
				synchronized (szRequest.this) {
					// Reads exactly ncmds entries. A repeated tag overwrites the earlier value.
					while (ncmds-- > 0) {
						byte cmd = dis.readByte();
						switch (cmd) {
						case Q_DW:
							this.mIsOnWiFi = true;
							break;
						case Q_PL:
							this.mTimeSAdLastPlay = dis.readInt();
							break;
						case Q_DE:
							int n = dis.readInt();
							// A negative count rejects the message, but fields decoded before it
							// stay set.
							if(n < 0)
								return false;
							// The list grows only as ints are actually read, so a huge count ends
							// with an IOException at end of stream instead of a large up-front
							// allocation.
							ArrayList<Integer> has = new ArrayList<Integer>();
							for(int i=0;i < n;i++){
								has.add(dis.readInt());
							}
							this.mIddAdsHas = new int[has.size()];
							for(int i=0;i < this.mIddAdsHas.length;i++){
								this.mIddAdsHas[i] = has.get(i);
							}
							break;
						case Q_TI:
							this.mIddAdDowning = dis.readInt();
							break;
						case Q_DT:
							n = dis.readInt();
							if(n < 0)
								return false;
							ArrayList<ZADVBack> played = new ArrayList<ZADVBack>();
							for(int i=0;i < n;i++){
								long time = dis.readLong();
								int idd = dis.readInt();
								String remark = dis.readUTF();
								played.add(new ZADVBack(time, idd,remark));
							}
							this.mIddAdsPlayed = played.toArray(new ZADVBack[played.size()]);
							break;
						default:
							// An unknown tag ends parsing with false and leaves the rest of the
							// entry unread.
							return false;
						}
					}// while
				}// synchronized
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public synchronized boolean zSerialize(DataOutputStream dos) {
			boolean ok = true;
			int ncmds = 0;
			if(this.mIsOnWiFi)
				ncmds++;
			if(this.mTimeSAdLastPlay >= 0)
				ncmds++;
			// An empty array is not sent, so the receiver sees null rather than a zero-length
			// array.
			if(this.mIddAdsHas != null && this.mIddAdsHas.length > 0)
				ncmds++;
			if(this.mIddAdDowning >= 0)
				ncmds++;
			if(this.mIddAdsPlayed != null && this.mIddAdsPlayed.length > 0)
				ncmds++;
			
			try {
				// Example: Wi-Fi on, 90 seconds and held ids {3,7} give int 3, byte 1, byte 2 with
				// int 90, then byte 3 with int 2, int 3, int 7.
				dos.writeInt(ncmds);
				if(this.mIsOnWiFi){
					dos.writeByte(Q_DW);
				}
				if(this.mTimeSAdLastPlay >= 0){
					dos.writeByte(Q_PL);
					dos.writeInt(this.mTimeSAdLastPlay);
				}
				if(this.mIddAdsHas != null && this.mIddAdsHas.length > 0){
					dos.writeByte(Q_DE);
					dos.writeInt(this.mIddAdsHas.length);
					for(int idd:this.mIddAdsHas){
						dos.writeInt(idd);
					}
				}
				if(this.mIddAdDowning >= 0){
					dos.writeByte(Q_TI);
					dos.writeInt(this.mIddAdDowning);
				}
				if(this.mIddAdsPlayed != null && this.mIddAdsPlayed.length > 0){
					dos.writeByte(Q_DT);
					dos.writeInt(this.mIddAdsPlayed.length);
					for(ZADVBack adb:this.mIddAdsPlayed){
						dos.writeLong(adb.playtime);
						dos.writeInt(adb.idd);
						dos.writeUTF(adb.remark);
					}
				}
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
			return ok;
		}

	}

	class szResponse extends zResponse {
		
		public ZADDOWN mZADDOWN;
		int mPlayIdd;
		int[] mIddsDel;
		int	mIddTitle;
		int mMinDefault;
		ZADVBack[] mIddAdsPlayed;
		
		szResponse(){
			this.mZADDOWN = null;
			this.mPlayIdd = -1;
			this.mIddsDel = null;
			this.mIddTitle = -1;
			this.mMinDefault = -1;
			this.mIddAdsPlayed = null;
		}
		
		public synchronized void zReset(){
			this.mZADDOWN = null;
			this.mPlayIdd = -1;
			this.mIddsDel = null;
			this.mIddTitle = -1;
			this.mMinDefault = -1;
			this.mIddAdsPlayed = null;
		}

		@Override
		public boolean zDeserialize(DataInputStream dis) {
			// Resets first so absent tags read back as null or -1; the lock is taken on this same
			// object before the count is read.
			this.zReset();
			boolean ok = true;
			try {
				synchronized (szResponse.this) {
					int ncmds = dis.readInt();
					while (ncmds-- > 0) {
						byte cmd = dis.readByte();
						switch (cmd) {
						case R_UF:
							int idd = dis.readInt();
							String url = dis.readUTF();
							this.mZADDOWN = new ZADDOWN(idd, url);
							break;
						case R_AD:
							this.mPlayIdd = dis.readInt();
							break;
						case R_HA:
							int n = dis.readInt();
							// As in the request, a negative count returns false and leaves earlier
							// fields set.
							if(n < 0)
								return false;
							ArrayList<Integer> del = new ArrayList<Integer>();
							for(int i=0;i < n;i++){
								del.add(dis.readInt());
							}
							this.mIddsDel = new int[del.size()];
							for(int i=0;i < this.mIddsDel.length;i++){
								this.mIddsDel[i] = del.get(i);
							}
							break;
						case R_DW:
							this.mIddTitle = dis.readInt();
							break;
						case R_AB:
							this.mMinDefault = dis.readInt();
							break;
						// The response's played list uses the Q_AB tag and carries only time and
						// id, with no remark.
						case Q_AB:
							n = dis.readInt();
							if(n < 0)
								return false;
							ArrayList<ZADVBack> played = new ArrayList<ZADVBack>();
							for(int i=0;i < n;i++){
								long time = dis.readLong();
								idd = dis.readInt();
								// The remark is not on the wire, so it becomes ""; equals ignores
								// the remark, so these records still match the client's originals.
								played.add(new ZADVBack(time, idd, ""));
							}
							this.mIddAdsPlayed = played.toArray(new ZADVBack[played.size()]);
							break;
						default:
							return false;
						}
					}// while
				}// synchronized
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
			return ok;
		}

		@Override
		public synchronized boolean zSerialize(DataOutputStream dos) {
			boolean ok = true;
			
			int ncmds = 0;
			if(this.mZADDOWN != null){
				ncmds++;
			}
			if(this.mPlayIdd >= 0){
				ncmds++;
			}
			if(this.mIddsDel != null && this.mIddsDel.length > 0){
				ncmds++;
			}
			if(this.mIddTitle >= 0){
				ncmds++;
			}
			// Zero is a real value here and is sent; only negative values are left out.
			if(this.mMinDefault >= 0){
				ncmds++;
			}
			if(this.mIddAdsPlayed != null && this.mIddAdsPlayed.length > 0){
				ncmds++;
			}
			try {
				dos.writeInt(ncmds);
				if(this.mZADDOWN != null){
					dos.writeByte(R_UF);
					dos.writeInt(this.mZADDOWN.idd);
					dos.writeUTF(this.mZADDOWN.url);
				}
				if(this.mPlayIdd >= 0){
					dos.writeByte(R_AD);
					dos.writeInt(this.mPlayIdd);
				}
				if(this.mIddsDel != null && this.mIddsDel.length > 0){
					dos.writeByte(R_HA);
					dos.writeInt(this.mIddsDel.length);
					for ( int idd:this.mIddsDel ){
						dos.writeInt(idd);
					}
				}
				if(this.mIddTitle >= 0){
					dos.writeByte(R_DW);
					dos.writeInt(this.mIddTitle);
				}
				if(this.mMinDefault >= 0){
					dos.writeByte(R_AB);
					dos.writeInt(this.mMinDefault);
				}
				if(this.mIddAdsPlayed != null && this.mIddAdsPlayed.length > 0){
					dos.writeByte(Q_AB);
					dos.writeInt(this.mIddAdsPlayed.length);
					// Each record is written as a long then an int, the same order zDeserialize
					// reads them back.
					for(ZADVBack adb:this.mIddAdsPlayed){
						dos.writeLong(adb.playtime);
						dos.writeInt(adb.idd);
					}
				}
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
			return ok;
		}

	}

}
