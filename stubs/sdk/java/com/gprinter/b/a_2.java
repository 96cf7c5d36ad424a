// Stand-in for the Gprinter SDK (outside SDK, not available here): EscCommand, builds ESC/POS
// receipt commands (GB2312 text) into a byte vector.
package com.gprinter.b;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class a_2 {
	/** JUSTIFICATION */
	public enum g { LEFT, CENTER, RIGHT }
	/** FONT */
	public enum d { FONTA, FONTB }
	/** ENABLE */
	public enum c_2 { OFF, ON }

	private final Vector<Byte> command = new Vector<Byte>();

	/** ESC @: initialise the printer. */
	public void e() {
		c_2_add(0x1b, 0x40);
	}

	public void a(g justification) {
		c_2_add(0x1b, 0x61, justification.ordinal());
	}

	/** ESC !: font, emphasized, double height, double width, underline. */
	public void a(d font, c_2 emphasized, c_2 doubleHeight, c_2 doubleWidth, c_2 underline) {
		int n = font.ordinal();
		if (emphasized == c_2.ON) n |= 0x08;
		if (doubleHeight == c_2.ON) n |= 0x10;
		if (doubleWidth == c_2.ON) n |= 0x20;
		if (underline == c_2.ON) n |= 0x80;
		c_2_add(0x1b, 0x21, n);
	}

	public void a(String text) {
		try {
			for (byte b : text.getBytes("GB2312")) command.add(b);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** GS v 0: the bitmap as a raster image nWidth dots wide (mode 0 = normal size). */
	public void a(Bitmap bitmap, int nWidth, int mode) {
		if (bitmap == null) return;
		byte[] data = com.gprinter.b.c_2.b(bitmap, nWidth, true);
		int widthBytes = (nWidth + 7) / 8;
		int height = data.length / widthBytes;
		c_2_add(0x1d, 0x76, 0x30, mode & 0x03, widthBytes & 0xff, (widthBytes >> 8) & 0xff, height & 0xff, (height >> 8) & 0xff);
		for (byte b : data) command.add(b);
	}

	/** LF: print and feed one line. */
	public void b() {
		c_2_add(0x0a);
	}

	/** ESC d n: print and feed n lines. */
	public void e(byte n) {
		c_2_add(0x1b, 0x64, n);
	}

	/** GS V 1: cut the paper. */
	public void f() {
		c_2_add(0x1d, 0x56, 0x01);
	}

	public Vector<Byte> c() {
		return command;
	}

	private void c_2_add(int... bytes) {
		for (int b : bytes) command.add((byte) b);
	}
}
