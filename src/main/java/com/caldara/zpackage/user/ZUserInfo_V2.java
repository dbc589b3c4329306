/*
 * Defines the request/response pair for the UserInfo_V2 exchange. The request carries no data. The
 * response carries the name, the login time as text, integration and moneyJiao in a fixed binary
 * order. Server-side setters fill the response, and client-side getters read it after
 * deserialization. The login time crosses the wire as a yyyy-MM-dd HH:mm:ss string.
 */
package com.caldara.zpackage.user;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZUserInfo_V2 extends zPackage {

	public static final String NAME = "UserInfo_V2";	
	private zSRequest mRequest = new zSRequest();
	private zSResponse mResponse = new zSResponse();
	
	
	public ZUserInfo_V2() {
		super();
	}
	
	class zSRequest extends zRequest {
		/**
		 * Both ends write and read zero bytes, so the request always succeeds.
		 */
		public boolean zSerialize(DataOutputStream dos) {
			return true;
		}
		public boolean zDeserialize(DataInputStream dis) {
			return true;
		}
	}
	
	class zSResponse extends zResponse {
		String username = "";
		String loginTime = "";
		long integration = 0;
		long moneyJiao = 0;
		
		public boolean zSerialize(DataOutputStream dos) {
			try {
				// The order must match zDeserialize exactly: two writeUTF strings, then two 8-byte
				// longs.
				dos.writeUTF(username);
				dos.writeUTF(loginTime);
				dos.writeLong(integration);
				dos.writeLong(moneyJiao);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		public boolean zDeserialize(DataInputStream dis) {
			try {
				// If a read fails partway, earlier fields are already overwritten, later ones keep
				// their old values, and false is returned.
				this.username = dis.readUTF();
				this.loginTime = dis.readUTF();
				this.integration = dis.readLong();
				this.moneyJiao = dis.readLong();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	
	// 客户端调用
	public String zClientGetUserName() {
		return mResponse.username;
	}
	
	public Date zClientGetLoginTime() {
		Date date = null;
		try {
			// Text that cannot be parsed prints the trace and returns null, which ZMyUserInfo then
			// stores as the login time.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mResponse.loginTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public long zClientGetIntegration() {
		return mResponse.integration;
	}
	
	public long zClientGetMoneyJiao() {
		return mResponse.moneyJiao;
	}
	
	
	//服务器调用
	
	public void zServerSetUserName(String info) {
		mResponse.username = info;
	}
	
	public void zServerSetLoginTime(Date loginTime) {
		// Uses the same pattern the client parses, each in its own default time zone, so both ends
		// need the same zone for the time to round-trip.
		mResponse.loginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginTime);
	}
	
	public void zServerSetIntegration(long integration) {
		mResponse.integration = integration;
	}
	
	public void zServerSetMoneyJiao(long moneyJiao) {
		mResponse.moneyJiao = moneyJiao;
	}
	
	
	public String zGetPackageName() {
		return NAME;
	}
	
	public zRequest zGetRequestPackage() {
		return mRequest;
	}
	
	public zResponse zGetResponsePackage() {
		return mResponse;
	}
	
}
