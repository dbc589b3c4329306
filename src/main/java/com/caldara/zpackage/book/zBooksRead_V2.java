/*
 * Carries one book-section read exchange. The client fills a request with zClientSetRequest,
 * sRequest.zSerialize writes it and the server reads it back with zDeserialize. The server reads
 * it through the zServer getters and answers with zServerSetResponse, and the response travels the
 * same way to the client's zClient getters. Both nested payloads are held for the life of the
 * object, so every setter, getter and stream call acts on the same two instances. Each zSerialize
 * must write fields in exactly the order its zDeserialize reads them.
 */
package com.caldara.zpackage.book;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class zBooksRead_V2 extends zPackage {
	
	public static final String NAME = "zBR_V2";
	public static final int VTM_READ_ALL = 0;
	public static final int VTM_READ_EMPH = 1;
	public static final int VTM_READ_NONE = 2;
	public static final int zDEFAULT_REQUEST_CNT = 10;
	public static final String zErr_PERMISSION = "no permission.";
	public static final String zERR_NOFILE = "no file on server.";
	public static final String zErr_NOSECTION = "no content.";
	
	private sRequest msRequest = new sRequest();
	private sResponse msResponse = new sResponse();
	
	public void zClientSetRequest(final String bookName,final long version,final int start,final int len
			,final int vtm_mode_section,final int vtm_mode_author,final int vtm_mode_reader,final int vtm_mode_trans){
		msRequest.mPath = bookName;
		msRequest.mVersion = version;
		msRequest.msection_start = start;
		msRequest.msection_length = len;
		msRequest.mvtm_mode_section = vtm_mode_section; 
		msRequest.mvtm_mode_author = vtm_mode_author;
		msRequest.mvtm_mode_reader = vtm_mode_reader;
		msRequest.mvtm_mode_trans = vtm_mode_trans;
	}
	
	public long zClientGetVersion(){
		return msResponse.mVersion;
	}
	
	public String zClientGetErrInfo(){
		// Turns the empty string that zServerSetResponse stores for a null error back into null,
		// so callers only need to test for null.
		return msResponse.mErrInfo != null && msResponse.mErrInfo.length() > 0 ? msResponse.mErrInfo : null;
	}
	
	/**
	 * Maps an absolute section number onto the response window, which starts at msection_start,
	 * and returns from that section to the end of the window. With a window starting at 20 that
	 * holds 5 sections, start 22 gives newstart 2 and a 3-element array of sections 22 to 24;
	 * start 19 or 25 gives null.
	 */
	public String[] zClientGetSection(final int start){
		if(start < 0 || start < msResponse.msection_start){
			return null;
		}
		int len = msResponse.mSections.size();
		int newstart = start - msResponse.msection_start;
		if(newstart >= len){
			return null;
		}
		String sv[] = new String[len-newstart];
		for(int i = newstart;i < len;++i){
			sv[i - newstart] = msResponse.mSections.get(i);
		}
		return sv;
	}
	
	public int zClientGetSectionStart(){
		return msResponse.msection_start;
	}
	
	public int zClientGetResponseCount(){
		return msResponse.mSections.size();
	}	
	
	public int zClientGetTotalCount(){
		return msResponse.mTotalCount;
	}
	
	/**
	 * Null inputs are replaced because zSerialize passes mErrInfo to writeUTF and iterates
	 * mSections. The list is stored as given, not copied, so later changes to it show in the
	 * response.
	 */
	public void zServerSetResponse(final String errInfo,final long version,final int totalCount
			,final int section_start,final ArrayList<String> sections){
		msResponse.mErrInfo = errInfo == null ? "" : errInfo;
		msResponse.mVersion = version;
		msResponse.mTotalCount = totalCount;
		msResponse.msection_start = section_start;
		msResponse.mSections = sections == null ? new ArrayList<String>() : sections;
	}
	
	public String zServerGetPath(){
		return msRequest.mPath;
	}
	
	public long zServerGetVersion(){
		return msRequest.mVersion;
	}
	
	public int zServerModeSection(){
		return msRequest.mvtm_mode_section;
	}
	
	public int zServerModeAuthor(){
		return msRequest.mvtm_mode_author;
	}
	
	public int zServerModeReader(){
		return msRequest.mvtm_mode_reader;
	}
	
	public int zServerModeTrans(){
		return msRequest.mvtm_mode_trans;
	}
	
	public int zServerSectionRequestStart(){
		return msRequest.msection_start;
	}
	
	public int zServerSectionRequestLen(){
		return msRequest.msection_length;
	}
	
	@Override
	public zRequest zGetRequestPackage() {
		return msRequest;
	}
	
	@Override
	public zResponse zGetResponsePackage() {
		return msResponse;
	}
	
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	public final class sRequest extends zPackage.zRequest{

		private String mPath = null;
		private long mVersion = 0;
		private int msection_start = 0;
		private int msection_length = 0;
		private int mvtm_mode_section = 0;
		private int mvtm_mode_author = 0;
		private int mvtm_mode_reader = 0;
		private int mvtm_mode_trans = 0;

		/**
		 * Reads fields in the order zSerialize writes them: a UTF path, a long version, then six
		 * ints. An IOException is printed and yields false; fields read before it keep their new
		 * values and the rest stay unchanged.
		 */
		@Override
		public boolean zDeserialize(DataInputStream dis) {
			boolean zIsSuccess = false;
			try{
				mPath = dis.readUTF();
				mVersion = dis.readLong();
				msection_start = dis.readInt();
				msection_length = dis.readInt();
				mvtm_mode_section = dis.readInt();
				mvtm_mode_author = dis.readInt();
				mvtm_mode_reader = dis.readInt();
				mvtm_mode_trans = dis.readInt();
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
				// writeUTF throws NullPointerException on a null string, and the IOException
				// handler does not catch it, so mPath must be set before serializing.
				dos.writeUTF(mPath);
				dos.writeLong(mVersion);
				dos.writeInt(msection_start); 
				dos.writeInt(msection_length);
				dos.writeInt(mvtm_mode_section); 
				dos.writeInt(mvtm_mode_author); 
				dos.writeInt(mvtm_mode_reader); 
				dos.writeInt(mvtm_mode_trans); 
				zIsSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return zIsSuccess;
		}
		
	}
	
	public final class sResponse extends zPackage.zResponse {
		
		private ArrayList<String> mSections = new ArrayList<String>();
		private int msection_start = 0;
		private long mVersion = 0;
		private String mErrInfo = "";
		private int mTotalCount = 0;
		
		@Override
		public boolean zDeserialize(DataInputStream dis) {
			boolean zIsSuccess = false;
			try {
				mVersion = dis.readLong();
				mErrInfo = dis.readUTF();
				mTotalCount = dis.readInt();
				msection_start = dis.readInt();
				// The section count comes before the strings. A new list is built so that a
				// repeated read does not append to sections from an earlier response.
				int slen = dis.readInt();
				mSections = new ArrayList<String>();
				while(slen-- > 0){
					mSections.add(dis.readUTF());
				}
				zIsSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return zIsSuccess;
		}

		@Override
		public boolean zSerialize(DataOutputStream dos) {
			boolean zIsSuccess = false;
			int slen = 0;
			if(mSections != null){
				slen = mSections.size();
			}
			try {
				dos.writeLong(mVersion);
				dos.writeUTF(mErrInfo);
				dos.writeInt(mTotalCount);
				dos.writeInt(msection_start);
				dos.writeInt(slen);
				if(mSections != null){
					for(String section : mSections){
						dos.writeUTF(section);
					}
				}
				zIsSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return zIsSuccess;
		}
		
	}
		
};
