// Stand-in for the Gprinter SDK (outside SDK, not available here): GpService, the interface of the
// bound print service; Stub.asInterface works in-process only.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {
	void closePort(int printerId) throws RemoteException;
	/** Returns a GpCom.ERROR_CODE ordinal. */
	int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;
	/** 0 = ESC, 1 = TSC. */
	int getPrinterCommandType(int printerId) throws RemoteException;
	/** The answer comes as an "action.device.real.status" broadcast. */
	void queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;
	/** Base64 command bytes; returns a GpCom.ERROR_CODE ordinal. */
	int sendEscCommand(int printerId, String b64) throws RemoteException;
	/** Base64 command bytes; returns a GpCom.ERROR_CODE ordinal. */
	int sendLabelCommand(int printerId, String b64) throws RemoteException;

	abstract class Stub extends Binder implements GpService {
		private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static GpService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, where AIDL-generated code would wrap
			// it in a proxy.
			return (iin instanceof GpService) ? (GpService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
