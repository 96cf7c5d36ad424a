/*
 * Builds 300x300 QR bitmaps for sharing: the user's own contact link, with the saved avatar as a
 * centred logo when that file exists, or a team link. Both fill the %a, %v and %m placeholders of
 * AppConfig.shareUrlTemplate and put AppConfig.qrCodeUrl in front. Both return null if any step
 * throws.
 */
package com.obvovik.ttstorage.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvovik.thirdpart.qrcode.QrcodeUtils;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ContactType;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;

/**
 * 二维码生成辅助类.
 */
public class QRCodeUtil {

    public static Bitmap createMyQRCode() {
        Bitmap bitmap = null;
        try {
            // 如果有设置头像，则在中间加入logo
            String headPath = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
            Bitmap logoBitmap = null;
            // decodeFile gives null for an image it cannot read, and null is passed on as no logo.
            if (new File(headPath).exists()) logoBitmap = BitmapFactory.decodeFile(headPath);
            // 分享url
            String url = AppConfig.shareUrlTemplate.replaceAll("%a", String.valueOf(ContactType.CONTACT.getCode()))
                    .replaceAll("%v", AppConfig.userSession.userId + "")
                    .replaceAll("%m", AppConfig.userSession.userId + "");
            bitmap = QrcodeUtils.encodeQrCode(AppConfig.qrCodeUrl + url, 300, 300, logoBitmap, null);
        } catch (Exception e) {
            // 生成失败时返回null
        }

        return bitmap;
    }

    public static Bitmap createTeamQRCode(int teamid) {
        Bitmap bitmap = null;
        try {
            String headPath = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);

            if (new File(headPath).exists()) BitmapFactory.decodeFile(headPath);

            // 分享url
            String url = AppConfig.shareUrlTemplate.replaceAll("%a", "t")
                    .replaceAll("%v", String.valueOf(teamid))
                    .replaceAll("%m", AppConfig.userSession.userId + "");

            bitmap = QrcodeUtils.encodeQrCode((AppConfig.qrCodeUrl + url).trim(), 300, 300, null, null);
        } catch (Exception e) {
            // 生成失败时返回null
        }
        return bitmap;
    }
}
