// Stand-in for the Gprinter SDK (outside SDK, not available here): LabelCommand, builds TSPL label
// commands (GB2312 text) into a byte vector.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LabelCommand {
	public enum DIRECTION { FORWARD, BACKWARD }
	public enum MIRROR { NORMAL, MIRROR }
	public enum FONTTYPE {
		FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), SIMPLIFIED_CHINESE("TSS24.BF2"),
		TRADITIONAL_CHINESE("TST24.BF2"), KOREAN("K");
		final String value;
		FONTTYPE(String value) { this.value = value; }
	}
	public enum ROTATION {
		ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
		final int value;
		ROTATION(int value) { this.value = value; }
	}
	public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }
	public enum BITMAP_MODE { OVERWRITE, OR, XOR }
	public enum EEC { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }
	public enum BARCODETYPE {
		CODE128("128"), CODE39("39"), EAN13("EAN13"), EAN8("EAN8"), UPCA("UPCA");
		final String value;
		BARCODETYPE(String value) { this.value = value; }
	}
	public enum READABEL { DISABLE, EANBEL }
	public enum FOOT { F2, F5 }

	private final Vector<Byte> command = new Vector<Byte>();

	private void add(String text) {
		try {
			for (byte b : text.getBytes("GB2312")) command.add(b);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	/** SIZE, in mm. */
	public void addSize(int width, int height) { add("SIZE " + width + " mm," + height + " mm\r\n"); }
	/** GAP, in mm. */
	public void addGap(int gap) { add("GAP " + gap + " mm,0 mm\r\n"); }
	public void addDirection(DIRECTION direction, MIRROR mirror) { add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal() + "\r\n"); }
	public void addReference(int x, int y) { add("REFERENCE " + x + "," + y + "\r\n"); }
	/** SET TEAR */
	public void addTear(EscCommand.ENABLE enable) { add("SET TEAR " + enable.name() + "\r\n"); }
	/** CLS: clear the image buffer. */
	public void addCls() { add("CLS\r\n"); }

	public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul, String text) {
		add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + (xMul.ordinal() + 1) + ","
				+ (yMul.ordinal() + 1) + ",\"" + text + "\"\r\n");
	}

	public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
		if (bitmap == null) return;
		byte[] data = GpUtils.toRasterBytes(bitmap, width, false);
		int widthBytes = (width + 7) / 8;
		add("BITMAP " + x + "," + y + "," + widthBytes + "," + (data.length / widthBytes) + "," + mode.ordinal() + ",");
		for (byte b : data) command.add(b);
		add("\r\n");
	}

	public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
		add("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A," + rotation.value
				+ ",\"" + data + "\"\r\n");
	}

	public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
		add("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.ordinal() + ","
				+ rotation.value + ",2,2,\"" + content + "\"\r\n");
	}

	/** PRINT sets, copies. */
	public void addPrint(int sets, int copies) { add("PRINT " + sets + "," + copies + "\r\n"); }
	public void addSound(int level, int interval) { add("SOUND " + level + "," + interval + "\r\n"); }
	/** CASHDRAWER m,t1,t2 */
	public void addCashdrwer(FOOT foot, int t1, int t2) { add("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2 + "\r\n"); }

	public Vector<Byte> getCommand() {
		return command;
	}
}
