// Stand-in for the Gprinter SDK (outside SDK, not available here): GpPrintService, the bound print
// service. No printer can be reached here: every port stays closed, so opening a port answers
// PORT_IS_DISCONNECT (and broadcasts connect status 0), sends answer PORT_IS_NOT_OPEN and status
// queries answer "timeout" (0x10).
package com.gprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gprinter.a.a_2;
import com.gprinter.b.b_2;

public class GpPrintService extends Service {
	private final a_2.a_3 binder = new a_2.a_3() {
		@Override
		public void a(int printerId) {
		}

		@Override
		public int a(int printerId, int portType, String deviceName, int portNumber) {
			sendBroadcast(new Intent("action.connect.status").putExtra("connect.status", 0).putExtra("printer.id", printerId));
			return b_2.a_2.PORT_IS_DISCONNECT.ordinal();
		}

		@Override
		public int d(int printerId) {
			return 0;
		}

		@Override
		public void a(int printerId, int timeout, int requestCode) {
			sendBroadcast(new Intent("action.device.real.status").putExtra("printer.request_code", requestCode)
					.putExtra("action.printer.real.status", 0x10));
		}

		@Override
		public int a(int printerId, String b64) {
			return b_2.a_2.PORT_IS_NOT_OPEN.ordinal();
		}

		@Override
		public int b(int printerId, String b64) {
			return b_2.a_2.PORT_IS_NOT_OPEN.ordinal();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
