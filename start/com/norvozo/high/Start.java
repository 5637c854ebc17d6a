/*
 * A single Robolectric test drives the run. It picks or starts the server and sets the proxy
 * properties before the activity is built. It then advances the main looper in fixed steps and
 * reads the view tree twice, once as text through printTexts and once as pixels. The server stays
 * null when the port comes from the property, and that decides whether it is stopped at the end.
 */
package com.norvozo.high;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the server stand-in (or uses the one given by -Dserver.port), points the JVM's
 * proxy at it, starts the app's MainActivity from the manifest under Robolectric, lets it settle,
 * prints the texts on the screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("server.port");
        ApiServer server = null;
        if (port == null || port.isEmpty()) {
            // Port 0 is passed, and the port actually bound is read back from server.port() for
            // the proxy.
            server = ApiServer.start(0);
            port = String.valueOf(server.port());
        }
        // Only the http.* properties are set, so only plain-HTTP URLs opened through the JVM's
        // default proxy selection are routed to this port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each of the 30 rounds sleeps 100 ms of real time so background threads can finish and
        // post back. It then idles the main looper by 100 ms of Robolectric clock to run what they
        // posted, about 3 s of each in total.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Robolectric records a started activity instead of launching it, and only the first
        // recorded intent is reported here.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("Opened on top: " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        // The decor view is measured and laid out at exactly 480×800 so it matches the bitmap it
        // is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE stops the walk for its whole subtree,
     * and TextViews with empty text are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
