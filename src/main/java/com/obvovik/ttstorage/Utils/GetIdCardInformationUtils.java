/*
 * Drives a serial-port ID card reader and sends each card it reads to a JavaScript bridge
 * callback. getInstance keeps one shared instance and swaps in the newest callback. start powers
 * the module through GPIO 79, opens the port and starts a thread that calls ReadCard about once a
 * second while the static isRun flag stays true. ReadCard writes find, select and read frames,
 * checks each reply's status byte, assembles the card record and splits its text into fields. It
 * then hands the record to IDCReaderSDK.unpack and, on success, sends JSON with the photo through
 * mCallback. close clears isRun, closes the port and drives GPIO 79 low.
 */
package com.obvovik.ttstorage.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import android.zyapi.CommonApi;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.ttstorage.R;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.CrashHandler;
import com.obvovik.utils.Utils.NationUtils;
import com.obvovik.utils.Utils.SdkInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIdCardInformationUtils {
    private Context mContext;
    /**
     * Single shared instance; it keeps the Context it was first built with, since later
     * getInstance calls only replace the callback.
     */
    private static GetIdCardInformationUtils mInstance = null;

    /**
     * Static and opened lazily by getSerialPort; closeSerialPort resets it to null, so the next
     * start opens the port again.
     */
    public static SerialPort mSerialPort = null;
    public OutputStream mOutputStream;
    public InputStream mInputStream;
    /**
     * Loop condition of the polling thread in start. close sets it false, and getInstance sets it
     * true again when it returns the existing instance. It is volatile so the thread sees the
     * change.
     */
    public static volatile boolean isRun = true;

    private GetIdCardInformationUtils(Context context) {
        this.mContext = context;

    }

    private GetIdCardInformationUtils(Context context, JsBridge.JsCallback jsCallback) {
        mCallback = jsCallback;

        this.mContext = context;
    }

    /**
     * Static, so every result goes to the callback passed to the most recent getInstance call.
     */
    public static JsBridge.JsCallback mCallback;
    /**
     * Outcome of the last ReadCard: 1 success, 6 SDK init or unpack failure, -2 input stream null,
     * -3 find reply not accepted, -4 select reply not accepted, -5 record of wrong length or
     * status, -99 I/O error or interruption. Only 1 makes the finally block send a reply.
     */
    public int Readflage = -99;
    public SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    private String jsonResult = null;

    /**
     * Used by the openCom call in start; getSerialPort opens its own literal path.
     */
    private String serialPortPath = "/dev/ttyMT2";

    /**
     * The first call builds the instance with this context and callback. Later calls ignore the
     * context, replace the static callback and set isRun back to true so a restarted loop keeps
     * running.
     */
    public static GetIdCardInformationUtils getInstance(Context context, JsBridge.JsCallback jsCallback) {
        if (mInstance == null) {
            mInstance = new GetIdCardInformationUtils(context, jsCallback);
        } else {
            mCallback = jsCallback;
            isRun = true;
        }
        return mInstance;
    }

    /**
     * Fixed command frames, each written whole to the serial port; ReadCard sends only cmd_find,
     * cmd_selt and cmd_read.
     */
    byte[] cmd_SAM = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x12, (byte) 0xFF, (byte) 0xEE};
    byte[] cmd_find = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) 0x22};
    byte[] cmd_selt = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02, (byte) 0x21};
    byte[] cmd_read = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x01, (byte) 0x32};
    byte[] cmd_sleep = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x02};
    byte[] cmd_weak = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0x03};
    /**
     * Shared reply buffer. ReadCard reads each reply into it and checks the status byte at index
     * 9, then assembles the full card record here at offsets 0 to 1294.
     */
    byte[] recData = new byte[1500];
    /**
     * Text fields cut from the card record by ReadCard, indexed 0 to 9 in the order they appear in
     * the record.
     */
    String[] decodeInfo = new String[10];

    CommonApi mCommonApi = null;
    /**
     * Handle returned by openCom and kept for closeCom in close; it is -1 until start opens the
     * port.
     */
    int mComFd = -1;
    public MediaPlayer player;

    /**
     * Setup runs in this order: SDK init, GPIO 79 read as input, port opened through CommonApi,
     * success sound loaded, delayed GPIO raise scheduled, then SerialPort streams fetched. Any
     * setup exception shows an unsupported-device toast, sends the error text to the callback and
     * returns before the polling thread starts. start must be called on a thread with a Looper,
     * because new Handler() binds to the calling thread's Looper.
     */
    public void start() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        try {
        new SdkInitializer().init(mContext);
                try {
                    mCommonApi = new CommonApi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // GPIO 79 starts as an input here and is switched to an output one second later in
                // the delayed task.
                mCommonApi.setGpioDir(79, 0);
                mCommonApi.getGpioIn(79);
                // Opens the port at 115200 baud, 8 data bits, no parity, 1 stop bit.
                mComFd = mCommonApi.openCom(serialPortPath, 115200, 8, 'N', 1);
                player = MediaPlayer.create(mContext, R.raw.success);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCommonApi != null) {
                            mCommonApi.setGpioDir(79, 1);
                            // A setGpioOut result of 0 is reported as ready; any other value is
                            // reported as a device error.
                            if (mCommonApi.setGpioOut(79, 1) == 0) {
                                Toast.makeText(mContext, "设备已就绪，请将身份证靠在设备背面", 0).show();
                            } else {
                                Toast.makeText(mContext, "设备异常", 0).show();
                            }
                        }
                    }
                }, 1000);

                // If getSerialPort failed it returns null, so getOutputStream throws and the catch
                // below reports the error instead of starting the loop.
                mSerialPort = getSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();

        } catch (Exception e) {
            Toast.makeText(mContext, "该设备不支持身份证模块", 0).show();
            mCallback.respond(e.toString(), null);
            return;
        }
        // Each pass sleeps one second and then runs a find/select/read cycle, so passes are at
        // least 1.2 seconds apart. An interrupt is only printed, and the loop goes on until isRun
        // is false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRun) {
                    try {
                        Thread.sleep(1000);
                        ReadCard();
                        Log.i("tt", "in GetIdCard ReadCard Thread!");

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // Finds, selects and reads the card; on success the decoded data is passed to the callback
    private void ReadCard() {
        try {
            if ((mInputStream != null) && (mInputStream != null)) {
                // Each step writes a command, waits 200 ms and reads the reply into recData; byte
                // 9 of that reply decides whether the next command is sent.
                mOutputStream.write(cmd_find);
                Thread.sleep(200);
                Log.w("byid", "datalen=" + mInputStream.read(recData));
                // Only 0x9f in byte 9 lets the cycle go on to select; any other value ends it with
                // -3.
                if (recData[9] == (byte) 0x9f) {
                    mOutputStream.write(cmd_selt);
                    Thread.sleep(200);
                    int len = mInputStream.read(recData);
                    // Select is accepted only with 0x90 in byte 9; otherwise the cycle ends with
                    // -4.
                    if (recData[9] == (byte) 0x90) {
                        mOutputStream.write(cmd_read);
                        Thread.sleep(1000);
                        int offset = 0;
                        byte[] buffer = new byte[1500];

                        // After the read command the code waits 1 s and reads what is available;
                        // if nothing is there it waits 500 ms and tries once more. If both tries
                        // are empty, len keeps the length of the select reply.
                        if (mInputStream.available() > 0) {
                            len = mInputStream.read(buffer);
                        } else {
                            Thread.sleep(500);
                            if (mInputStream.available() > 0) {
                                len = mInputStream.read(buffer);
                            }
                        }
                        // A first chunk shorter than 1294 bytes is copied, then one more chunk is
                        // read after the same waits and appended. Example: 1024 bytes then 271
                        // bytes gives offset 1295; a first chunk of 1294 bytes or more is copied
                        // alone.
                        if (len < 1294) {
                            for (int k = 0; k < len; k++) {
                                recData[offset++] = buffer[k];
                            }
                            Thread.sleep(1000);
                            if (mInputStream.available() > 0) {
                                len = mInputStream.read(buffer);
                            } else {
                                Thread.sleep(500);
                                if (mInputStream.available() > 0) {
                                    len = mInputStream.read(buffer);
                                }
                            }
                            for (int k = 0; k < len; k++) {
                                recData[offset++] = buffer[k];
                            }
                        } else {
                            for (int k = 0; k < len; k++) {
                                recData[offset++] = buffer[k];
                            }
                        }

                        // Only a record of exactly 1295 bytes with 0x90 in byte 9 is decoded;
                        // anything else ends with -5.
                        if (offset == 1295) {
                            if (recData[9] == (byte) 0x90) {

                                // The 256 bytes starting at offset 14 hold the text fields as
                                // UTF-16LE, 128 characters in all.
                                byte[] zz = new byte[256];
                                for (int i = 0; i < 256; i++) {
                                    zz[i] = recData[i + 14];
                                }
                                String wlt_name = new String(zz, "UTF-16LE");
                                wlt_name = new String(wlt_name.getBytes("UTF-8"));
                                // Fixed character widths 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18
                                // split the 128 characters. The first nine become the JSON fields
                                // name, sex, nation, born, place, idcard, visa, data and to, in
                                // that order.
                                decodeInfo[0] = wlt_name.substring(0, 15);
                                decodeInfo[1] = wlt_name.substring(15, 16);
                                decodeInfo[2] = wlt_name.substring(16, 18);
                                decodeInfo[3] = wlt_name.substring(18, 26);
                                decodeInfo[4] = wlt_name.substring(26, 61);
                                decodeInfo[5] = wlt_name.substring(61, 79);
                                decodeInfo[6] = wlt_name.substring(79, 94);
                                decodeInfo[7] = wlt_name.substring(94, 102);
                                decodeInfo[8] = wlt_name.substring(102, 110);
                                decodeInfo[9] = wlt_name.substring(110, 128);
                                // A sex digit of "1" becomes 男; any other value becomes 女.
                                if (decodeInfo[1].equals("1")) {
                                    decodeInfo[1] = "男";
                                } else {
                                    decodeInfo[1] = "女";
                                }
                                try {
                                    // The two-digit nation code is parsed, so "01" gives 1, and
                                    // NationUtils maps it to a name. A non-numeric code or an
                                    // exception from the lookup leaves an empty string.
                                    int Nation = Integer.parseInt(decodeInfo[2].toString());
                                    decodeInfo[2] = NationUtils.getNationName(Nation);
                                } catch (Exception e) {
                                    decodeInfo[2] = "";
                                }
                                try {
                                    // The SDK must return 0 from Init before unpack runs; any
                                    // other result, or an exception, sets 6.
                                    int iR = IDCReaderSDK.Init();
                                    if (iR == 0) {
                                        byte[] bchar = new byte[1384];
                                        byte[] byLicData;
                                        // SDK licence data placeholder
                                        byLicData = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                        // unpack gets a 1384-byte array holding the 1295-byte
                                        // record, with the remaining 89 bytes left at zero.
                                        for (int i = 0; i < 1295; i++) {
                                            bchar[i] = recData[i];
                                        }
                                        int authenticate = IDCReaderSDK.unpack(bchar, byLicData);
                                        // Only an unpack result of 1 counts as success.
                                        if (authenticate == 1) {
                                            Readflage = 1;
                                        } else {

                                            Readflage = 6;
                                        }
                                    } else {
                                        Readflage = 6;
                                    }
                                } catch (Exception ee) {

                                    Readflage = 6;
                                }
                            } else {

                                Readflage = -5;
                            }
                        } else {

                            Readflage = -5;
                        }
                    } else {

                        Readflage = -4;
                    }
                } else {

                    Readflage = -3;
                }
            } else {

                Readflage = -2;
            }
        } catch (IOException e) {

            // I/O errors and interruption both map to -99; the finally block still runs but sends
            // nothing.
            Readflage = -99;
        } catch (InterruptedException e) {
            Readflage = -99;
        } finally {
            // On success the photo is read from wltlib/zp.bmp on external storage and sent as the
            // string from BitmapUtils.bitmapToBase64.
            if (Readflage == 1) {
                try {
                    FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    final String photoStr = BitmapUtils.bitmapToBase64(bitmap);

                    // The fields are inserted unescaped and JSONObject then parses the text. A
                    // parse failure or a missing photo file is only printed, so mCallback gets
                    // nothing for that card.
                    jsonResult = "{\"name\":\"" + decodeInfo[0] + "\",\"sex\":\"" + decodeInfo[1] + "\",\"nation\":\"" +
                            decodeInfo[2] + "\",\"born\":\"" + decodeInfo[3] + "\",\"place\":\"" + decodeInfo[4] +
                            "\",\"idcard\":\"" + decodeInfo[5] + "\",\"visa\":\"" + decodeInfo[6] +
                            "\",\"data\":\"" + decodeInfo[7] + "\",\"to\":\"" + decodeInfo[8] +
                            "\",\"photo\":\"" + photoStr + "\"}";
                    JSONObject Jobj = new JSONObject(jsonResult);
                    Log.i("IdCard", "结果2:" + mCallback);
                    mCallback.respond(null, Jobj);
                    // The success sound plays only after the callback returns.
                    player.start();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On first use opens /dev/ttyMT2 at 115200 baud with flags 0 and caches it in the static
     * field. An open failure is printed and null is returned, and the next call tries again.
     */
    public SerialPort getSerialPort() {
        if (mSerialPort == null) {
            String path = "/dev/ttyMT2";
            int baudrate = Integer.decode("115200");

            /* Check parameters */
            if ((path.length() == 0) || (baudrate == -1)) {
                throw new InvalidParameterException();
            }

            /* Open the serial port */

            try {
                mSerialPort = new SerialPort(new File("/dev/ttyMT2"), Integer.decode("115200"), 0);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        return mSerialPort;
    }

    private void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * Order: the serial port is closed, the loop is told to stop, then GPIO 79 goes low and the
     * CommonApi port is closed. The loop checks isRun only between passes, so a pass already in
     * progress may still run and end with an I/O error. Exceptions here are logged and not
     * rethrown.
     */
    public void close() {
        Log.i("tt", "in GetIDCard close>" + mSerialPort + "," + mCommonApi);
        try {
            closeSerialPort();
            if (isRun) {
                isRun = false;
            }
            if (mCommonApi != null) {
                mCommonApi.setGpioOut(79, 0);
                mCommonApi.closeCom(mComFd);
                mCommonApi = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("tt", "in GetIDCard close:" + e.toString());
        }
    }
}
