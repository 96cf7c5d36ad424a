/*
 * Starts a camera or gallery activity from the current Activity and turns the result, once the
 * host forwards it to onActivityResult, into a bitmap. The bitmap is saved as a JPEG in the cache
 * and handed to the one shared callback. A single instance keeps the latest context and callback,
 * so whoever called getInstance and setCallback last gets the next result.
 */
package com.obvovik.jsapi.CameraControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a photo with the camera app or picks one from the gallery for a page. The activity that
 * asked hands its onActivityResult for the request codes 90-92 to {@link #onActivityResult}; the
 * photo then goes to the callback. A continuous shot opens the camera again after each photo until
 * the user leaves it.
 */
public class CameraControl {
	public static final int REQUEST_TAKE_PHOTO = 90;
	public static final int REQUEST_CONTINUOUS_SHOT = 91;
	public static final int REQUEST_SELECT_PHOTO = 92;

	/**
	 * One instance for the whole process; its context and callback belong to the latest caller.
	 */
	private static CameraControl instance = null;
	private Context context;
	private CameraCallback callback = null;

	private CameraControl(Context context) {
		this.context = context;
	}

	public static CameraControl getInstance(Context context) {
		if (instance == null) {
			instance = new CameraControl(context);
		}
		// The context is replaced on every call, so later requests start from, and cache files go
		// to, the newest caller's activity.
		instance.context = context;
		return instance;
	}

	public void setCallback(CameraCallback callback) {
		this.callback = callback;
	}

	public void takePhoto() {
		// Without an output Uri the camera app returns only a small bitmap under the "data" extra,
		// which onActivityResult reads.
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
	}

	/** The page's single-shot command: the same as takePhoto. */
	public void singleShot() {
		takePhoto();
	}

	public void continuousShot() {
		// Same as takePhoto but under its own request code, which reopens the camera after each
		// good photo.
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CONTINUOUS_SHOT);
	}

	public void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		start(intent, REQUEST_SELECT_PHOTO);
	}

	private void start(Intent intent, int requestCode) {
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A back-out, or a result without data, counts as cancelled.
		if (resultCode != Activity.RESULT_OK || data == null) {
			if (callback != null) {
				callback.onCancelled();
			}
			return;
		}
		Bitmap bitmap = null;
		try {
			// Gallery picks are decoded from their content Uri; camera results carry the bitmap in
			// their extras.
			if (requestCode == REQUEST_SELECT_PHOTO) {
				InputStream in = context.getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} else if (data.getExtras() != null) {
				bitmap = (Bitmap) data.getExtras().get("data");
			}
		} catch (Exception e) {
			// A failed read leaves bitmap null, which is then treated as cancelled.
			Log.e("CameraControl", "no photo: " + e);
		}
		if (bitmap == null) {
			if (callback != null) {
				callback.onCancelled();
			}
			return;
		}
		if (callback != null) {
			// Named by the current time in milliseconds and written as JPEG at quality 90.
			File file = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// onFileSaved fires only when the write succeeded, while onSuccess below always
				// follows.
				callback.onFileSaved(file);
			} catch (Exception e) {
				Log.e("CameraControl", "photo not saved: " + e);
			}
			callback.onSuccess(bitmap);
		}
		// The shooting loop ends only when the user backs out, because a cancel returns early
		// above. The camera reopens even when no callback is set.
		if (requestCode == REQUEST_CONTINUOUS_SHOT) {
			continuousShot();
		}
	}
}
