/*
 * Receives the result of one CameraControl request: first the photo saved as a file, then the
 * bitmap, or a cancellation instead of both.
 */
package com.obvovik.jsapi.CameraControl;

import android.graphics.Bitmap;

import java.io.File;

/**
 * What became of a photo asked of CameraControl.
 */
public interface CameraCallback {
	/** The photo was written to file (a JPEG). */
	void onFileSaved(File file);

	/** The user left the camera or the gallery without a photo. */
	void onCancelled();

	/**
	 * The decoded photo, delivered after the file save was tried, whether or not the save worked.
	 */
	void onSuccess(Bitmap bitmap);
}
