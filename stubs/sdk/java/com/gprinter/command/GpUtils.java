// Stand-in for the Gprinter SDK (outside SDK, not available here): GpUtils, byte helpers for the
// command builders.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class GpUtils {
	/** The command bytes as an array. */
	public static byte[] ByteTo_byte(Vector<Byte> data) {
		byte[] out = new byte[data.size()];
		for (int i = 0; i < out.length; i++) out[i] = data.get(i);
		return out;
	}

	/**
	 * The bitmap scaled to width (rounded up to whole bytes), as 1-bit rows, 8 pixels a byte, most
	 * significant bit first. A pixel darker than mid grey is set when setIsDark, else cleared.
	 */
	static byte[] toRasterBytes(Bitmap bmp, int width, boolean setIsDark) {
		int w = (width + 7) / 8 * 8;
		int h = Math.max(1, bmp.getHeight() * w / bmp.getWidth());
		Bitmap s = Bitmap.createScaledBitmap(bmp, w, h, true);
		byte[] out = new byte[w / 8 * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = s.getPixel(x, y);
				int grey = (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
				boolean dark = ((c >>> 24) > 0x80) && grey < 128;
				if (dark == setIsDark) out[y * (w / 8) + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return out;
	}

	static void add(Vector<Byte> cmd, byte... bytes) {
		for (byte b : bytes) cmd.add(b);
	}
}
