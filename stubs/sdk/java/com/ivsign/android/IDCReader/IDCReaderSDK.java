// Stand-in for the ID-card photo SDK com.ivsign.android.IDCReader (outside SDK, native code not
// available here): its licence check always refuses, so it can't be initialised, and no record is
// unpacked.
package com.ivsign.android.IDCReader;

public class IDCReaderSDK {
	/** 0 when ready; here always -1. */
	public static int Init() {
		return -1;
	}

	/** 1 when the record was unpacked to wltlib/zp.bmp; here always 0. */
	public static int unpack(byte[] record, byte[] licence) {
		return 0;
	}
}
