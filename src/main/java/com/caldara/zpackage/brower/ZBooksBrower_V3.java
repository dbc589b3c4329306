/*
 * Carries a channel-browse exchange. The request sends three version numbers and a directory
 * string. The response returns SubResponse records, each echoing the requested version and
 * directory beside the current ones, plus an end flag and name/introduction items. The server
 * fills the response with zServerSetResponse and the client reads the deserialized array with
 * zClientGetResponse; each zDeserialize must read fields in the order its zSerialize writes them.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ZBooksBrower_V3 extends zPackage{
	
	public final static String NAME = "zBB_V3";
	
	public final static String zChannelLatest = "/0/0";
	public final static String zChannelRecommend = "/0/1";
	
	private final sResponse response;
	private final sRequest request;
	
	public ZBooksBrower_V3(){
		response = new sResponse();
		request = new sRequest();
	}
	
	/**
	 * Returns the stored array itself. It is null when no sub-responses were set or when a count
	 * of zero or less was read.
	 */
	public SubResponse[] zClientGetResponse(){
		return response.mSubResponse;
	}
	
	public void zServerSetResponse(final SubResponse res[]){
		response.mSubResponse = res;
	}
	
	@Override
	public zRequest zGetRequestPackage() {
		return request;
	}

	@Override
	public zResponse zGetResponsePackage() {
		return response;
	}

	@Override
	public String zGetPackageName() {
		return NAME;
	}

	public final class sRequest extends zPackage.zRequest{
		
		public long mVersionInfo = 0;
		public long mVersionChannelLatest = 0;
		public long mVersionChannelRecommend = 0;
		public String mDirBrower = "/";

		@Override
		public boolean zDeserialize(DataInputStream dis) {
			boolean zIsSuccess = false;
			try{
				mVersionInfo = dis.readLong();
				mVersionChannelLatest = dis.readLong();
				mVersionChannelRecommend = dis.readLong();
				mDirBrower = dis.readUTF();
				zIsSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return zIsSuccess;
		}

		@Override
		public boolean zSerialize(DataOutputStream dos) {
			boolean zIsSuccess = false;
			try {
				dos.writeLong(mVersionInfo);
				dos.writeLong(mVersionChannelLatest);
				dos.writeLong(mVersionChannelRecommend);
				dos.writeUTF(mDirBrower);
				zIsSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return zIsSuccess;
		}
		
	}
	
	public final class sResponse extends zPackage.zResponse {
		
		private SubResponse[] mSubResponse = null;

		@Override
		public boolean zDeserialize(DataInputStream dis) {
			try {
				int count = dis.readInt();
				// A count of zero or less leaves null rather than an empty array. zSerialize
				// writes 0 for both null and empty, so an empty array comes back as null.
				if(count > 0){
					ArrayList<SubResponse> subs = new ArrayList<SubResponse>();
					for(int i = 0;i < count;i++){
						SubResponse sub = new SubResponse();
						// A failed sub-record is turned into an IOException so that it leaves
						// through the same handler and returns false without replacing
						// mSubResponse.
						if(!sub.zDeserialize(dis)){
							throw new IOException("sub response read failed");
						}
						subs.add(sub);
					}
					mSubResponse = subs.toArray(new SubResponse[subs.size()]);
				}else{
					mSubResponse = null;
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean zSerialize(DataOutputStream dos) {
			try {
				if(mSubResponse != null && mSubResponse.length > 0){
					dos.writeInt(mSubResponse.length);
					for(SubResponse it : mSubResponse){
						// Stops at the first sub-record that fails and returns false, with the
						// count and the earlier records already written to the stream.
						if(!it.zSerialize(dos)) return false;
					}	
				}else{
					dos.writeInt(0);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	public static class SubResponse{
		public long mVersionInfoRequest = 0;
		public String mDirBrowerRequest = "";
		public long mVersionInfo = 0;
		public String mDirBrower = "/";
		public boolean mIsChannelEnd = false;
		public ArrayList<Item> mItems = new ArrayList<Item>();
		
		/**
		 * Item is an inner class, so code outside a SubResponse builds one through zNewItem on the
		 * record it belongs to.
		 */
		public final class Item{
			public String Name = "";
			public String Introduction = "";
		}
		
		public Item zNewItem(){
			return new Item();
		}
		
		public boolean zDeserialize(DataInputStream dis) {
			try {
				mVersionInfoRequest = dis.readLong();
				mDirBrowerRequest = dis.readUTF();
				mVersionInfo = dis.readLong();
				mDirBrower = dis.readUTF();
				mIsChannelEnd = dis.readBoolean();
				int items = dis.readInt();
				mItems = new ArrayList<Item>();
				if(items > 0){
					while(items-- > 0){
						Item it = new Item();
						it.Name = dis.readUTF();
						it.Introduction = dis.readUTF();
						mItems.add(it);
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		public boolean zSerialize(DataOutputStream dos) {
			try {
				dos.writeLong(mVersionInfoRequest);
				dos.writeUTF(mDirBrowerRequest);
				dos.writeLong(mVersionInfo);
				dos.writeUTF(mDirBrower);
				dos.writeBoolean(mIsChannelEnd);
				// The count written here must equal the number of name/introduction pairs that
				// follow; a null list is sent as zero items.
				int items = 0;
				if(mItems != null){
					items = mItems.size();
				}
				dos.writeInt(items);
				if(mItems != null){
					for(Item it : mItems){
						dos.writeUTF(it.Name);
						dos.writeUTF(it.Introduction);
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;				
		}
		
	}
	
}
