/*
 * Builds a two-item popup menu anchored to a view and turns the choice into an activity launch for
 * a result: the camera writes its photo into a temp file, and the gallery returns a picked image.
 * The item ids double as the request codes, so the activity's result handler tells the two apart
 * by requestCode alone.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.obvovik.utils.Utils.FileUtils;

import java.io.File;

/**
 * The avatar preview's "more" menu: take a photo (into the temp file avatartempphoto.jpg) or pick
 * one from the gallery. The activity gets the result as request 1 (camera) or 2 (gallery), which
 * AvatarPreviewActivity crops and uploads.
 */
public class AvatarPopupMenu {
	/**
	 * Used both as a menu item id and as a request code; the click handler relies on the two being
	 * equal.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private final Activity activity;

	public AvatarPopupMenu(Activity activity) {
		this.activity = activity;
	}

	public void show(View anchor) {
		PopupMenu menu = new PopupMenu(activity, anchor);
		menu.getMenu().add(0, REQUEST_CAMERA, 0, "拍照");
		menu.getMenu().add(0, REQUEST_GALLERY, 1, "从相册选择");
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any item other than the camera is treated as the gallery, and only these two
				// items are ever added.
				if (item.getItemId() == REQUEST_CAMERA) {
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera saves the full photo into that file, so the
					// receiver reads the file rather than the result intent's data.
					camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.tempFilePath("avatartempphoto.jpg"))));
					activity.startActivityForResult(camera, REQUEST_CAMERA);
				} else {
					Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
					gallery.setType("image/*");
					activity.startActivityForResult(gallery, REQUEST_GALLERY);
				}
				return true;
			}
		});
		menu.show();
	}
}
