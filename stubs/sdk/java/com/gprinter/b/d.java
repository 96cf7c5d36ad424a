// Stand-in for the Gprinter SDK (outside SDK, not available here): LabelCommand, builds TSPL label
// commands (GB2312 text) into a byte vector.
package com.gprinter.b;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class d {
	/** DIRECTION */
	public enum e { FORWARD, BACKWARD }
	/** MIRROR */
	public enum j { NORMAL, MIRROR }
	/** FONTTYPE */
	public enum h {
		FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), SIMPLIFIED_CHINESE("TSS24.BF2"),
		TRADITIONAL_CHINESE("TST24.BF2"), KOREAN("K");
		final String value;
		h(String value) { this.value = value; }
	}
	/** ROTATION */
	public enum m {
		ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
		final int value;
		m(int value) { this.value = value; }
	}
	/** FONTMUL: MUL_1 .. MUL_10 */
	public enum g { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }
	/** BITMAP_MODE */
	public enum b_2 { OVERWRITE, OR, XOR }
	/** EEC */
	public enum f { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }
	/** BARCODETYPE */
	public enum a_2 {
		CODE128("128"), CODE39("39"), EAN13("EAN13"), EAN8("EAN8"), UPCA("UPCA");
		final String value;
		a_2(String value) { this.value = value; }
	}
	/** READABEL */
	public enum k { DISABLE, EANBEL }
	/** FOOT */
	public enum i { F2, F5 }

	private final Vector<Byte> command = new Vector<Byte>();

	private void add(String text) {
		try {
			for (byte b : text.getBytes("GB2312")) command.add(b);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	/** SIZE, in mm. */
	public void a(int width, int height) { add("SIZE " + width + " mm," + height + " mm\r\n"); }
	/** GAP, in mm. */
	public void a(int gap) { add("GAP " + gap + " mm,0 mm\r\n"); }
	public void a(e direction, j mirror) { add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal() + "\r\n"); }
	public void b(int x, int y) { add("REFERENCE " + x + "," + y + "\r\n"); }
	/** SET TEAR */
	public void b(com.gprinter.b.a_2.c_2 enable) { add("SET TEAR " + enable.name() + "\r\n"); }
	/** CLS: clear the image buffer. */
	public void b() { add("CLS\r\n"); }

	public void a(int x, int y, h font, m rotation, g xMul, g yMul, String text) {
		add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + (xMul.ordinal() + 1) + ","
				+ (yMul.ordinal() + 1) + ",\"" + text + "\"\r\n");
	}

	public void a(int x, int y, b_2 mode, int width, Bitmap bitmap) {
		if (bitmap == null) return;
		byte[] data = com.gprinter.b.c_2.b(bitmap, width, false);
		int widthBytes = (width + 7) / 8;
		add("BITMAP " + x + "," + y + "," + widthBytes + "," + (data.length / widthBytes) + "," + mode.ordinal() + ",");
		for (byte b : data) command.add(b);
		add("\r\n");
	}

	public void a(int x, int y, f level, int cellWidth, m rotation, String data) {
		add("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A," + rotation.value
				+ ",\"" + data + "\"\r\n");
	}

	public void a(int x, int y, a_2 type, int height, k readable, m rotation, String content) {
		add("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.ordinal() + ","
				+ rotation.value + ",2,2,\"" + content + "\"\r\n");
	}

	/** PRINT sets, copies. */
	public void c(int sets, int copies) { add("PRINT " + sets + "," + copies + "\r\n"); }
	public void d(int level, int interval) { add("SOUND " + level + "," + interval + "\r\n"); }
	/** CASHDRAWER m,t1,t2 */
	public void a(i foot, int t1, int t2) { add("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2 + "\r\n"); }

	public Vector<Byte> f() {
		return command;
	}
}
