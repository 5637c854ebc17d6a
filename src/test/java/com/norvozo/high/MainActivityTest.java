/*
 * Drives MainActivity under Robolectric against the server set up by AppTestBase: the first start
 * stores a device id matching "g" followed by hex digits, a failed network opens NetDialog until a
 * retry reaches the server, a newer build opens VersionUpdateDialog, tabs need a login, a second
 * back press exits, and a pushed topic id opens its detail screen once. Each check of started
 * screens takes intents from the Robolectric queue in order, so an unexpected start makes a later
 * check fail.
 */
package com.norvozo.high;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.receiver.PushReceiver;
import com.norvozo.high.widget.NetDialog;
import com.norvozo.high.widget.VersionUpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Before
    public void resetStatics() {
        // Static fields outlive a test, so a pending pushed topic or a remembered login screen
        // would otherwise carry over into the next test.
        PushReceiver.receiverTopicId = null;
        LoginOptionsActivity.instance = null;
    }

    private static String deviceId() {
        // Empty until the app has stored a device id.
        return HighApplication.getInstance().getValueByKey("deviceid").getString("deviceid", "");
    }

    /** Waits for the next activity started (by any activity) and checks its class. */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it took, and each call removes
        // that intent from the queue.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Lets late answers arrive, then checks that nothing more was started. */
    private static void nothingStarted(Activity activity) {
        long end = System.currentTimeMillis() + 500;
        // The wait keeps idling the main looper for 500 ms, so answers already on their way get to
        // start screens before the queue is checked.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstStartStoresGuestTokenAndShowsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !deviceId().isEmpty());
        assertTrue(deviceId(), deviceId().matches("g[0-9a-f]+"));
        // The list and all three tab buttons must show after the first start.
        assertTrue(activity.findViewById(R.id.list_view).isShown());
        assertTrue(activity.findViewById(R.id.btn_home).isShown());
        assertTrue(activity.findViewById(R.id.btn_add_topic).isShown());
        assertTrue(activity.findViewById(R.id.btn_user_center).isShown());
        // The seeded build number equals the app's 17: no update dialog.
        nothingStarted(activity);
    }

    @Test
    public void netDialogRetriesUntilTheServerAnswers() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no active network and the server stopped, MainActivity must open NetDialog with the
        // network description.
        Intent request = started(activity, NetDialog.class);
        assertEquals("你的网络可能有问题，请重试", request.getStringExtra("description"));

        // Network back, the server takes the connection and says nothing: the retry times out (15 s) and opens the dialog again.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket is never accepted, so the app's connection reaches it but gets no answer.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Restores the network saved before it was cleared.
            shadowOf(cm).setActiveNetworkInfo(network);
            // Handing back RESULT_OK is what makes MainActivity try again.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
            // Covers the 15 s timeout before polling for the second NetDialog.
            Thread.sleep(15000);
            request = started(activity, NetDialog.class);
        }
        NetDialog dialog = Robolectric.buildActivity(NetDialog.class, request).setup().get();
        assertEquals("请求服务器失败，请重试", ((TextView) dialog.findViewById(R.id.tips)).getText().toString());
        assertEquals("重试", dialog.singleOk.getText().toString());

        // Assigning the field lets the base class's @After stop this new server.
        server = ApiServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        dialog.singleOk.performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The dialog's own result intent is passed back so the activity retries against the new
        // server, which must then store a device id and start nothing else.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        waitUntil(() -> !deviceId().isEmpty());
        nothingStarted(activity);
    }

    @Test
    public void newerBuildOffersTheUpdate() {
        // A newer build than the app's makes MainActivity open VersionUpdateDialog with the seeded
        // description.
        server.seed("version|18|http://api.service.example/files/high-18.apk|修复了一些问题");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = started(activity, VersionUpdateDialog.class);
        VersionUpdateDialog dialog = Robolectric.buildActivity(VersionUpdateDialog.class, intent).setup().get();
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.tips)).getText().toString());

        dialog.submit.performClick();
        Intent view = shadowOf(dialog).getNextStartedActivity();
        // Submit must open the seeded package address with ACTION_VIEW, and cancel must close the
        // dialog.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://api.service.example/files/high-18.apk"), view.getData());
        dialog.cancel.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void tabsNeedLoginAndBackTwiceExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !deviceId().isEmpty());
        activity.findViewById(R.id.btn_user_center).performClick();
        // Without a login, both the user center tab and the add topic tab open
        // LoginOptionsActivity.
        started(activity, LoginOptionsActivity.class);
        activity.findViewById(R.id.btn_add_topic).performClick();
        started(activity, LoginOptionsActivity.class);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the toast; the activity keeps running.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // HighApplication.exit() ends with System.exit(0); a security manager turns that into an exception.
        String[] exit = new String[1];
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status before throwing, so the assertion can read it after the
                // exception is swallowed.
                throw new SecurityException(exit[0] = "exit " + status);
            }
        });
        try {
            activity.dispatchKeyEvent(back);
        } catch (SecurityException expected) {
        } finally {
            // Cleared in finally so later tests run without it even if the dispatch fails.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit[0]);
        // Exit code 0 must be requested and the activity must be finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedTopicOpensOnceOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> !deviceId().isEmpty());
        push("{\"topic_id\":\"abc\"}");
        // The first push carries "abc"; if it had opened a screen, the first intent taken below
        // would carry "abc" instead of "3".
        controller.pause().resume();
        push("{\"topic_id\":\"3\"}");
        controller.pause().resume();
        // The pushed id "3" reaches TopicDetailsActivity as the "topicID" extra.
        assertEquals("3", started(activity, TopicDetailsActivity.class).getStringExtra("topicID"));
        controller.pause().resume();
        // A further resume with no new push must open nothing, so the id is used only once.
        nothingStarted(activity);
    }

    private static void push(String payload) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushManager.ACTION_PAYLOAD)
                .putExtra(PushManager.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8)));
        // A condition that is already true still idles the main looper once, which delivers the
        // broadcast to the receiver.
        waitUntil(() -> true);
    }
}
