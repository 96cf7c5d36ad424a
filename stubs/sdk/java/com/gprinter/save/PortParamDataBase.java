// Stand-in for the Gprinter SDK (outside SDK, not available here): PortParamDataBase, the store of
// port settings by printer id. Kept in SharedPreferences "gprinter_ports".
package com.gprinter.save;

import android.content.Context;
import android.content.SharedPreferences;

import com.gprinter.io.PortParameters;

public class PortParamDataBase {
	private final SharedPreferences prefs;

	public PortParamDataBase(Context context) {
		prefs = context.getSharedPreferences("gprinter_ports", Context.MODE_PRIVATE);
	}

	/** Settings stored for the id; a fresh port (type 0, closed) when none are stored. */
	public PortParameters queryPortParamDataBase(String id) {
		PortParameters port = new PortParameters();
		port.setPortType(prefs.getInt(id + ".type", 0));
		port.setBluetoothAddr(prefs.getString(id + ".bt", ""));
		port.setUsbDeviceName(prefs.getString(id + ".usb", ""));
		port.setIpAddr(prefs.getString(id + ".ip", ""));
		port.setPortNumber(prefs.getInt(id + ".number", 0));
		return port;
	}

	public void deleteDataBase(String id) {
		prefs.edit().remove(id + ".type").remove(id + ".bt").remove(id + ".usb").remove(id + ".ip")
				.remove(id + ".number").apply();
	}

	public void insertPortParam(int id, PortParameters port) {
		prefs.edit().putInt(id + ".type", port.getPortType()).putString(id + ".bt", port.getBluetoothAddr()).putString(id + ".usb", port.getUsbDeviceName())
				.putString(id + ".ip", port.getIpAddr()).putInt(id + ".number", port.getPortNumber()).apply();
	}
}
