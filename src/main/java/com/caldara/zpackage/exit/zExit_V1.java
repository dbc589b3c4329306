/*
 * Declares the Exit_V1 package type, whose request and response carry no payload. Each serialize
 * and deserialize method leaves the stream untouched and returns true, so the name from
 * zGetPackageName is the only thing that sets this package apart.
 */
package com.caldara.zpackage.exit;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class zExit_V1 extends zPackage {
	
	public static final String NAME="Exit_V1";
	private zSRequest mRequest = new zSRequest();
	private zSResponse mResponse = new zSResponse();
	
	
	/**
	 * Both bodies have zero length, and the same is true on the response side, so sender and
	 * receiver stay in step without reading any bytes.
	 */
	class zSRequest extends zRequest{
		@Override
		public boolean zDeserialize(DataInputStream str) {
			return true;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			return true;
		}
	}
	
	class zSResponse extends zResponse{
		@Override
		public boolean zDeserialize(DataInputStream str) {
			return true;
		}
		@Override
		public boolean zSerialize(DataOutputStream str) {
			return true;
		}
	}

	@Override
	public String zGetPackageName() {
		return NAME;
	}

	@Override
	public zRequest zGetRequestPackage() {
		return mRequest;
	}

	@Override
	public zResponse zGetResponsePackage() {
		return mResponse;
	}
}
