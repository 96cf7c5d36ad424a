/*
 * Turns a string into a QR code bitmap with ZXing and can place a logo over its center.
 * encodeQrCode encodes the content into a bit matrix, paints each module as an opaque black or
 * white pixel, and passes the result to overlayLogo when a logo is given. overlayLogo draws the
 * code onto a new bitmap, then draws the logo with rounded corners, scaled to a quarter of the
 * code's width, and a white rounded frame around it. Both methods return null on failure instead
 * of throwing.
 */
package com.obvovik.thirdpart.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QrcodeUtils {
	private static final String TAG = "QrcodeUtils";

	//logo小
	private static final int LOGO_SIZE_SMALL = 0;
	//logo大
	private static final int LOGO_SIZE_LARGE = 1;

	public static Bitmap encodeQrCode(String content, int width, int height, Bitmap logo,String text) {
		// Passes type 1, which is LOGO_SIZE_LARGE, so the logo gets 20px rounded corners.
		return encodeQrCode(content, width, height, logo, text, 1);
	}
	public static Bitmap encodeQrCode(String content, int width, int height, Bitmap logo,String text,int type) {
		Bitmap bitmap = null;
		try {
			// Null or empty content skips encoding and returns null.
			if (content != null && !"".equals(content)) {
				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
				// A margin of 0 lets the code fill the whole width x height with no quiet zone.
				hints.put(EncodeHintType.MARGIN, 0);//设置二维码四周白色区域的大小
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
				// Pixels are stored row-major, so (x, y) is at index y * width + x, which
				// setPixels reads with a stride of width.
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = 0xff000000;
						} else {
							pixels[y * width + x] = 0xFFFFFFFF;
						}
					}
				}

				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);


				if (logo != null) {
					// The bitmap may become null here if overlayLogo fails, and that null is
					// returned.
					bitmap = overlayLogo(bitmap, logo, type);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any encoding or bitmap failure makes the method return null.
			bitmap = null;
		}
		return bitmap;
	}



	private static Bitmap overlayLogo(Bitmap bg, Bitmap logo, int type) {
		Bitmap bitmap = null;
		// Null or zero-sized background gives null, while a null or zero-sized logo leaves the QR
		// bitmap unchanged.
		if (bg == null) {
			return null;
		}
		if (logo == null) {
			return bg;
		}
		int bgWidth = bg.getWidth();
		int bgHeight = bg.getHeight();
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();
		if (bgWidth == 0 || bgHeight == 0) {
			return null;
		}
		if (logoWidth == 0 || logoHeight == 0) {
			return bg;
		}
		//计算缩放比例
		// 二维码的大小为图片Width * 图片Height
		float scaleSize = 1.0f; //缩放比列
		// Example: a 400px-wide code and a 200px-wide logo give 400 / 4 / 200 = 0.5, so the logo
		// is drawn 100px wide. Height uses the same factor, so the aspect ratio is kept.
		scaleSize *= ((bgWidth * 1.0f) / 4) / logoWidth;//计算出最大图片的宽度是二维码宽度的四分之一

		// Drawing onto a new bitmap leaves the caller's background unmodified.
		bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
		try {
			// Corner radius depends on type: 0 gives 5, 1 gives 20, and any other value logs and
			// uses 10.
			if (type == LOGO_SIZE_SMALL) {
				logo = BitmapUtils.toRoundCorner(logo, 5f);
			} else if (LOGO_SIZE_LARGE == type) {
				logo = BitmapUtils.toRoundCorner(logo, 20f);
			} else {
				Log.i(TAG, "未识别的类型");
				logo = BitmapUtils.toRoundCorner(logo, 10f);
			}
			Paint paint =new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(15);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bg, 0, 0, null);
			// Scaling about the center keeps the logo centered. A 200px logo at
			// (100,100)-(300,300) on a 400px code maps to (150,150)-(250,250) at scale 0.5.
			canvas.scale(scaleSize, scaleSize, bgWidth / 2, bgHeight / 2);
			canvas.drawBitmap(logo, (bgWidth - logoWidth) / 2,
					(bgHeight - logoHeight) / 2, null);
			Rect tempRect = new Rect((bgWidth - logoWidth) / 2,
					(bgHeight - logoHeight) / 2, (bgWidth - logoWidth) / 2 + logoWidth, (bgHeight - logoHeight) / 2 + logoHeight);
			RectF rect = new RectF(tempRect);
			// The stroke width of 15 is also scaled, so at 0.5 the white frame is about 7.5px
			// wide.
			canvas.drawRoundRect(rect ,15,15,paint);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

		} catch (Exception e) {
			// A failure while drawing gives null, not the plain QR bitmap.
			bitmap = null;
			e.getStackTrace();
		}

		return bitmap;
	}
}
