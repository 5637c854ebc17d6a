/*
 * Drives MainActivity's home feed against the test base's seeded ApiServer, checking the first
 * page, paging, favourites, the logged-out welcome row, new topics buffered until a pull, a
 * refused stored login, row taps, log upload and ChannelAdapter's handling of recycled rows.
 * Helpers count topic rows by leaving out the list's header and footer, bind rows at position + 1,
 * and move the main looper's clock on, because the feed posts its results a second late. Each feed
 * test calls open() before the helpers, since they all read main and list.
 */
package com.norvozo.high.fragment;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.adapter.ChannelAdapter;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.activity.UserPublishedActivity;
import com.norvozo.high.model.Self;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.GetTopic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed: ChannelFragment in MainActivity against the server stand-in (14 seeded topics). */
public class ChannelFeedTest extends AppTestBase {
    /**
     * Content of the newest and oldest seeded topics; tests compare row text against them.
     */
    private static final String NEWEST = "刚刚看完一部电影，哭成狗", OLDEST = "欢迎来到High！在这里说出你的心里话，匿名也可以哦~";
    private MainActivity main;
    private ListView list;

    private void open() {
        // setup() takes the activity through create, start and resume before list is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_view);
    }

    /** Runs the main looper with its clock moving on (the feed posts its results 1 s later) until the condition holds. */
    private void settle(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the paused looper's clock 200 ms, so a post delayed by one second
            // runs after about five polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** Topic rows: the list's rows less its pull header and "more" footer. */
    private int rows() {
        // Example: 11 topic rows give an adapter count of 13.
        return list.getAdapter().getCount() - 2;
    }

    private View row(int i) {
        // A null convert view builds a fresh row, so nothing from an earlier binding shows
        // through.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private String text(int i) {
        return ((TextView) row(i).findViewById(R.id.content)).getText().toString();
    }

    private View footer() {
        // The footer is at the last adapter position; the test clicks its first child to ask for
        // the next page.
        return ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
    }

    /** Drags the list down from its top, as a pull to refresh. */
    private void pull() {
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp; the move from y 100 to y 500 drags the list 400
        // pixels down from its top.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** A tap the double-click guard lets through. */
    private static void pause() throws InterruptedException {
        // Sleeps in real time, not looper time, so the following tap is counted.
        Thread.sleep(510);
    }

    @Test
    public void feedShowsPagesOlderTopicsAndTogglesFavouritesOnTheServer() throws Exception {
        Self me = login("13800000002");
        open();
        settle(() -> rows() == 11);   // the newest topic, then a page of 10 older ones
        assertEquals(NEWEST, text(0));
        // Row 10 is the last of the first page of older topics.
        assertEquals(View.VISIBLE, row(10).findViewById(R.id.collect_btn_on).getVisibility());   // seeded favourite

        footer().performClick();
        settle(() -> rows() == 14);
        assertEquals(OLDEST, text(13));
        // the page was short: the next one starts past the last topic and brings nothing again
        footer().performClick();
        // There is no row change to wait for, so the loop gives the request about one second of
        // real time and the looper four seconds of clock before checking nothing was added.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(14, rows());

        // The button flips at once on tap; the server's favourite list is then polled until it
        // agrees.
        row(0).findViewById(R.id.collect_btn_off).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.collect_btn_on).getVisibility());
        waitUntil(() -> favourites(me).contains(NEWEST));
        row(0).findViewById(R.id.collect_btn_on).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.collect_btn_off).getVisibility());
        waitUntil(() -> !favourites(me).contains(NEWEST));
    }

    /**
     * Gives the raw JSON text of up to 20 favourite topics from the start; the test only looks for
     * the topic text as a substring.
     */
    private String favourites(Self me) {
        try {
            return call("favorite/topic_list", "user_token", me.getUser_token(), "since_id", "", "limit", "20");
        } catch (Exception e) {
            // Wrapped because the lambdas passed to waitUntil cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void loggedOutFeedHoldsItsFirstTopicsUntilPulledUnderTheWelcomeRow() throws Exception {
        open();
        // No one is logged in, so the loading dialog closing is the sign that the first answer has
        // arrived.
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());   // the first answer is in
        // Only the welcome row is shown; the fetched topics are held back until a pull.
        assertEquals(1, rows());
        View welcome = row(0);
        assertEquals("欢迎来到High！", ((TextView) welcome.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.collect_btn_off).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.collect_btn_on).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.no_reply_layout).getVisibility());
        pause();
        // Position 1 is the welcome row, position 0 being the header; tapping it starts nothing.
        shadowOf(list).performItemClick(1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // a pull on the list moves one buffered topic on top, each time
        for (int n = 2; n <= 3; n++) {
            pull();
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable.
            final int count = n;
            settle(() -> rows() == count);
        }
        assertEquals("有没有一起夜跑的", text(0));
        assertEquals(NEWEST, text(1));
        assertEquals("欢迎来到High！", text(2));
    }

    @Test
    public void newTopicsLeftBufferedWhenAnOlderPageCameAreShownOnTheNextPull() throws Exception {
        login("13800000002");
        open();
        settle(() -> rows() == 11);
        // A second user logs in over the API with the SMS code read straight from the server, then
        // posts three topics newer than the loaded page.
        call("sms/send", "mobile", "13800000003");
        String token = JSON.parseObject(call("user/mobilelogin", "mobile", "13800000003",
                "code", server.smsCode("13800000003"))).getString("user_token");
        for (String title : new String[]{"新帖一", "新帖二", "新帖三"}) {
            call("topic/create", "user_token", token, "title", title);
        }
        pull();
        settle(() -> rows() == 15);   // the newest of the three on top, the last 3 older topics at the bottom
        assertEquals("新帖三", text(0));
        // The second pull takes only the next buffered topic onto the top.
        pull();
        settle(() -> rows() == 16);
        assertEquals("新帖二", text(0));
    }

    @Test
    public void aStoredLoginTheServerRefusesClosesTheLoadingDialog() throws Exception {
        Self me = login("13800000002");
        // The token is revoked on the server while the app still holds it, so the feed's first
        // request is refused.
        call("user/logout", "user_token", me.getUser_token());
        open();
        waitUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowTapsOpenTheTopicAndTheOwnerButNotAnAnonymousOwner() throws Exception {
        login("13800000002");
        open();
        settle(() -> rows() == 11);
        pause();
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The extras are strings from the seeded newest topic: topic 14, owned by user 6.
        assertEquals("14", details.getStringExtra("topicID"));
        assertEquals("6", details.getStringExtra("topicUserId"));
        assertEquals("路人甲", details.getStringExtra("topicNickName"));
        assertEquals(NEWEST, details.getStringExtra("topicContent"));
        assertFalse(details.getBooleanExtra("isFavorite", true));

        pause();
        row(0).findViewById(R.id.user_avatar).performClick();
        Intent owner = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPublishedActivity.class.getName(), owner.getComponent().getClassName());
        assertEquals("6", ((User) owner.getSerializableExtra("user")).getId());
        pause();
        assertEquals("工作好累，想辞职去旅行", text(6));   // posted anonymously
        // Row 6 was posted anonymously, so tapping its avatar starts no screen.
        row(6).findViewById(R.id.user_avatar).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logUploadIsStoredByTheServer() throws Exception {
        // One-element array so the anonymous callback can set a flag that the waitUntil lambda
        // reads.
        boolean[] done = {false};
        // A malformed JSON body and a URL holding non-ASCII text check that both appear in what
        // the server stored.
        ApiSelf.logUpload("{broken", "http://api.app.example/api/topic/timeline_2_new_手机型号：x", new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> info) {
                done[0] = true;
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
        waitUntil(() -> done[0]);
        // The uploaded logs are read by reflection from the server's private store field and its
        // crashLogs field; renaming either breaks this test.
        Field store = ApiServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field logs = store.getType().getDeclaredField("crashLogs");
        logs.setAccessible(true);
        String stored = logs.get(store.get(server)).toString();
        assertTrue(stored, stored.contains("{broken") && stored.contains("timeline_2_new_手机型号：x"));
    }

    // Recycled rows: a row handed back by the list for another topic shows that topic only.

    private static ChannelAdapter adapter(String... topics) {
        List<GetTopic> list = new ArrayList<>();
        for (String t : topics) {
            list.add(JSON.parseObject(t, GetTopic.class));
        }
        return new ChannelAdapter(RuntimeEnvironment.getApplication(), R.id.list_view, list, null);
    }

    @Test
    public void aRecycledRowWithRepliesButNoRepliersShowsItsOwnReplyAndLaterRowsTheirFullHeight() {
        // The first and third topics have one reply and three reply users; the middle one has a
        // reply but no users array.
        String three = "{owner:{},topic:{},replys:[{content:'甲'}],users:[{},{},{}]}";
        ChannelAdapter adapter = adapter(three, "{owner:{},topic:{},replys:[{content:'乙'}]}", three);
        // Binds topic 1 into the view made for topic 0, as a ListView does when it recycles a row;
        // the adapter is used directly, so there is no header offset here.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("乙", ((TextView) row.findViewById(R.id.replay_content)).getText().toString());
        for (int avatar : new int[] {R.id.user_avatar_1, R.id.user_avatar_2, R.id.user_avatar_3}) {
            assertEquals(View.GONE, row.findViewById(avatar).getVisibility());
        }
        // Rebinding a topic with reply users into that row checks the reply area is back to
        // wrap-content height.
        row = adapter.getView(2, row, null);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.replay).getLayoutParams().height);
    }

    @Test
    public void theWelcomeRowRecycledFromATopicRowShowsNoCollectButton() {
        // The second topic, with reply_count -20, is bound as the welcome row into the view made
        // for the ordinary topic at position 0.
        ChannelAdapter adapter = adapter("{owner:{},topic:{}}", "{owner:{},topic:{},reply_count:-20}");
        View welcome = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.GONE, welcome.findViewById(R.id.collect_btn_off).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.collect_btn_on).getVisibility());
    }
}
