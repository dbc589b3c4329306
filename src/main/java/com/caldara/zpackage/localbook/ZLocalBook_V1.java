/*
 * Carries a list of strings in its request and an empty response. The client fills the list with
 * zClientSetBook before sending, and the server reads it back with zServerGetBook after
 * zDeserialize. Both sides share the single mLocalBooks list inside mSRequest.
 */
package com.caldara.zpackage.localbook;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * 客户端把本地书籍列表发送给服务端
 *
 */
public class ZLocalBook_V1 extends zPackage {
	
	public static final String NAME="ZLocalBook_V1";
	
	private final SRequest mSRequest = new SRequest();
	private final zResponse mzResponse = new zResponse() {
		@Override
		public boolean zDeserialize(DataInputStream str) {
			return true;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			return true;
		}
	};
	
	private class SRequest extends zRequest{
		private final ArrayList<String> mLocalBooks = new ArrayList<String>();
		@Override
		public boolean zDeserialize(DataInputStream str) {
			try {
				mLocalBooks.clear();
				// Wire format is an int count followed by that many writeUTF strings. With cnt 2,
				// --cnt gives 1 and then 0, so two strings are read. A zero or negative count
				// reads nothing.
				int cnt = str.readInt();
				while(--cnt >=0){
					mLocalBooks.add(str.readUTF());
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			try {
				str.writeInt(mLocalBooks.size());
				for (String string : mLocalBooks) str.writeUTF(string);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	
	//server side, get the books sent by the client
	public String[] zServerGetBook(){
		return mSRequest.mLocalBooks.toArray(new String[mSRequest.mLocalBooks.size()]);
	}
	
	//client -> server , set book
	public void zClientSetBook(String[] v){
		// Clearing happens before the null check, so null or an empty array leaves an empty list,
		// which is sent as count 0.
		mSRequest.mLocalBooks.clear();
		if(v==null||v.length<=0) return;
		for (String string : v) mSRequest.mLocalBooks.add(string);
	}
	
	
	@Override
	public String zGetPackageName() {return NAME;}
	@Override
	public zRequest zGetRequestPackage() {return mSRequest;}
	@Override
	public zResponse zGetResponsePackage() {return mzResponse;}
}
