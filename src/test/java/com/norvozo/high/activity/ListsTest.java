/*
 * Opens each list screen under Robolectric after setting up follows, topics, replies and
 * favourites on the test server, then checks rows, row buttons and the screens a tap starts. These
 * lists put a header at adapter position 0 and a footer at the last position. The helpers
 * therefore map data row i to position i + 1 and count rows as the adapter count less two. Row
 * views are rebuilt from the adapter on every read, so they show current data after a tap. The
 * last three tests call adapters directly, passing one row's view back as the convertView of the
 * next.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.R;
import com.norvozo.high.adapter.UserPublishedAdapter;
import com.norvozo.high.adapter.UserReplyAdapter;
import com.norvozo.high.model.Self;
import com.norvozo.high.model.User;
import com.norvozo.high.net.packbean.GetTopic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people and topic lists: fans, follows, a user's page, my topics, my answers, favourites. */
public class ListsTest extends AppTestBase {

    /**
     * Sets the intent's class itself, so a test can pass a bare Intent with extras or one captured
     * from a tap, such as the user page opened from the follows list.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_view);
    }

    /** Data rows of a pull list (less its header and footer). */
    private static int rows(Activity a) {
        // An empty list gives 0; an adapter count of 5 gives 3 rows.
        return list(a).getAdapter().getCount() - 2;
    }

    private static View row(Activity a, int i) {
        // With no convertView the adapter builds a fresh view from its current data, so the result
        // reflects any change a tap just made.
        return list(a).getAdapter().getView(i + 1, null, list(a));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Taps data row i and gives the screen it started. */
    private static Intent tapRow(Activity a, int i) throws Exception {
        unguard();
        // Clicks adapter position i + 1 with no view and id 0, then takes the next activity
        // started from this screen, or null if none.
        list(a).performItemClick(null, i + 1, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent tapped(Activity a, View view) throws Exception {
        // Returns null when the tap starts nothing.
        tap(view);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the list's "load more" footer and gives its text right after. */
    private static String loadMore(Activity a) {
        ListView lv = list(a);
        // The footer is the adapter's last view and its text is that view's first child. The text
        // is read right after the click, before any page has loaded.
        TextView footer = (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
        footer.performClick();
        return footer.getText().toString();
    }

    /**
     * Rethrows call's checked failure unchecked so the count can sit inside a waitUntil condition,
     * where server-side favourite changes are polled.
     */
    private int favourites(Self self) {
        try {
            return JSON.parseArray(call("favorite/topic_list", "user_token", self.getUser_token())).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> ids(String users) {
        List<String> ids = new ArrayList<>();
        // Parses a JSON array of users and keeps only their ids, in the server's order.
        for (User u : JSON.parseArray(users, User.class)) {
            ids.add(u.getId());
        }
        return ids;
    }

    private static String topicId(Intent details) {
        // Fails unless the intent targets TopicDetailsActivity; the topic id travels as the
        // "topicID" extra.
        assertEquals(TopicDetailsActivity.class.getName(), details.getComponent().getClassName());
        return details.getStringExtra("topicID");
    }

    private static User pageUser(Intent page) {
        // Fails unless the intent targets UserPublishedActivity, then returns the User it carries.
        assertEquals(UserPublishedActivity.class.getName(), page.getComponent().getClassName());
        return (User) page.getSerializableExtra("user");
    }

    private static void toast(String text) {
        // Polls until the latest toast has exactly this text, since follow actions answer only
        // after a server call.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fansShowANewFollowerWhoCanBeFollowedBack() throws Exception {
        Self six = login("13800000006");
        // User 6 follows user 4 before 4 logs in, so 4's fan list shows that follower in its first
        // row.
        call("follow/follow", "user_token", six.getUser_token(), "follow_user_id", "4");
        login("13800000004");
        FansActivity fans = open(FansActivity.class, new Intent());
        waitUntil(() -> rows(fans) == 3);
        assertEquals(View.GONE, shown(fans, R.id.no_data_layout));
        View first = row(fans, 0);
        assertEquals("路人甲", text(first, R.id.username));
        // The follow-back button shows for a fan not yet followed back.
        assertEquals(View.VISIBLE, first.findViewById(R.id.follow_btn).getVisibility());
        tap(first.findViewById(R.id.follow_btn));
        toast("关注成功");
        // After the toast the rebuilt row hides the button, and the server records the follow in
        // both directions.
        assertEquals(View.GONE, row(fans, 0).findViewById(R.id.follow_btn).getVisibility());
        assertTrue(ids(call("user/followers", "user_id", "6")).contains("4"));
        assertTrue(ids(call("user/followings", "user_id", "4")).contains("6"));
        FansActivity again = open(FansActivity.class, new Intent());   // the flag now comes from the server
        waitUntil(() -> rows(again) == 3);
        assertEquals(View.GONE, row(again, 0).findViewById(R.id.follow_btn).getVisibility());

        Intent page = tapRow(fans, 0);
        assertEquals("6", pageUser(page).getId());
        // Both tap routes open the fan's page and say whether the fan is already followed: true
        // for user 6 after following back, false for user 5. The default given for user 5 is true,
        // so only an explicit false passes.
        assertTrue(page.getBooleanExtra("isMyFollow", false));
        page = tapped(fans, row(fans, 1).findViewById(R.id.avatar));
        assertEquals("5", pageUser(page).getId());
        assertFalse(page.getBooleanExtra("isMyFollow", true));
    }

    @Test
    public void followsListWhomIFollowAndAnUnfollowOnTheirPageLeavesIt() throws Exception {
        Self six = login("13800000006");
        // User 6 follows users 4 and 1 and stays logged in, so the follows list shows both, user 1
        // first.
        call("follow/follow", "user_token", six.getUser_token(), "follow_user_id", "4");
        call("follow/follow", "user_token", six.getUser_token(), "follow_user_id", "1");
        MyFollowActivity follows = open(MyFollowActivity.class, new Intent());
        waitUntil(() -> rows(follows) == 2);
        assertEquals("High小助手", text(row(follows, 0), R.id.username));
        Intent page = tapRow(follows, 0);
        assertEquals("1", pageUser(page).getId());
        assertTrue(page.getBooleanExtra("isMyFollow", false));

        // The page is opened from the very intent the row tap started, with isMyFollow true, so
        // its button unfollows.
        UserPublishedActivity one = open(UserPublishedActivity.class, page);
        tap(one.findViewById(R.id.follow_btn));
        toast("已取消关注");
        // Back on the page sets a result whose "followtype" reports the unfollow; the list itself
        // only changes after its own refresh.
        one.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("unfollow", shadowOf(one).getResultIntent().getStringExtra("followtype"));
        follows.onRefresh();
        waitUntil(() -> rows(follows) == 1);
        assertEquals("夜猫子", text(row(follows, 0), R.id.username));
    }

    @Test
    public void aUsersPageShowsBadgesAndTopicsAndFollows() throws Exception {
        login("13800000006");
        // User 4 is taken as topic 13's owner, so the page gets the level and badges the server
        // holds.
        User four = JSON.parseObject(call("topic/topic", "topic_id", "13"), GetTopic.class).getOwner();
        UserPublishedActivity page = open(UserPublishedActivity.class,
                new Intent().putExtra("user", four).putExtra("isMyFollow", false));
        assertEquals("夜猫子", text(page.getWindow().getDecorView(), R.id.username));
        assertEquals("Lv" + four.getLevel(), text(page.getWindow().getDecorView(), R.id.level));
        ViewGroup badges = (ViewGroup) page.findViewById(R.id.badge_layout);
        assertEquals(four.getBadges().size(), badges.getChildCount());
        // RoundProgressBar keeps its value in a private field, read through reflection to compare
        // each badge's percent in badge order.
        Field progress = Class.forName("com.norvozo.high.widget.RoundProgressBar").getDeclaredField("progress");
        progress.setAccessible(true);
        for (int i = 0; i < badges.getChildCount(); i++) {
            assertEquals(four.getBadges().get(i).getName(), text(badges.getChildAt(i), R.id.badge_name));
            assertEquals(four.getBadges().get(i).getPercent(),
                    progress.getInt(badges.getChildAt(i).findViewById(R.id.round_progress_bar)));
        }
        waitUntil(() -> rows(page) == 2);   // 13 and 4; the anonymous topic 8 is not shown to others
        assertEquals("13", topicId(tapRow(page, 0)));
        assertEquals("4", topicId(tapRow(page, 1)));

        // Following from the page shows the toast and reaches the server; back then returns
        // RESULT_OK with "followtype" set to "follow".
        tap(page.findViewById(R.id.follow_btn));
        toast("关注成功");
        assertTrue(ids(call("user/followers", "user_id", "4")).contains("6"));
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("follow", shadowOf(page).getResultIntent().getStringExtra("followtype"));

        User me = JSON.parseObject(call("topic/topic", "topic_id", "14"), GetTopic.class).getOwner();
        // Opened for topic 14's owner with no isMyFollow extra, the page hides the follow button.
        UserPublishedActivity mine = open(UserPublishedActivity.class, new Intent().putExtra("user", me));
        assertEquals(View.GONE, shown(mine, R.id.follow_btn));
    }

    @Test
    public void myTopicsListThoseIPostedAnonymousOnesToo() throws Exception {
        Self self = login("13800000003");
        // The new topic is posted anonymously, yet it still appears first in the poster's own
        // list.
        call("topic/create", "user_token", self.getUser_token(), "title", "今天的猫也很乖", "anonymous", "1");
        MyPublishedActivity mine = open(MyPublishedActivity.class, new Intent());
        waitUntil(() -> rows(mine) == 3);   // the new one, 9 and the anonymous 3
        assertEquals("今天的猫也很乖", text(row(mine, 0), R.id.content));
        // After the new topic, the rows open topic details for 9 and then 3.
        assertEquals("9", topicId(tapRow(mine, 1)));
        assertEquals("3", topicId(tapRow(mine, 2)));
    }

    @Test
    public void myAnswersShowEachTopicWithMyReply() throws Exception {
        Self self = login("13800000006");
        // The new reply to topic 2 becomes row 0, ahead of the older reply on topic 11.
        call("topic/discuss", "user_token", self.getUser_token(), "topic_id", "2", "content", "我也想去");
        // The screen's title comes from the "topTitle" extra.
        UserReplyActivity answers = open(UserReplyActivity.class, new Intent().putExtra("topTitle", "我的回答"));
        assertEquals("我的回答", text(answers.getWindow().getDecorView(), R.id.top_title));
        waitUntil(() -> rows(answers) == 2);
        assertEquals("我也想去", text(row(answers, 0), R.id.reply_content));
        assertEquals("快乐水！", text(row(answers, 1), R.id.reply_content));
        // A tap on a row's content opens user 2's page, while a tap on the row itself opens the
        // topic.
        assertEquals("2", pageUser(tapped(answers, row(answers, 0).findViewById(R.id.content))).getId());
        assertEquals("11", topicId(tapRow(answers, 1)));
    }

    @Test
    public void favouritesCanBeDroppedAndTakenAgainFromTheRow() throws Exception {
        Self self = login("13800000006");
        // Favourites go to topics 2 and 5; the list shows 5 first, and its avatar opens user 5's
        // page.
        call("favorite/add", "user_token", self.getUser_token(), "topic_id", "2");
        call("favorite/add", "user_token", self.getUser_token(), "topic_id", "5");
        FavoriteTopicActivity favs = open(FavoriteTopicActivity.class, new Intent());
        waitUntil(() -> rows(favs) == 2);
        assertEquals("5", topicId(tapRow(favs, 0)));
        assertEquals("5", pageUser(tapped(favs, row(favs, 0).findViewById(R.id.user_avatar))).getId());

        // Dropping a favourite flips the row to the off button at once, before the server
        // confirms. The server count then falls to 1, and a tap on off brings both back.
        tap(row(favs, 0).findViewById(R.id.collect_btn_on));
        assertEquals(View.VISIBLE, row(favs, 0).findViewById(R.id.collect_btn_off).getVisibility());
        waitUntil(() -> favourites(self) == 1);
        tap(row(favs, 0).findViewById(R.id.collect_btn_off));
        assertEquals(View.VISIBLE, row(favs, 0).findViewById(R.id.collect_btn_on).getVisibility());
        waitUntil(() -> favourites(self) == 2);

        // all dropped: a refresh empties the list
        tap(row(favs, 0).findViewById(R.id.collect_btn_on));
        tap(row(favs, 1).findViewById(R.id.collect_btn_on));
        waitUntil(() -> favourites(self) == 0);
        // The rows stay until a refresh, which reloads from the server and finds none.
        favs.onRefresh();
        waitUntil(() -> rows(favs) == 0);
    }

    @Test
    public void emptyListsShowTheirPlaceholder() throws Exception {
        // Seeds a fresh user, so each list below is expected to come back empty.
        server.seed("user|7|新来的|av1|1|13800000007|0|");
        login("13800000007");
        List<Activity> screens = new ArrayList<>();
        screens.add(open(FansActivity.class, new Intent()));
        screens.add(open(MyFollowActivity.class, new Intent()));
        screens.add(open(MyPublishedActivity.class, new Intent()));
        screens.add(open(UserReplyActivity.class, new Intent().putExtra("topTitle", "我的回答")));
        screens.add(open(FavoriteTopicActivity.class, new Intent()));
        for (Activity a : screens) {
            // Each empty screen settles on its tips and no-data layout, with the loading view
            // hidden and no data rows.
            waitUntil(() -> shown(a, R.id.tips) == View.VISIBLE);
            assertEquals(View.VISIBLE, shown(a, R.id.no_data_layout));
            assertEquals(View.GONE, shown(a, R.id.loading));
            assertEquals(0, rows(a));
        }
    }

    @Test
    public void pagesLoadMoreUntilAShortPage() throws Exception {
        server.seed("user|7|新来的|av1|1|13800000007|0|");
        for (int i = 0; i < 22; i++) {   // 21 followers, 22 topics, 22 answers
            server.seed("topic|" + (100 + i) + "|7|0|" + (100 - i) + "||第" + i + "个");
            server.seed("reply|" + (100 + i) + "|7|0|" + (100 - i) + "|" + (100 + i) + "||答" + i);
            if (i < 21) {
                server.seed("user|" + (10 + i) + "|粉丝" + i + "|av2|1|1390000000" + i + "|0|");
                server.seed("follow|" + (10 + i) + "|7|" + (100 - i));
            }
        }
        login("13800000007");
        FansActivity fans = open(FansActivity.class, new Intent());
        MyPublishedActivity mine = open(MyPublishedActivity.class, new Intent());
        UserReplyActivity answers = open(UserReplyActivity.class, new Intent());
        // The first request of each screen returns a page of 20.
        waitUntil(() -> rows(fans) == 20 && rows(mine) == 20 && rows(answers) == 20);
        loadMore(fans);
        loadMore(mine);
        loadMore(answers);
        // One more request returns the rest: 21 = 20 + 1 fans, and 22 = 20 + 2 topics and answers.
        // Item 0 of each seed lands in the last row.
        waitUntil(() -> rows(fans) == 21 && rows(mine) == 22 && rows(answers) == 22);
        assertEquals("第0个", text(row(mine, 21), R.id.content));
        assertEquals("答0", text(row(answers, 21), R.id.reply_content));

        // after a short page the footer stops at once and asks for nothing more
        String idle = fans.getString(R.string.xlistview_footer_hint_normal);
        // The footer text is read at once and equals the idle hint on all three screens.
        assertEquals(idle, loadMore(fans));
        assertEquals(idle, loadMore(mine));
        assertEquals(idle, loadMore(answers));
    }

    // Recycled rows: a row handed back by the list for another topic shows that topic only.

    private static List<GetTopic> topics(String... json) {
        // Parses each topic with fastjson, which accepts the lenient JSON used here: unquoted keys
        // and single quotes.
        List<GetTopic> list = new ArrayList<>();
        for (String t : json) {
            list.add(JSON.parseObject(t, GetTopic.class));
        }
        return list;
    }

    /**
     * ONE_REPLIER has one reply and one replier; NO_REPLIERS has a reply but no users array at
     * all.
     */
    private static final String ONE_REPLIER = "{topic:{},replys:[{content:'甲'}],users:[{}]}",
            NO_REPLIERS = "{topic:{},replys:[{content:'乙'}]}";

    @Test
    public void aUsersTopicRowWithRepliesButNoRepliersKeepsNoReplyOrAvatarOfTheRowBefore() {
        UserPublishedAdapter adapter = new UserPublishedAdapter(RuntimeEnvironment.getApplication(), R.id.list_view,
                topics(ONE_REPLIER, NO_REPLIERS));
        // Position 0's view is passed back as the convertView for position 1, as a ListView
        // recycles rows. Adapter positions start at 0 here, with no header.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("乙", text(row, R.id.replay_content));
        // The reply text must be the second topic's, and the first replier avatar must be hidden
        // rather than kept from the first topic.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.user_avatar_1).getVisibility());
    }

    @Test
    public void aUsersTopicRowGetsItsFullReplyHeightBackAfterATopicWithNoRepliers() {
        UserPublishedAdapter adapter = new UserPublishedAdapter(RuntimeEnvironment.getApplication(), R.id.list_view,
                topics(NO_REPLIERS, ONE_REPLIER));
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        // The reverse order: a row first used for a topic without repliers must reset the reply
        // area's height to WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.replay).getLayoutParams().height);
    }

    @Test
    public void anAnswerRowOfAnAnonymousTopicOpensNoOwnerOfTheRowBefore() throws Exception {
        List<User> opened = new ArrayList<>();
        // The listener records each user it is asked to open; the other callbacks do nothing.
        UserReplyAdapter adapter = new UserReplyAdapter(RuntimeEnvironment.getApplication(), R.id.list_view,
                topics("{owner:{id:'5',nickname:'橘子汽水'},topic:{},replys:[{}]}", "{owner:{id:'-1',nickname:'匿名用户'},topic:{},replys:[{}]}"),
                new UserReplyAdapter.IOnMenuClickListener() {
                    public void onNameClick(User user, boolean isfollw) {
                        opened.add(user);
                    }

                    public void onOoClick() {
                    }

                    public void onXxClick() {
                    }
                });
        // The recycled row now belongs to an anonymous topic with owner id "-1", so a tap on its
        // content must report no user, and in particular not owner 5.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        tap(row.findViewById(R.id.content));
        assertTrue(opened.isEmpty());
    }
}
