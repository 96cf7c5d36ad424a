/*
 * Fills the card from AppConfig.userSession and decodes the avatar file that FileUtils names from
 * the user name under the avatar directory. It draws the QR code from QRCodeUtil.createMyQRCode.
 * Each part is drawn only when its source exists, so a missing avatar file or a null QR bitmap
 * leaves that view as the layout set it.
 */
package com.obvovik.ttstorage.View;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.QRCodeUtil;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;

/**
 * 我的二维码: the signed-in user's name, number, avatar and the QR code others scan to add them.
 */
public class UserQRCodeCreateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_qrcode);
		((TextView) findViewById(R.id.txtTitle)).setText("我的二维码");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_qr_name)).setText(AppConfig.userSession.nickName);
		((TextView) findViewById(R.id.tv_qr_number)).setText("TT号: " + AppConfig.userSession.userName);
		String avatarFile = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
		// The file is looked up by user name, and the layout's image stays when the account has no
		// saved avatar.
		if (new File(avatarFile).exists()) {
			((ImageView) findViewById(R.id.iv_qr_avatar)).setImageBitmap(BitmapFactory.decodeFile(avatarFile));
		}
		Bitmap qrCode = QRCodeUtil.createMyQRCode();
		if (qrCode != null) {
			((ImageView) findViewById(R.id.iv_qr_code)).setImageBitmap(qrCode);
		}
	}
}
