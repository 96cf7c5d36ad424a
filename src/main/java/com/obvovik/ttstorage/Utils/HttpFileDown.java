/*
 * Downloads a file over HTTP on a background thread, then opens it with a viewing intent and
 * reports its local path to a listener. doInBackground either downloads through getHttpFile or, in
 * economical mode, only looks for a file already saved at the target path. getHttpFile shows the
 * SVProgressHUD on the UI thread while bytes stream to disk and dismisses it afterwards.
 * onPostExecute dismisses it again, starts the intent when a context and a path exist, and calls
 * the listener with the path or null. The target path is the constructor's savePath, or
 * FileUtils.getDownloadFilePath of the URL's file name when savePath is empty.
 */
package com.obvovik.ttstorage.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.IntentUtils;
import com.obvovik.utils.Utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFileDown extends AsyncTask<String, Void, String> {
    private Context mContext = null;
    private String mSavePath = "";
    /**
     * When true, doInBackground never downloads; it returns the target path only if a file is
     * already there, else null.
     */
    private boolean mbEconomically = false;
    private OnHttpFileDownFinishedListener mListener = null;
    /**
     * Stays null with the savePath-only constructor, which also leaves mContext null, so that task
     * shows no progress and opens nothing.
     */
    private SVProgressHUD mProg = null;

    public HttpFileDown(Context context) {
        this.mContext = context;
        mProg = new SVProgressHUD(context);
    }

    public HttpFileDown(Context context, boolean bEconomically) {
        this.mContext = context;
        this.mbEconomically = bEconomically;
        mProg = new SVProgressHUD(context);
    }

    public HttpFileDown(String savePath) {
        this.mSavePath = savePath;
        this.mbEconomically = false;
    }

    public HttpFileDown(Context context, String savePath) {
        this.mContext = context;
        this.mSavePath = savePath;
        this.mbEconomically = false;
        mProg = new SVProgressHUD(context);
    }

    public void setOnHttpFileDownFinishedListener(OnHttpFileDownFinishedListener listener) {
        this.mListener = listener;
    }


    @Override
    protected String doInBackground(String... params) {
        // params[0] must be the URL; an empty params array throws.
        String url = params[0].toString();
        if (mbEconomically) {
            String file = UrlUtils.getFileName(url);
            String name = mSavePath;
            if (TextUtils.isEmpty(mSavePath)){
                name = FileUtils.getDownloadFilePath(file);
            }
            File f = new File(name);
            if (!f.exists())
                name = null;
            url = name;
        } else
            url = getHttpFile(url);
        return url;
    }

    @Override
    protected void onPostExecute(String HttpUrl) {
        // A failed download skips the dismissal in getHttpFile, so the progress box is closed here.
        if (mProg != null) mProg.dismiss();
        if (mContext != null) {
            // instanceof is false for null, so a failed download opens nothing, but the listener
            // below still gets null.
            if (HttpUrl instanceof String) {
                Intent it = IntentUtils.getFileIntent(HttpUrl);
                mContext.startActivity(it);
            }
        }
        if(mListener != null){
            mListener.OnFinished(HttpUrl);
        }

    }


    /**
     * The download is skipped if a file already exists at the target path. savePath is returned
     * when the file is there, null when the download failed.
     */
    public String getHttpFile(String HttpUrl) {
        InputStream InStream = null;
        String savePath = null;
        try {
            String file = UrlUtils.getFileName(HttpUrl);
            savePath = TextUtils.isEmpty(mSavePath) ? FileUtils.getDownloadFilePath(file) : mSavePath;
            File f = new File(savePath);
            if (!f.exists()) {
                // mContext is cast to Activity to reach the UI thread, so a non-Activity context
                // throws here; the generic catch below turns that into a null result.
                if(mContext != null){
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProg.show();
                        }
                    });

                }
                URL url = new URL(HttpUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int lengthofFile = conn.getContentLength();
                InStream = conn.getInputStream();
                FileOutputStream outStream = new FileOutputStream(savePath);
                int downed = 0;
                int progress = 0;
                byte buf[] = new byte[1024];
                int readbyte = -99;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                do {
                    readbyte = InStream.read(buf);
                    downed += readbyte;
                    progress = (int) (((float) downed / lengthofFile) * 100);
                    if (readbyte <= 0) {
                        break;
                    }
                    outStream.write(buf, 0, readbyte);
                } while (true);
                outStream.close();
                InStream.close();
                if(mContext != null){
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProg.dismiss();;
                        }
                    });
                }
            }
        } catch (MalformedURLException e) {
            Log.i("tt", "DownHTTPFile ERR:" + e.toString());
            savePath = null;
        } catch (IOException e) {
            Log.i("tt", "DownHTTPFile ERR:" + e.toString());
            // A download broken off midway leaves part of the file, which the next call would take
            // for the whole one.
            new File(savePath).delete();
            savePath = null;
        } catch (Exception e) {
            Log.i("tt", "DownHTTPFile ERR:" + e.toString());
            savePath = null;
        } finally {
            // Closes the input stream on every path, including after an exception; closing an
            // already closed stream has no effect.
            if (InStream != null) {
                try {
                    InStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return savePath;
    }

    /**
     * Called from onPostExecute on the UI thread with the local path, or null when no file is
     * available.
     */
    public interface OnHttpFileDownFinishedListener{
        void OnFinished(String path);
    }
}
