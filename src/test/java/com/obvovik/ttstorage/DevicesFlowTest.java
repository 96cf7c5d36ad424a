/*
 * Drives whole device and download flows through real activities under Robolectric, with the base
 * class supplying the test server, log-in helpers and await. A web page reached from the main
 * screen's wallet button calls native commands through the JavaScript bridge. Printing is checked
 * by the bytes the print service writes to the file named in a system property. ID-card reading is
 * driven by scripted reader replies appended to a file-backed serial line. The update tests answer
 * the log-in's version offer through its dialogs, and the chat test downloads file messages, once
 * over a connection that breaks off.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gprinter.service.GpPrintService;
import com.obvovik.jsapi.PrintControl.PrinterActivity;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.ttstorage.Utils.GetIdCardInformationUtils;
import com.obvovik.ttstorage.Utils.HttpFileDown;
import com.obvovik.ttstorage.View.ChatActivity;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.MessageType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Receipt printing and ID-card reading from a web page, the app update at log-in and chat file downloads. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFlowTest extends StandInTestBase {
    /**
     * Receipt JSON as the page sends it: header fields, totals and a two-row goods list. The print
     * test expects each row laid out as Pm/Cz/Gg, then Cd, then quantity with 件 and weight with 吨.
     */
    private static final String RECEIPT = "{\"object\":{\"company\":\"东方物流\",\"code\":\"HZ001\",\"qrcode\":\"CK001\","
            + "\"ckname\":\"一号仓库\",\"time\":\"2026-12-15 10:00\",\"sumNumber\":\"8\",\"sumWeight\":\"4.1\",\"cklist\":["
            + "{\"Pm\":\"螺纹钢\",\"Cz\":\"HRB400\",\"Gg\":\"20\",\"Cd\":\"沙钢\",\"ActualQuantity\":\"5\",\"ActualWeight\":\"2.5\"},"
            + "{\"Pm\":\"盘条\",\"Cz\":\"Q235\",\"Gg\":\"8\",\"Cd\":\"首钢\",\"ActualQuantity\":\"3\",\"ActualWeight\":\"1.6\"}]}}";

    @After
    public void clearDeviceSettings() {
        // Cleared after every test because system properties are global to the JVM and would
        // redirect the next test's printer or serial port.
        System.clearProperty("gprinter.output");
        System.clearProperty("serialport.input");
        System.clearProperty("serialport.output");
    }

    /** Alice logs in and opens her wallet page, on the handheld whose maker the device commands check. */
    ActivityController<MyWebBrowserActivity> openPage() throws Exception {
        // Build.MANUFACTURER is a static final field, so it is set by reflection, and before
        // log-in, so the device commands already see it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "pda401");
        LoginActivity login = logInFully("alice", "alice123");
        // Each activity is built from the intent the previous one recorded, so this chain has to
        // run in this order.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.main_wallet).performClick();
        return Robolectric.buildActivity(MyWebBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    /** Calls a native command through the bridge as the page's script does; answers go to callback "cb1". */
    static WebView pageCall(MyWebBrowserActivity page, String name, String arg) {
        // The bridge is fetched under the name the page registers it with, and the argument is
        // wrapped in a JSON array, so one object becomes a one-element argument list.
        WebView web = webView(page.getWindow().getDecorView());
        ((JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID")).call(name, "[" + arg + "]", "cb1");
        // Idling the main looper runs whatever the command posted, including the answer evaluated
        // back into the page.
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    static String latin1(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so printer bytes can be searched as a String once
        // the expected text is GB-encoded and mapped the same way.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printCommandPrintsTheReceiptOnAPairedPrinter() throws Exception {
        // Deleted first so a file left by an earlier run cannot satisfy the checks.
        File paper = new File("target/printer-paper.bin");
        paper.delete();
        System.setProperty("gprinter.output", paper.getPath());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A single bonded printer, so the paired list has one row at position 0 for
        // printOnThePairedPrinter to click.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        GpPrintService service = Robolectric.buildService(GpPrintService.class).create().get();
        // Binding to GpPrintService hands back this created service's binder, so the print
        // activity reaches it without a real service start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class), service.onBind(null));

        MyWebBrowserActivity page = openPage().get();
        WebView web = pageCall(page, "print", RECEIPT);
        String printed = printOnThePairedPrinter(page, paper);
        for (String line : new String[] {"提货单位：东方物流\n", "螺纹钢/HRB400/20     \t沙钢      5件/2.5吨\n",
                "盘条/Q235/8         \t首钢      3件/1.6吨\n", "合计\t\t\t\t    8件/4.1吨\n"})
            assertTrue(line, printed.contains(latin1(line.getBytes(GB))));
        // Callback cb1 receives the completion text as a one-element array.
        assertEquals("window.XYJSBridge&&window.XYJSBridge.onResponse(\"cb1\",[\"打印完成\"]);", shadowOf(web).getLastEvaluatedJavascript());

        // a receipt without its goods list prints its totals and no goods rows
        pageCall(page, "print", RECEIPT.replaceFirst(",\"cklist\":\\[.*]", ""));
        // The receipt sent above had its list cut by a greedy regex running from the cklist key to
        // the last ] in the string. That leaves the closing braces, so the JSON still parses, and
        // the totals line must still print.
        printed = printOnThePairedPrinter(page, paper);
        assertTrue(printed.contains(latin1("合计\t\t\t\t    8件/4.1吨\n".getBytes(GB))));
        assertFalse(printed.contains(latin1("螺纹钢".getBytes(GB))));
    }

    /** Picks Bluetooth printing and the paired printer, and returns what the printer printed. */
    String printOnThePairedPrinter(MyWebBrowserActivity page, File paper) throws Exception {
        // Cleared for each print so the bytes read back come from this print only.
        paper.delete();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);          // 蓝牙打印
        // The print activity starts from the intent the page recorded once dialog item 0 was
        // picked.
        ActivityController<PrinterActivity> printing = Robolectric.buildActivity(PrinterActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView paired = printing.get().findViewById(ResourceIds.IdRes.lvPairedDevices);
        // Clicking row 0 picks the one bonded printer and starts printing; the wait ends when the
        // activity finishes itself, within 10 seconds.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        await("printed", 10000, printing.get()::isFinishing);
        // The activity is taken through the rest of its lifecycle before the printed bytes are
        // read back.
        printing.pause().stop().destroy();
        return latin1(Files.readAllBytes(paper.toPath()));
    }

    /** The reader's reply to a command: header, length, status byte 9, then data (zeroes unless set). */
    static byte[] reply(int status, int size) {
        // Bytes that are not set below stay zero.
        byte[] b = new byte[size];
        // The two length bytes hold size minus the seven header bytes, high byte first: the
        // 1295-byte record gives 1288, sent as 0x05 and 0x08, and a 15-byte reply gives 0 and 8.
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) ((size - 7) >> 8), (byte) (size - 7)};
        System.arraycopy(head, 0, b, 0, head.length);
        // Status sits at index 9, so indexes 7 and 8 after the seven-byte header stay zero.
        b[9] = (byte) status;
        return b;
    }

    static String pad(String s, int width) {
        // Right-pads with spaces to a fixed width; a longer string comes back unchanged, never
        // cut.
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    /** Waits for the app's next command on the line (10 bytes each), then answers it as the reader does. */
    static void answer(File fromApp, int commands, File toApp, byte[] frame) throws Exception {
        // Commands are counted by the bytes the app has written, 10 per command, so the n-th reply
        // is written only after n commands have arrived.
        await("command " + commands, 10000, () -> fromApp.length() >= commands * 10L);
        // Append mode queues each reply on the line after the earlier ones, in order.
        try (FileOutputStream out = new FileOutputStream(toApp, true)) {
            out.write(frame);
        }
    }

    @Test
    public void idCardIsReadFromTheReaderUntilThePhotoDecoderRefusesItsLicence() throws Exception {
        // The first file is the serial input the app reads replies from; the second is the output
        // where its commands land.
        File line = new File("target/idcard-reader.bin"), sent = new File("target/idcard-commands.bin");
        line.delete();
        sent.delete();
        // Created empty, so the app has an existing, empty input to read before any reply is
        // written.
        assertTrue(line.createNewFile());
        System.setProperty("serialport.input", line.getPath());
        System.setProperty("serialport.output", sent.getPath());
        ActivityController<MyWebBrowserActivity> controller = openPage();
        WebView web = pageCall(controller.get(), "idcard", "{}");

        // The full record reply, whose text fields fill 256 bytes starting at byte 14.
        byte[] card = reply(0x90, 1295);
        // Fixed-width fields: name 15, sex code 1, nation code 2, birth date 8, address 35, ID
        // number 18, issuer 15, two dates of 8 and 18 spare. That makes 128 chars, which is 256
        // bytes in UTF-16LE.
        String text = pad("张三", 15) + "1" + "01" + "19900307" + pad("北京市东城区景山前街4号", 35) + "11010119900307123X"
                + pad("北京市公安局东城分局", 15) + "20200101" + "20300101" + pad("", 18);
        System.arraycopy(text.getBytes("UTF-16LE"), 0, card, 14, 256);
        answer(sent, 1, line, reply(0x9f, 15));          // card found
        answer(sent, 2, line, reply(0x90, 19));          // card selected
        answer(sent, 3, line, card);                     // its record
        // The reader's singleton is taken by reflection so its flag and decoded fields can be
        // checked directly.
        GetIdCardInformationUtils reader = ReflectionHelpers.getStaticField(GetIdCardInformationUtils.class, "mInstance");
        await("licence refusal", 10000, () -> reader.Readflage == 6);

        // decodeInfo holds the fields in record order. Padded fields need trim, while sex and
        // nation come back as words decoded from the codes "1" and "01".
        String[] info = ReflectionHelpers.getField(reader, "decodeInfo");
        assertEquals("张三", info[0].trim());
        assertEquals("男", info[1]);
        assertEquals("汉", info[2]);
        assertEquals("19900307", info[3]);
        assertEquals("北京市东城区景山前街4号", info[4].trim());
        assertEquals("11010119900307123X", info[5]);
        assertEquals("北京市公安局东城分局", info[6].trim());
        assertEquals("20200101", info[7]);
        assertEquals("20300101", info[8]);
        // Without the photo the code sends nothing more: the page has only heard that reading began.
        assertEquals("window.XYJSBridge&&window.XYJSBridge.onResponse(\"cb1\",[false]);", shadowOf(web).getLastEvaluatedJavascript());
        controller.pause();                              // leaving the page stops the reader
        assertFalse(GetIdCardInformationUtils.isRun);
    }

    @Test
    public void newerVersionIsOfferedAtLogInDownloadedAndHandedToTheInstaller() throws Exception {
        // The server offers version 1.1, not required, with an 8 KB APK, and the download URL
        // points at that server.
        server.setAppVersion("1.1", false, new byte[8 * 1024]);
        AppConfig.apkDownloadUrl = server.httpBase() + "download/tt.apk";
        LoginActivity login = logIn("alice", "alice123").get();
        await("offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting starts the download; the test then waits for the installer intent that follows
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("installer", 10000, () -> shadowOf(login).peekNextStartedActivity() != null);

        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // The progress bar ends at 100, and the installer gets the APK type and a file of exactly
        // 8 KB. Log-in has not gone on: the activity stays open and the user is not online in
        // chat.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(8 * 1024, new File(install.getData().getPath()).length());
        assertFalse(login.isFinishing());
        assertFalse(server.chatOnline(1001));
    }

    @Test
    public void declinedOrFailedUpdateGoesOnWithTheLogInAndARequiredOneIsOnlyOffered() throws Exception {
        server.setAppVersion("1.1", false, null);        // no APK on the server: its download fails
        AppConfig.apkDownloadUrl = server.httpBase() + "download/tt.apk";
        LoginActivity declined = logIn("alice", "alice123").get();
        await("offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Declining lets the log-in finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("log-in", 10000, declined::isFinishing);

        AppConfig.chatSession.stopChat();                // signed out again: the next start asks again
        AppConfig.teamChatSession.stopChat();
        // Waiting until the server sees the user offline keeps the next log-in from overlapping
        // the first session.
        await("offline", 5000, () -> !server.chatOnline(1001));
        // The earlier dialog is kept so the wait below can tell a new offer from it.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        LoginActivity failed = logIn("alice", "alice123").get();
        await("second offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        // Accepting this time starts a download that fails, and the log-in still finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("log-in after the failed download", 10000, failed::isFinishing);

        // With version 2.0 marked required, a log-in under another account gets an offer that
        // cannot be cancelled away.
        server.setAppVersion("2.0", true, null);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        logIn("carol", "carol123");
        await("required offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != second);
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(required).getMessage().toString().contains("必须更新"));
        assertFalse(shadowOf(required).isCancelable());
    }

    @Test
    public void anUpdateCancelledMidwayIsDownloadedWholeTheNextTime() throws Exception {
        server.setAppVersion("1.1", false, new byte[8 * 1024]);
        // One latch holds back the last 2 KB until the cancel is done; the other tells the test
        // that the handler has returned.
        java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1), served = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/tt.apk", ex -> {                    // sends 6 of its 8 KB, the rest after the cancel
            // The declared length is the full 8 KB, so the client receives a partial body rather
            // than a complete short file.
            ex.sendResponseHeaders(200, 8 * 1024);
            try (java.io.OutputStream body = ex.getResponseBody()) {
                body.write(new byte[6 * 1024]);
                body.flush();
                // The wait is capped at 10 seconds so the handler cannot block forever if the
                // cancel never comes.
                cancelled.await(10, java.util.concurrent.TimeUnit.SECONDS);
                body.write(new byte[2 * 1024]);
            } catch (InterruptedException e) {
                // the test has ended
            }
            served.countDown();
        });
        slow.start();
        try {
            AppConfig.apkDownloadUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/tt.apk";
            LoginActivity first = logIn("alice", "alice123").get();
            await("offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the progress dialog that replaces the offer to show progress above zero,
            // so the cancel lands midway.
            await("part downloaded", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != offer
                    && ((ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress)).getProgress() > 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling runs the cancel's posted work before the rest of the body is released.
            shadowOf(Looper.getMainLooper()).idle();
            cancelled.countDown();
            // After the cancel, log-in goes on to the main screen; the served latch makes sure the
            // handler has finished before the server stops.
            await("log-in after the cancel", 10000, () -> first.isFinishing() && served.getCount() == 0);
            assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped with no delay, in finally, so a failed assertion leaves no server bound.
            slow.stop(0);
        }
        AppConfig.chatSession.stopChat();                // signed out again: the next start asks again
        AppConfig.teamChatSession.stopChat();
        await("offline", 5000, () -> !server.chatOnline(1001));
        // The second try uses the main server's 8 KB APK; a leftover 6 KB part kept from the
        // cancel would make the file read below larger than 8 KB.
        AppConfig.apkDownloadUrl = server.httpBase() + "download/tt.apk";
        AlertDialog firstOffer = ShadowAlertDialog.getLatestAlertDialog();
        LoginActivity second = logIn("alice", "alice123").get();
        await("second offer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != firstOffer);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("installer", 10000, () -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(8 * 1024, new File(shadowOf(second).getNextStartedActivity().getData().getPath()).length());
    }

    @Test
    public void chatFileDownloadsWholeAfterABrokenOffTryAndAMissingOneIsReportedNotOpened() throws Exception {
        // Uploads the file first; ResponseData is the relative URL that the chat message then
        // carries.
        String url = new JSONObject(NetworkTasks.post("upload", "quarterly numbers".getBytes("UTF-8"), "application/octet-stream",
                "ac", "bob", "name", "report.txt").body).getString("ResponseData");
        int file = MessageType.FILE_CHAT_MSG.getCode();
        // Two file messages from 1002 to 1001, one pointing at the uploaded file and one at a path
        // the server does not have.
        server.postChat(1002, 1001, file, "{\"filename\":\"report.txt\",\"filesize\":17,\"url\":\"" + url + "\"}");
        server.postChat(1002, 1001, file, "{\"filename\":\"gone.txt\",\"filesize\":5,\"url\":\"files/99/gone.txt\"}");
        LoginActivity login = logInFully("alice", "alice123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        await("bob's conversation", 5000, () -> MainFlowTest.conversationWith(main, 1002) != null);
        ListView conversations = main.findViewById(R.id.main_chatlist);
        // The conversation row is found by matching the adapter item, then clicked by its
        // position.
        for (int i = 0; i < conversations.getAdapter().getCount(); i++)
            if (MainFlowTest.conversationWith(main, 1002) == conversations.getAdapter().getItem(i))
                conversations.performItemClick(null, i, i);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView messages = chat.findViewById(R.id.chatlist);
        // Waits until both bubbles are rendered, found by the file name in each row's text.
        await("both files", 5000, () -> row(messages, "report.txt") >= 0 && row(messages, "gone.txt") >= 0);

        String base = AppConfig.chatUploadUrl;              // the first try loses its connection midway
        // A raw socket sends one 9-byte chunk and then closes without the terminating chunk, so
        // the download breaks off midway.
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0)) {
            new Thread(() -> {
                try (java.net.Socket call = dropping.accept()) {
                    call.getInputStream().read(new byte[4096]);
                    call.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nquarterly\r\n".getBytes("UTF-8"));
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            // The base URL is swapped only for this click and restored at once, so the retry below
            // goes to the real server.
            AppConfig.chatUploadUrl = "http://127.0.0.1:" + dropping.getLocalPort() + "/";
            bubble(messages, "report.txt").findViewById(R.id.rl_file).performClick();
            AppConfig.chatUploadUrl = base;
            await("reported", 10000, () -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The toast is cleared so the later wait on the same text sees a new report.
        ShadowToast.reset();
        // The broken try opened nothing.
        assertNull(shadowOf(chat).getNextStartedActivity());
        bubble(messages, "report.txt").findViewById(R.id.rl_file).performClick();
        await("opened", 10000, () -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent open = shadowOf(chat).getNextStartedActivity();
        // The retry opens the complete 17-byte text, with nothing left from the 9 bytes of the
        // broken try.
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), "UTF-8"));
        await("marked", 5000, () -> texts(bubble(messages, "report.txt")).contains("已下载"));

        bubble(messages, "gone.txt").findViewById(R.id.rl_file).performClick();
        await("reported", 10000, () -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());   // the download's progress box
        assertNull(shadowOf(chat).getNextStartedActivity());
        // The missing file stays marked as not downloaded.
        assertTrue(texts(bubble(messages, "gone.txt")).contains("未下载"));
    }

    @Test
    public void aFileIsDownloadedToThePathItIsGiven() throws Exception {
        String url = new JSONObject(NetworkTasks.post("upload", "quarterly numbers".getBytes("UTF-8"), "application/octet-stream",
                "ac", "bob", "name", "report.txt").body).getString("ResponseData");
        File copy = new File(app.getCacheDir(), "copy.txt");
        // getHttpFile returns the path it was given and writes the downloaded body to that path.
        assertEquals(copy.getPath(), new HttpFileDown(copy.getPath()).getHttpFile(AppConfig.chatUploadUrl + url));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    static int row(ListView list, String name) {
        // Returns the index of the first row whose texts contain the name, or -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(name)) return i;
        return -1;
    }

    static View bubble(ListView list, String name) {
        // Builds the row's view fresh from the adapter; the name must be present, since row
        // returns -1 otherwise.
        return list.getAdapter().getView(row(list, name), null, list);
    }
}
