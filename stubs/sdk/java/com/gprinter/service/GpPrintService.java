// Stand-in for the Gprinter SDK (outside SDK, not available here): GpPrintService, the bound print
// service, with a printer that does what a paired receipt printer would. Opening the port of a
// device that is paired (bonded) over Bluetooth succeeds and broadcasts connect status 5; any other
// address stays disconnected (PORT_IS_DISCONNECT, connect status 0). An open port answers status
// queries with 0 (normal), a closed one with "timeout" (0x10). The command bytes sent to an open
// port are appended to the file that the system property "gprinter.output" names (the paper);
// sends to a closed port answer PORT_IS_NOT_OPEN.
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GpPrintService extends Service {
	private final Set<Integer> openPorts = new HashSet<Integer>();

	private final GpService.Stub binder = new GpService.Stub() {
		@Override
		public void closePort(int printerId) {
			openPorts.remove(printerId);
		}

		@Override
		public int openPort(int printerId, int portType, String deviceName, int portNumber) {
			if (openPorts.contains(printerId)) return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
			boolean paired = false;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.isEnabled()) {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					if (device.getAddress().equalsIgnoreCase(deviceName)) paired = true;
				}
			}
			if (paired) openPorts.add(printerId);
			sendBroadcast(new Intent("action.connect.status").putExtra("connect.status", paired ? 5 : 0).putExtra("printer.id", printerId));
			return (paired ? GpCom.ERROR_CODE.SUCCESS : GpCom.ERROR_CODE.PORT_IS_DISCONNECT).ordinal();
		}

		@Override
		public int getPrinterCommandType(int printerId) {
			return 0;
		}

		@Override
		public void queryPrinterStatus(int printerId, int timeout, int requestCode) {
			sendBroadcast(new Intent("action.device.real.status").putExtra("printer.request_code", requestCode)
					.putExtra("action.printer.real.status", openPorts.contains(printerId) ? 0 : 0x10));
		}

		@Override
		public int sendEscCommand(int printerId, String b64) {
			return print(printerId, b64);
		}

		@Override
		public int sendLabelCommand(int printerId, String b64) {
			return print(printerId, b64);
		}
	};

	private int print(int printerId, String b64) {
		if (!openPorts.contains(printerId)) return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
		String paper = System.getProperty("gprinter.output");
		if (paper != null) {
			try (FileOutputStream out = new FileOutputStream(paper, true)) {
				out.write(Base64.decode(b64, Base64.DEFAULT));
			} catch (IOException e) {
				return GpCom.ERROR_CODE.FAILED.ordinal();
			}
		}
		return GpCom.ERROR_CODE.SUCCESS.ordinal();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
