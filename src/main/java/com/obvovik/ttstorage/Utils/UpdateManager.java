/*
 * Runs an app update: a forced or skippable prompt, then a progress dialog while a background
 * thread downloads the APK from AppConfig.apkDownloadUrl, then an install intent. The worker
 * thread never touches views. It posts DOWNLOADING and DOWNLOAD_FINISH to mHandler, which updates
 * the bar and title and calls installApk. Results the caller must handle (skip, cancel during
 * download, failure) go to the supplied loginHandler as CANCEL_UPDATEMSG, UPDATING_CANCEL and
 * DOWNLOAD_FAIL. mVersion, set by whichever prompt was shown, is part of the file name, so an
 * already downloaded version is reused.
 */
package com.obvovik.ttstorage.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// 应用更新管理程序.
public class UpdateManager {
    /**
     * The public codes are the msg.what values the caller's loginHandler receives. The two private
     * codes only go to mHandler.
     */
    public static final int CANCEL_UPDATEMSG = -999;       // 取消更新消息.
    public static final int DOWNLOAD_FAIL = 5;             // 下载失败.
    public static final int UPDATING_CANCEL = 4;       // 更新时取消按钮被点击.

    private static final int DOWNLOAD_FINISH = 2;      //If download finished
    private static final int DOWNLOADING = 1;          //If downloading now
    /**
     * Part of the file name saveFileName_version.apk. Both the download thread and installApk
     * build the path from it, so a show...Dialog call must set it first.
     */
    private String mVersion = "1.0"; //new version
    private Context mContext;
    private String mSavePath;
    private String saveFileName = "TTShangtan";
    private String saveExt = ".apk";
    private Dialog mDownloadDialog;
    /**
     * Set by the cancel button on the UI thread and checked by the download loop after each chunk.
     * Once it is true, the loop stops and deletes the partial file.
     */
    private boolean cancelUpdate = false; //用户是否取消了更新
    private Handler mLoginHandler = null;
    /**
     * Percentage written by the download thread and read in handleMessage.
     */
    private int mProgressValue;
    private ProgressBar mProgress;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs it. UpdateManager
     * therefore has to be created on the UI thread for these view updates to be allowed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING:
                    mProgress.setProgress(mProgressValue);
                    mDownloadDialog.setTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0(" + mProgressValue + "%)");
                    break;
                case DOWNLOAD_FINISH:
                    mDownloadDialog.setTitle("\u4e0b\u8f7d\u5b8c\u6210\uff01");
                    // Queued after the loop's last DOWNLOADING message, so the bar shows its final
                    // value before installing.
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context      The context.
     * @param loginHandler 登陆Handler.
     */
    public UpdateManager(Context context, Handler loginHandler) {
        this.mContext = context;
        this.mLoginHandler = loginHandler;
    }

    /**
     * Show must update dialog.
     *
     * @param version The version string.
     */
    public void showMustUpdateDialog(String version) {
        mVersion = version;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("\u7248\u672c\u5347\u7ea7");
        builder.setMessage("\u68c0\u6d4b\u5230\u6700\u65b0\u7248\u672c\uff0c\u6709\u91cd\u5927\u6539\u52a8\u5fc5\u987b\u66f4\u65b0\u8bf7\u53ca\u65f6\u66f4\u65b0");
        // 更新
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        // 不更新则退出应用
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining a forced update ends the process. With setCancelable(false), a button
                // press is the only way out of this dialog.
                System.exit(0);
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    /**
     * Show update dialog that can be skipped.
     *
     * @param version The version string.
     */
    public void showUpdataDialog(String version) {
        mVersion = version;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("\u7248\u672c\u5347\u7ea7");
        builder.setMessage("\u68c0\u6d4b\u5230\u6700\u65b0\u7248\u672c\uff0c\u8bf7\u53ca\u65f6\u66f4\u65b0");
        // 更新
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        // 稍后更新
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Message msg = new Message();
                msg.what = CANCEL_UPDATEMSG;
                // The caller resumes its own flow on CANCEL_UPDATEMSG. This button, the download
                // cancel and the failure reports all need loginHandler to be non-null.
                mLoginHandler.sendMessage(msg);
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.soft_updating);
        // 给下载对话框增加进度条
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        // mProgress is assigned before downloadApk starts, because the handler's first DOWNLOADING
        // message uses it.
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        // 取消更新
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 设置取消状态
                cancelUpdate = true;
                Message msg = new Message();
                msg.what = UPDATING_CANCEL;
                mLoginHandler.sendMessage(msg);
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.show();
        // 下载文件
        downloadApk();
    }

    private void downloadApk() {
        new DownloadThread().start();
    }

    /**
     * 安装应用.
     */
    private void installApk() {
        // Rebuilds the download thread's file name. mSavePath is set by that thread, so this only
        // works once the thread has run.
        File file = new File(mSavePath, saveFileName + "_" + mVersion + saveExt);
        if (!file.exists()) return;
        // 如果下载自小于5K则认定是没有下载完.
        if (file.length() / 1024 < 5) {
            try {
                file.delete();
            } catch (Exception e) {
                Log.e("tt", "\u5b89\u88c5\u65f6\u5220\u9664\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25.");
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(
                    Uri.parse(AppConfig.fileScheme + file.toString()),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            boolean failed = false;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // With an empty save path nothing is downloaded and neither handler gets a
                // message.
                mSavePath = FileUtils.getSavePath();
                if (!TextUtils.isEmpty(mSavePath)) {
                    URL url = new URL(AppConfig.apkDownloadUrl);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Total size in bytes as reported by the server, used only to compute the
                    // percentage.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(mSavePath);
                    if (!file.exists()) file.mkdir();
                    File apkFile = new File(mSavePath, saveFileName + "_" + mVersion + saveExt);
                    // An existing file with this version's name is treated as complete and goes
                    // straight to install, where a file under 5 KB is deleted instead.
                    if (!apkFile.exists()) {
                        fos = new FileOutputStream(apkFile);
                        int count = 0;
                        byte buf[] = new byte[1024];
                        do {
                            // read returns -1 at end of stream, and max(…, 0) stops that from
                            // lowering count. For example, 512000 of 1024000 bytes gives 50%.
                            int numread = is.read(buf);
                            count += Math.max(numread, 0);
                            // 显示进度条
                            mProgressValue = (int) (((float) count / length) * 100);
                            mHandler.sendEmptyMessage(DOWNLOADING);
                            // End of stream, or a zero-length read, sends DOWNLOAD_FINISH and
                            // leaves the loop without writing.
                            if (numread <= 0) {
                                // 下载完成通知安装
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            fos.write(buf, 0, numread);
                        } while (!cancelUpdate);// 点击取消就停止下载.
                        fos.close();
                        is.close();
                        // 取消时文件不完整，删除它，下次更新重新下载.
                        if (cancelUpdate) apkFile.delete();
                    } else {
                        mProgressValue = 100;
                        mHandler.sendEmptyMessage(DOWNLOADING);
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                failed = true;
                Message msg = new Message();
                msg.what = DOWNLOAD_FAIL;
                mLoginHandler.sendMessage(msg);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                Message msg = new Message();
                msg.what = DOWNLOAD_FAIL;
                mLoginHandler.sendMessage(msg);
            }

            // The partial file must be removed on failure, because an existing file with this name
            // would otherwise be treated as a complete download next time.
            if (failed) {
                // 如果下载失败关闭流并删除文件.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
                // Same name the thread wrote to, built again because apkFile is out of scope here.
                String path = new File(mSavePath, saveFileName + "_" + mVersion + saveExt).getPath();
                try {
                    if (FileHelper.exists(path)) FileHelper.deleteFile(path);
                } catch (Exception e) {
                    Log.e("tt", "\u4e0b\u8f7d\u5931\u8d25\u540e\u5220\u9664\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25.");
                }
            }
        }
    }
}
