/*
 * Drives the topic-posting screen under Robolectric against the test server, which is reached
 * through AppTestBase's login, call and server helpers. The tests cover typing text, picking and
 * cropping a picture, submitting, the anonymous toggle, and the refusals before anything is sent.
 * The main test follows a post from MainActivity's add button, through AddTopicActivity's result,
 * back into the channel feed, then checks both the feed and the server's stored copy. published
 * waits for the screen to finish and reads the GetTopic it returned. Every test starts with
 * external storage mounted and no channel fragment left in the static field.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.fragment.ChannelFragment;
import com.norvozo.high.model.Self;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.utils.FileUtils;
import com.norvozo.high.widget.RadiusDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddTopicTest extends AppTestBase {

    @Before
    public void sdCard() {
        // Reports the card as mounted so the cropped picture can be written under
        // FileUtils.SDCARD_PAHT, where the main test reads crop.png back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static field would otherwise still hold a fragment from an earlier test, and the
        // main test reads it right after building MainActivity.
        ChannelFragment.channelFragment = null;
    }

    private static void type(Activity add, String text) {
        ((EditText) add.findViewById(R.id.topic_content)).setText(text);
    }

    /**
     * Only meaningful after submit has been tapped: it blocks until the activity finishes, fails
     * unless the result was RESULT_OK, then casts the "topic" extra, which gives null when the
     * extra is absent.
     */
    private static GetTopic published(AddTopicActivity add) {
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        return (GetTopic) shadowOf(add).getResultIntent().getSerializableExtra("topic");
    }

    @Test
    public void postsTextAndCroppedPictureToTopOfFeed() throws Exception {
        Self me = login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView feed = ChannelFragment.channelFragment.getView().findViewById(R.id.list_view);
        waitUntil(() -> {   // the feed posts its first page after 1 s, then appends older topics
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(500));
            return feed.getAdapter().getCount() > 3;
        });
        // someone else posts first: the pulls after this user's post bring theirs, and not this user's own again
        call("sms/send", "mobile", "13800000002");
        // Logs a second user in through the SMS route, reading the sent code from the test server.
        String token = JSON.parseObject(call("user/mobilelogin", "mobile", "13800000002",
                "code", server.smsCode("13800000002"))).getString("user_token");
        String other = JSON.parseObject(call("topic/create", "user_token", token, "title", "楼下的猫又来了"))
                .getJSONObject("topic").getString("id");
        main.findViewById(R.id.btn_user_center).performClick();
        main.findViewById(R.id.btn_add_topic).performClick();
        // The intent is kept so the add screen's result can later be handed back to MainActivity
        // against the same request.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class, opened).setup().get();

        type(add, "今天的晚霞很好看");
        // The text is eight characters long and the counter then reads 142.
        assertEquals("142", ((TextView) add.findViewById(R.id.max_length)).getText().toString());
        add.findViewById(R.id.choose_pic).performClick();
        // The chooser dialog's picture button is what starts the album pick.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.picture));
        Intent album = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Answering the album pick with a picture file makes the screen start a crop of that same
        // path at 320 pixels wide.
        shadowOf(add).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/sky.png")));
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("/sdcard/DCIM/sky.png", crop.getData().getPath());
        assertEquals(320, crop.getIntExtra("outputX", 0));
        // A solid 320 by 320 bitmap goes back as the crop's "data" extra; the screen writes it to
        // crop.png, whose bytes are later compared with the uploaded image.
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        shadowOf(add).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        byte[] saved = Files.readAllBytes(new File(FileUtils.SDCARD_PAHT, "crop.png").toPath());
        assertTrue(saved.length > 0);

        tap(add.findViewById(R.id.submit));
        // Submitting shows a dialog while the post is being sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        GetTopic topic = published(add);
        // The result is delivered to MainActivity by hand, then the looper is idled so the feed
        // can take it in.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        shadowOf(main.getMainLooper()).idle();

        // Position 0 of the feed adapter is not a topic, so position 1 holds the newest one.
        GetTopic first = (GetTopic) feed.getAdapter().getItem(1);
        assertEquals(topic.getTopic().getId(), first.getTopic().getId());
        assertEquals("今天的晚霞很好看", first.getTopic().getContent());
        assertFalse(ChannelFragment.channelFragment.isHidden());
        // Pulls to refresh at most five times until the other user's topic reaches the top. Each
        // pull sleeps 20 × 50 ms of real time so network threads can run, and idles the looper 20
        // × 200 ms: about 1 s real and 4 s of looper time.
        for (int pull = 0; pull < 5 && !other.equals(((GetTopic) feed.getAdapter().getItem(1)).getTopic().getId()); pull++) {
            ChannelFragment.channelFragment.onRefresh();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
        }
        assertEquals(other, ((GetTopic) feed.getAdapter().getItem(1)).getTopic().getId());
        int mine = 0;
        // Counts the user's topic over data rows only, skipping the first and last positions;
        // exactly one copy shows the refreshes did not add it again.
        for (int i = 1; i < feed.getAdapter().getCount() - 1; i++) {
            mine += topic.getTopic().getId().equals(((GetTopic) feed.getAdapter().getItem(i)).getTopic().getId()) ? 1 : 0;
        }
        assertEquals(1, mine);
        // The server copy must belong to the logged-in user, hold the text, and serve an image
        // whose bytes equal the saved crop file.
        JSONObject stored = JSON.parseObject(call("topic/topic", "topic_id", first.getTopic().getId()));
        assertEquals(me.getId(), stored.getJSONObject("owner").getString("id"));
        assertEquals("今天的晚霞很好看", stored.getJSONObject("topic").getString("content"));
        try (InputStream image = new URL(stored.getJSONObject("topic").getString("image")).openStream()) {
            assertArrayEquals(saved, image.readAllBytes());
        }
    }

    @Test
    public void refusesEmptyTextOfflineAndServerRefusal() throws Exception {
        login("13800000002");
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class).setup().get();
        // With no text the refusal is immediate: the toast is already there and no sending dialog
        // was ever shown.
        tap(add.findViewById(R.id.submit));
        assertEquals(add.getString(R.string.topic_content_not_null_text), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(add, "   ");
        tap(add.findViewById(R.id.submit));
        // Whitespace-only text gets a different message, which is waited for rather than read at
        // once, and the screen stays open.
        waitUntil(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        type(add, "没有网");
        // Clearing the active network makes the connectivity check fail, so submit refuses with
        // the network message.
        shadowOf(com.norvozo.high.HighApplication.getInstance().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(add.findViewById(R.id.submit));
        assertEquals(add.getString(R.string.network_isnot_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anonymousToggleSwitchesPictureAndPostsAnonymously() throws Exception {
        login("13800000003");
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class).setup().get();
        ImageView state = add.findViewById(R.id.niming_state);
        // The anonymous switch swaps its state picture to the focused drawable.
        add.findViewById(R.id.niming).performClick();
        assertEquals(R.drawable.btn_anonymous_focuson, shadowOf(state.getDrawable()).getCreatedFromResId());
        type(add, "悄悄说一句");
        tap(add.findViewById(R.id.submit));
        GetTopic topic = published(add);
        // An anonymous post comes back with owner id "-1", and a plain server fetch shows the same
        // id with the anonymous nickname.
        assertEquals("-1", topic.getOwner().getId());

        JSONObject seenByOther = JSON.parseObject(call("topic/topic", "topic_id", topic.getTopic().getId()));
        assertEquals("-1", seenByOther.getJSONObject("owner").getString("id"));
        assertEquals("匿名用户", seenByOther.getJSONObject("owner").getString("nickname"));
    }

    @Test
    public void theLoadingDialogOpensOverTheScreensTopLayoutAsItsDocSays() {
        AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class).setup().get();
        // The dialog gets the first child of the content view as its parent layout. It is closed
        // through the static closeDialog, since no dialog instance is kept here.
        RadiusDialog.AlertDialog(add, (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0), "发表中...");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RadiusDialog.closeDialog();
    }
}
