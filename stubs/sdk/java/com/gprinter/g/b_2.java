// Stand-in for the Gprinter SDK (outside SDK, not available here): PortParamDataBase, the store of
// port settings by printer id. Kept in SharedPreferences "gprinter_ports".
package com.gprinter.g;

import android.content.Context;
import android.content.SharedPreferences;

import com.gprinter.io.g;

public class b_2 {
	private final SharedPreferences prefs;

	public b_2(Context context) {
		prefs = context.getSharedPreferences("gprinter_ports", Context.MODE_PRIVATE);
	}

	/** Settings stored for the id; a fresh port (type 0, closed) when none are stored. */
	public g a(String id) {
		g port = new g();
		port.a(prefs.getInt(id + ".type", 0));
		port.a(prefs.getString(id + ".bt", ""));
		port.b(prefs.getString(id + ".usb", ""));
		port.c(prefs.getString(id + ".ip", ""));
		port.b(prefs.getInt(id + ".number", 0));
		return port;
	}

	public void b(String id) {
		prefs.edit().remove(id + ".type").remove(id + ".bt").remove(id + ".usb").remove(id + ".ip")
				.remove(id + ".number").apply();
	}

	public void a(int id, g port) {
		prefs.edit().putInt(id + ".type", port.d()).putString(id + ".bt", port.a()).putString(id + ".usb", port.e())
				.putString(id + ".ip", port.c()).putInt(id + ".number", port.b()).apply();
	}
}
