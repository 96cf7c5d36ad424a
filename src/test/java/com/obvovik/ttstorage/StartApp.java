package com.obvovik.ttstorage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.constants.AppConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import stubserver.StandInServer;

/**
 * Starts the app in its host, Robolectric, against the stand-in server (see README):
 * StartApp <account> <password> [data file] [png file]. It logs in through the launcher, opens the
 * screen that the log-in reaches, prints what that screen shows and writes a PNG of it.
 */
public class StartApp {
    /** Robolectric loads the app's classes (and this one) anew in its sandbox: hand the settings over as properties. */
    public static void main(String[] args) throws Exception {
        // With no third argument the shared seed data is used as it is, not a copy, and the server
        // binds ports of its own.
        StandInServer server = StandInServer.start(0, 0, 0, 0, Paths.get(args.length > 2 ? args[2] : "stubs/server/data.txt"));
        System.setProperty("start.account", args[0]);
        System.setProperty("start.password", args[1]);
        System.setProperty("start.png", args.length > 3 ? args[3] : "target/screen.png");
        // The ports are joined in the order chat, team TCP, team UDP; Run splits them back by
        // index in that same order.
        System.setProperty("start.ports", server.chatPort() + "," + server.teamTcpPort() + "," + server.teamUdpPort());
        System.setProperty("start.http", server.httpBase());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The test runs inside this process, so the server stays up while it runs and is stopped
        // only after the failures are printed.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // Values come back from properties because the sandbox loads AppConfig anew, so values
            // set on it in main would not be seen here.
            String[] ports = System.getProperty("start.ports").split(",");
            AppConfig.chatServerPort = Integer.parseInt(ports[0]);
            AppConfig.portE = Integer.parseInt(ports[1]);
            AppConfig.portF = Integer.parseInt(ports[2]);
            AppConfig.chatUploadUrl = System.getProperty("start.http");
            String png = System.getProperty("start.png");
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                    .putExtra("user", System.getProperty("start.account"))
                    .putExtra("pass", System.getProperty("start.password"));
            Activity screen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            // Waits at most 10 s for the launcher to finish, but a timeout is not an error; the
            // screen reached by then is what gets printed.
            long end = System.currentTimeMillis() + 10000;
            while (!screen.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // When the launcher started nothing, the launcher itself is the screen that is printed
            // and drawn.
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                // 150 passes of 20 ms give the new screen about 3 s.
                for (int i = 0; i < 150; i++) {            // let the first replies from the server arrive
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            print(root, "  ");
            // Bitmap.createBitmap rejects a zero width or height, so an unmeasured window still
            // gets a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG: " + png);
            // Both links are closed before the run ends, while their sessions are still reachable
            // through AppConfig.
            if (AppConfig.chatSession != null) AppConfig.chatSession.stopChat();
            if (AppConfig.teamChatSession != null) AppConfig.teamChatSession.stopChat();
        }

        /**
         * A view that is not VISIBLE is skipped along with all its children. Empty texts are not
         * printed, and every line has the same indent whatever its depth.
         */
        static void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
