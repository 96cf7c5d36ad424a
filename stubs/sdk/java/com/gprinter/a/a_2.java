// Stand-in for the Gprinter SDK (outside SDK, not available here): GpService, the interface of the
// bound print service; a_3 is its Stub (a(IBinder) = asInterface, in-process only).
package com.gprinter.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {
	/** closePort */
	void a(int printerId) throws RemoteException;
	/** openPort: returns a b.b_2.a_2 ordinal. */
	int a(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;
	/** getPrinterCommandType: 0 = ESC, 1 = TSC. */
	int d(int printerId) throws RemoteException;
	/** queryPrinterStatus: the answer comes as an "action.device.real.status" broadcast. */
	void a(int printerId, int timeout, int requestCode) throws RemoteException;
	/** sendEscCommand (Base64): returns a b.b_2.a_2 ordinal. */
	int a(int printerId, String b64) throws RemoteException;
	/** sendLabelCommand (Base64): returns a b.b_2.a_2 ordinal. */
	int b(int printerId, String b64) throws RemoteException;

	abstract class a_3 extends Binder implements a_2 {
		private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

		public a_3() {
			attachInterface(this, DESCRIPTOR);
		}

		public static a_2 a(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof a_2) ? (a_2) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
