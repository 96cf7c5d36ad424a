// Stand-in for the Gprinter SDK (outside SDK, not available here): EscCommand, builds ESC/POS
// receipt commands (GB2312 text) into a byte vector.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EscCommand {
	public enum JUSTIFICATION { LEFT, CENTER, RIGHT }
	public enum FONT { FONTA, FONTB }
	public enum ENABLE { OFF, ON }

	private final Vector<Byte> command = new Vector<Byte>();

	/** ESC @: initialise the printer. */
	public void addInitializePrinter() {
		addBytes(0x1b, 0x40);
	}

	public void addSelectJustification(JUSTIFICATION justification) {
		addBytes(0x1b, 0x61, justification.ordinal());
	}

	/** ESC !: font, emphasized, double height, double width, underline. */
	public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
		int n = font.ordinal();
		if (emphasized == ENABLE.ON) n |= 0x08;
		if (doubleHeight == ENABLE.ON) n |= 0x10;
		if (doubleWidth == ENABLE.ON) n |= 0x20;
		if (underline == ENABLE.ON) n |= 0x80;
		addBytes(0x1b, 0x21, n);
	}

	public void addText(String text) {
		try {
			for (byte b : text.getBytes("GB2312")) command.add(b);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** GS v 0: the bitmap as a raster image nWidth dots wide (mode 0 = normal size). */
	public void addRastBitImage(Bitmap bitmap, int nWidth, int mode) {
		if (bitmap == null) return;
		byte[] data = GpUtils.toRasterBytes(bitmap, nWidth, true);
		int widthBytes = (nWidth + 7) / 8;
		int height = data.length / widthBytes;
		addBytes(0x1d, 0x76, 0x30, mode & 0x03, widthBytes & 0xff, (widthBytes >> 8) & 0xff, height & 0xff, (height >> 8) & 0xff);
		for (byte b : data) command.add(b);
	}

	/** LF: print and feed one line. */
	public void addPrintAndLineFeed() {
		addBytes(0x0a);
	}

	/** ESC d n: print and feed n lines. */
	public void addPrintAndFeedLines(byte n) {
		addBytes(0x1b, 0x64, n);
	}

	/** GS V 1: cut the paper. */
	public void addCutPaper() {
		addBytes(0x1d, 0x56, 0x01);
	}

	public Vector<Byte> getCommand() {
		return command;
	}

	private void addBytes(int... bytes) {
		for (int b : bytes) command.add((byte) b);
	}
}
