/*
 * Copies a bitmap's pixels into an int array, wraps them as a luminance source and a hybrid
 * binarizer, and asks ZXing's QR reader for a code. Every failure becomes a null result.
 */
package com.obvovik.thirdpart.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码识别: finds a QR code in a picture with ZXing.
 */
public class QrCodeDecoder {
	private Context context;

	public QrCodeDecoder(Context context) {
		this.context = context;
	}

	/**
	 * Returns the decoded result, or null when the bitmap is null or holds no readable QR code.
	 */
	public Result decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// One int per pixel, in rows of width with a stride equal to width; a 1000 by 1000
			// bitmap needs a million entries.
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
			// TRY_HARDER has ZXing search more thoroughly, and the character-set hint is used for
			// reading byte-mode text.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)));
			return new QRCodeReader().decode(binaryBitmap, hints);
		} catch (Exception e) {
			return null;
		}
	}
}
