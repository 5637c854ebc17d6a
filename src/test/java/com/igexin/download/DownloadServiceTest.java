/*
 * Runs DownloadService under Robolectric against a local HTTP server with three paths: a full
 * 20-byte body, a 404, and a body cut short of its declared length. Each test inserts rows through
 * the downloads content provider, starts the service, and polls each row's columns while idling
 * the main looper until the expected status appears. The last test calls the service's delay and
 * readiness methods directly on hand-built DownloadInfo rows with no network.
 */
package com.igexin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final byte[] BODY = "twenty bytes of body".getBytes();

    private HttpServer server;
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; insert reads it back when building each row's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // Promises more than it sends, then hangs up.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(BODY);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        // Stops at once with no delay so the port is freed for the next test.
        server.stop(0);
    }

    @Test
    public void startedServiceDownloadsRowToItsFile() throws Exception {
        Uri row = insert("/file", null);
        startService();

        assertEquals(200, awaitStatus(row, 200));
        // Both byte counts match the 20-byte body, so the declared length and the bytes read
        // agree.
        assertEquals(BODY.length, column(row, "current_bytes"));
        assertEquals(BODY.length, column(row, "total_bytes"));
        assertArrayEquals(BODY, Files.readAllBytes(file("/file").toPath()));
    }

    @Test
    public void errorAnswerEndsFailedAndBrokenBodyWaitsToRetry() throws Exception {
        Uri missing = insert("/missing", null);
        Uri broken = insert("/broken", null);
        startService();

        assertEquals(404, awaitStatus(missing, 404));
        assertFalse(file("/missing").exists());
        // The cut-short body ends at 193 with numfailed 1 and no file left, while the 404 ends at
        // 404 with no file.
        assertEquals(193, awaitStatus(broken, 193));
        assertEquals(1, column(broken, "numfailed"));
        assertFalse(file("/broken").exists());
    }

    @Test
    public void wifiOnlyRowWaitsUntilWifi() throws Exception {
        Uri wifiOnly = insert("/file", "wifi");
        Uri any = insert("/missing", null);
        ServiceController<DownloadService> service = startService();

        // Waiting for the other row to finish gives the service time to pass over the wifi row,
        // which must still have status 0.
        awaitStatus(any, 404);
        assertEquals(0, column(wifiOnly, "status"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Start id 2 is a second start command, making the service look at its rows again after
        // Wi-Fi connects.
        service.startCommand(0, 2);
        assertEquals(200, awaitStatus(wifiOnly, 200));
    }

    @Test
    public void retryDelayAndReadiness() {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadInfo failedTwice = info(193, 2, 0, 10000);     // may retry at 10000 + 60000
        DownloadInfo serverAsked = info(193, 1, 5000, 10000);  // Retry-After wins: 15000
        // The expected delays below match these four rows in this order, with the first argument
        // as their index and the second as the current time.
        service.downloads = new ArrayList(Arrays.asList(failedTwice, serverAsked,
                info(193, 0, 0, 10000), info(404, 3, 0, 10000)));
        // 67000 is 3000 before the 70000 noted for the row with two failures, and at 70000 the
        // delay is 0.
        assertEquals(3000, service.getRestartDelay(0, 67000));
        assertEquals(0, service.getRestartDelay(0, 70000));
        // The Retry-After row reopens at 15000, so 13000 leaves 2000.
        assertEquals(2000, service.getRestartDelay(1, 13000));
        // A row with no failures gives 0 even when the time passed is before its last change.
        assertEquals(0, service.getRestartDelay(2, 0));
        // The 404 row gives -1.
        assertEquals(-1, service.getRestartDelay(3, 0));

        assertFalse(failedTwice.isReadyToStart(69999));
        assertTrue(failedTwice.isReadyToStart(70000));
        assertTrue(failedTwice.isReadyToRestart(70000));
        assertTrue(info(192, 0, 0, 0).isReadyToStart(0));
        // Status 192 is ready to start but not to restart.
        assertFalse(info(192, 0, 0, 0).isReadyToRestart(0));
        assertFalse(info(404, 0, 0, 0).isReadyToStart(0));
        DownloadInfo paused = info(193, 0, 0, 0);
        paused.mControl = Downloads.CONTROL_PAUSED;
        // Setting the control to paused keeps even a ready-looking row from starting.
        assertFalse(paused.isReadyToStart(0));
    }

    private static DownloadInfo info(int status, int numFailed, int retryAfter, long lastMod) {
        // Only the status, failure count, retry-after and last-modified time (passed in two
        // places) come from the arguments; everything else is null, zero or false.
        return new DownloadInfo(1, "http://127.0.0.1/", false, null, null, null, 0, 0, 0, status, numFailed,
                retryAfter, 0, lastMod, lastMod, null, null, null, null, -1, 0, null,
                null, null, null, null, null, null, null, null, null, 0, 0, false);
    }

    private ServiceController<DownloadService> startService() {
        // Start id 1; wifiOnlyRowWaitsUntilWifi sends id 2 later on the same controller.
        return Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    }

    private File file(String path) {
        // Every expected file sits under downloads in the app's files directory, named by the
        // server path.
        return new File(app.getFilesDir(), "downloads" + path);
    }

    private Uri insert(String path, String data9) {
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        values.put("_data", file(path).getPath());
        values.put("destination", 1);
        // The wifi test puts "wifi" here to mark its row; other rows leave it null.
        values.put("data_9", data9);
        return resolver.insert(Downloads.CONTENT_URI, values);
    }

    private int column(Uri row, String name) {
        try (Cursor cursor = resolver.query(row, new String[]{name}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Each column read here is an int, including the byte counts.
            return cursor.getInt(0);
        }
    }

    /** Polls the row for up to 10 s; returns the status it ends with. */
    private int awaitStatus(Uri row, int expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int status = column(row, "status");
        while (status != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            status = column(row, "status");
        }
        // The last status read is returned even on timeout, so the caller's assertEquals shows the
        // actual value.
        return status;
    }
}
