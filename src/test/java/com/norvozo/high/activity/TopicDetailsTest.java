/*
 * Robolectric tests for the topic detail screen, the reply thread screen, and the screens they
 * start: add reply, former topic, report dialog, sharing and user pages. Helpers read the list
 * through the wrapped ArrayAdapter of TopicDetailsInfo, so position 0 is the topic item and list
 * headers are not counted. list() turns the whole list into one comparable string. Tests seed and
 * query the test server with seed and call. They wait on UI state with waitUntil, and they pass
 * started intents and activity results between screens by hand through the shadows.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.R;
import com.norvozo.high.adapter.TopicDetailsReplyAdapter;
import com.norvozo.high.model.Reply;
import com.norvozo.high.model.TopicDetailsInfo;
import com.norvozo.high.model.User;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.wbapi.WBEntryActivity;
import com.norvozo.high.widget.ReportDialog;
import com.norvozo.high.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicDetailsTest extends AppTestBase {

    /**
     * Builds the activity and runs it through its setup lifecycle before returning it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Passes as soon as the latest toast matches, even one shown before; tests that expect the
     * same text again first call ShadowToast.reset.
     */
    private static void waitToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the main looper run for 300 ms, time for an answer to a request that should not be sent. */
    private static void settle() {
        // waitUntil keeps the looper running while it polls, so any stray answer would be handled
        // before the test checks the list is unchanged.
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static TopicDetailsActivity open(String topicId) {
        TopicDetailsActivity a = start(TopicDetailsActivity.class, new Intent().putExtra("topicID", topicId));
        // More than one item means something besides the topic item has loaded.
        waitUntil(() -> rows(a).getCount() > 1);
        return a;
    }

    @SuppressWarnings("unchecked")
    private static ArrayAdapter<TopicDetailsInfo> rows(Activity a) {
        ListView list = a.findViewById(R.id.list_view);
        // The wrapped adapter leaves out the ListView's header and footer, so positions here are
        // one less than those the ListView uses when it has a header.
        return (ArrayAdapter<TopicDetailsInfo>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity a, int position) {
        return rows(a).getView(position, null, a.findViewById(R.id.list_view));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list as "T" for the topic, tag texts and reply ids. */
    private static String list(Activity a) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows(a).getCount(); i++) {
            TopicDetailsInfo info = rows(a).getItem(i);
            // Type 0 is the topic and type 3 a section tag; any other item is a reply. Topic 2
            // thus renders as "T,最热回答,2,最新回答,2,".
            out.append(info.type == 0 ? "T" : info.type == 3 ? info.tagText : info.reply.getId()).append(',');
        }
        return out.toString();
    }

    private static String ids(int from, int to) {
        StringBuilder out = new StringBuilder();
        // Both ends are included and the direction follows the arguments: ids(3, 1) is "3,2,1,"
        // and ids(121, 102) lists 20 ids.
        for (int i = from, step = from < to ? 1 : -1; i != to + step; i += step) {
            out.append(i).append(',');
        }
        return out.toString();
    }

    private String topic(String id, String token) throws Exception {
        return call("topic/topic", "topic_id", id, "user_token", token);
    }

    @Test
    public void detailsShowHeaderWithHotAndNewestReplies() throws Exception {
        TopicDetailsActivity a = open("2");
        // Topic 2's single reply appears in both the hot and the newest section.
        waitUntil(() -> list(a).equals("T,最热回答,2,最新回答,2,"));
        View header = row(a, 0);
        assertEquals("阿木", text(header, R.id.username));
        assertEquals(View.VISIBLE, header.findViewById(R.id.image).getVisibility());
        assertEquals("哪座山？下次带上我", text(row(a, 4), R.id.my_reply_text));
        assertEquals("2", text(row(a, 4), R.id.likeCount));
        tap(header.findViewById(R.id.user_avatar));   // logged out: login first
        assertEquals(LoginOptionsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the owner has no replies of their own: owner-only is switched back off
        TextView title = a.findViewById(R.id.header_title);
        title.performClick();
        waitToast("题主还没有回答哦~");
        // The owner-only header switch returns to its normal colour.
        assertEquals(a.getResources().getColor(R.color.recomment_title_color_normal), title.getCurrentTextColor());
        waitUntil(() -> list(a).equals("T,最热回答,2,最新回答,2,"));   // and all replies are back
    }

    @Test
    public void repliesPageBy20UntilAShortPageInBothOrdersAndOwnerOnly() throws Exception {
        // 21 replies 100..120 and reply 121 by another user give 22 in all. Newest-first paging
        // therefore shows 121..102 (20), and a second page of just 101 and 100.
        for (int i = 100; i <= 120; i++) {   // 21 replies by the owner of topic 14, and one by another user
            server.seed("reply|" + i + "|6|0|" + (200 - i) + "|14||r" + i);
        }
        server.seed("reply|121|2|0|1|14||other");
        TopicDetailsActivity a = open("14");
        waitUntil(() -> list(a).equals("T," + ids(121, 102)));
        a.onLoadMore();
        waitUntil(() -> list(a).equals("T," + ids(121, 100)));
        ListView view = a.findViewById(R.id.list_view);
        // The footer is the last ListView entry, and its first child holds its text.
        TextView footer = (TextView) ((ViewGroup) view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view)).getChildAt(0);
        // After a page shorter than 20, tapping the footer must start no request, so the list and
        // the footer's text stay the same.
        tap(footer);   // the short page ended paging: the footer stops loading
        settle();
        assertEquals("T," + ids(121, 100), list(a));
        assertEquals("查看更多", footer.getText().toString());

        // Oldest first: the first page is 100..119.
        tap(a.findViewById(R.id.desc_btn));
        waitUntil(() -> list(a).equals("T," + ids(100, 119)));

        // Owner-only leaves out reply 121: 120..101 fill a page of 20, 100 comes alone, and a
        // third load adds nothing.
        a.findViewById(R.id.header_title).performClick();
        waitUntil(() -> list(a).equals("T,题主回答," + ids(120, 101)));
        a.onLoadMore();
        waitUntil(() -> list(a).equals("T,题主回答," + ids(120, 100)));
        a.onLoadMore();
        settle();
        assertEquals("T,题主回答," + ids(120, 100), list(a));
    }

    @Test
    public void replyFromAddNewReplyReplacesTheEmptyTopicText() throws Exception {
        login("13800000005");
        TopicDetailsActivity a = open("14");
        // A topic with no replies shows a placeholder tag after the topic item.
        assertEquals("T,这里还是一张白纸呢,", list(a));
        tap(a.findViewById(R.id.reply_layout));
        Intent toReply = shadowOf(a).getNextStartedActivityForResult().intent;
        AddNewReplyActivity add = start(AddNewReplyActivity.class, toReply);
        assertEquals("@路人甲 刚刚看完一部电影，哭成狗", text(add.findViewById(R.id.main_layout), R.id.center_content_title));
        ((EditText) add.findViewById(R.id.topic_content)).setText("我也哭了");
        tap(add.findViewById(R.id.submit));
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Hands AddNewReplyActivity's result to the detail screen the way onActivityResult would
        // get it.
        shadowOf(a).receiveResult(toReply, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The new reply takes row 1, where the placeholder was, and the server's reply_count
        // becomes 1.
        assertEquals("我也哭了", text(row(a, 1), R.id.user_reply_text));
        assertEquals(1, JSON.parseObject(topic("14", "")).getIntValue("reply_count"));
    }

    @Test
    public void replyThreadShowsSubRepliesAndTakesReplyPraiseAndReport() throws Exception {
        login("13800000005");
        TopicDetailsActivity a = open("2");
        // Topic 2 has five items (topic, two tags, reply 2 twice); row 4 is reply 2 under the
        // newest tag.
        waitUntil(() -> rows(a).getCount() == 5);
        tap(row(a, 4).findViewById(R.id.top_layout));
        TopicDetailsMoreReplyActivity t = start(TopicDetailsMoreReplyActivity.class, shadowOf(a).getNextStartedActivity());
        waitUntil(() -> rows(t).getCount() == 1);
        ViewGroup subs = row(t, 0).findViewById(R.id.list_reply);
        assertTrue(((TextView) subs.getChildAt(0)).getText().toString().startsWith("阿木 [题主] : 香山，周六早上出发"));
        assertTrue(((TextView) subs.getChildAt(1)).getText().toString().startsWith("小鹿乱撞  评论 阿木 : 好呀，记得叫我"));

        // Replying to a sub-reply addresses its author. The server stores that author as
        // replied_user, and user_ids holds the first sub-reply owner's id.
        tap(subs.getChildAt(0));   // answer 阿木's sub-reply
        ((EditText) t.findViewById(R.id.edittext)).setText("带上我");
        tap(t.findViewById(R.id.send));
        waitToast("评论成功！");
        subs = row(t, 0).findViewById(R.id.list_reply);
        assertTrue(((TextView) subs.getChildAt(2)).getText().toString().startsWith("橘子汽水  评论 阿木 ：带上我"));
        assertEquals("阿木", JSON.parseObject(call("topic/reply", "reply_id", "2")).getJSONArray("reply_replys")
                .getJSONObject(2).getJSONObject("replied_user").getString("nickname"));
        JSONArray thread = JSON.parseObject(call("topic/reply", "reply_id", "2")).getJSONArray("reply_replys");
        assertEquals(thread.getJSONObject(0).getJSONObject("owner").getString("id"), thread.getJSONObject(2).getString("user_ids"));

        // Praise in the thread raises oo_count to 3.
        tap(row(t, 0).findViewById(R.id.oo_layout));
        waitUntil(() -> text(row(t, 0), R.id.oo_count).equals("3"));
        tap(row(t, 0).findViewById(R.id.report));
        Intent report = shadowOf(t).getNextStartedActivity();
        assertEquals(ReportDialog.class.getName(), report.getComponent().getClassName());
        assertEquals("2", report.getStringExtra("reportId"));
    }

    @Test
    public void replyThreadPagesSubRepliesUntilAShortPage() {
        // With reply 17's existing sub-reply these make 21. The first load ends with isCanLoadMore
        // set, and the second brings the total to 21 and clears it.
        for (int i = 100; i < 120; i++) {   // reply 17 has one sub-reply, 21 with these
            server.seed("reply|" + i + "|4|0|" + (200 - i) + "|9|17|s" + i);
        }
        TopicDetailsMoreReplyActivity t = start(TopicDetailsMoreReplyActivity.class, new Intent()
                .putExtra("replyId", "17").putExtra("topicId", "9").putExtra("toNickName", "小鹿乱撞")
                .putExtra("subMaster", "小鹿乱撞").putExtra("subMaster_id", "3"));
        // isCanLoadMore is static, shared by all thread screens, and read here directly.
        waitUntil(() -> rows(t).getCount() == 1 && TopicDetailsMoreReplyActivity.isCanLoadMore);
        t.onLoadMore();
        waitUntil(() -> rows(t).getItem(0).reply_reply.size() == 21);
        assertFalse(TopicDetailsMoreReplyActivity.isCanLoadMore);
        assertEquals("s119", rows(t).getItem(0).reply_reply.get(20).getContent());
    }

    @Test
    public void formerTopicClosesWithOkOnBackOnly() throws Exception {
        // The topic is passed as a serializable extra, and the former-topic screen must show its
        // content.
        GetTopic topic = JSON.parseObject(topic("2", ""), GetTopic.class);
        TopicDetailsMoreReplyActivity t = start(TopicDetailsMoreReplyActivity.class, new Intent()
                .putExtra("replyId", "2").putExtra("topicId", "2").putExtra("toNickName", "阿木")
                .putExtra("isFromMsgPage", true).putExtra("myNickName", "小鹿乱撞").putExtra("topic", topic)
                .putExtra("subMaster", "阿木").putExtra("subMaster_id", "2"));
        t.findViewById(R.id.former_topic).performClick();
        Intent toFormer = shadowOf(t).getNextStartedActivityForResult().intent;
        FormerTopicActivity f = start(FormerTopicActivity.class, toFormer);
        assertEquals(topic.getTopic().getContent(), text(f.findViewById(R.id.linearlayout), R.id.content));
        // Only the back key finishes it, with RESULT_OK; volume up leaves it open.
        f.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(f.isFinishing());
        f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        shadowOf(t).receiveResult(toFormer, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        // Getting that result back turns the former-topic button white.
        assertEquals(t.getResources().getColor(R.color.white),
                ((TextView) t.findViewById(R.id.former_topic)).getCurrentTextColor());
    }

    @Test
    public void praiseAndBooCountOnceAndASecondVoteIsRefused() throws Exception {
        login("13800000006");
        TopicDetailsActivity a = open("4");
        // Reply 8 is row 4 under the hot tag and row 5 under the newest tag, so both rows act on
        // the same reply.
        waitUntil(() -> list(a).equals("T,最热回答,8,最新回答,9,8,"));
        tap(row(a, 4).findViewById(R.id.oo_layout));
        waitUntil(() -> text(row(a, 4), R.id.likeCount).equals("1"));
        assertTrue(rows(a).getItem(4).reply.isIs_oo());
        tap(row(a, 5).findViewById(R.id.xx_layout));
        waitUntil(() -> text(row(a, 5), R.id.dislikeCount).equals("1"));
        // A praise and a boo on reply 8 each count once, but a further vote is refused with a
        // toast, and the server keeps oo 1 and xx 1.
        tap(row(a, 5).findViewById(R.id.oo_layout));   // a second vote on reply 8
        waitToast("你已经评价过这条回复了");
        assertEquals("1", text(row(a, 5), R.id.likeCount));
        String floor = JSON.parseObject(call("topic/reply", "reply_id", "8")).getString("reply");
        assertTrue(floor, floor.contains("\"oo\":1") && floor.contains("\"xx\":1"));
    }

    @Test
    public void favouriteFollowAndAvatar() throws Exception {
        String token = login("13800000006").getUser_token();
        TopicDetailsActivity a = open("4");
        // Holds the topic object from item 0, so the waits watch its flags change in place.
        GetTopic shown = rows(a).getItem(0).topicinfo;
        tap(a.findViewById(R.id.collect_btn));
        waitUntil(shown::isIs_favorite);
        assertTrue(JSON.parseObject(topic("4", token)).getBoolean("is_favorite"));
        tap(a.findViewById(R.id.collect_btn));
        waitUntil(() -> !shown.isIs_favorite());
        assertFalse(JSON.parseObject(topic("4", token)).getBoolean("is_favorite"));

        // Each tap on the follow button toggles: follow, unfollow, follow again.
        tap(row(a, 0).findViewById(R.id.follow_btn));
        waitToast("关注成功");
        assertTrue(shown.getOwner().isIs_my_follow());
        assertTrue(call("user/followings", "user_token", token, "user_id", "6").contains("夜猫子"));
        tap(row(a, 0).findViewById(R.id.follow_btn));
        waitToast("已取消关注");
        tap(row(a, 0).findViewById(R.id.follow_btn));
        waitToast("关注成功");

        // back from a reply author's page (not followed): the owner stays followed
        tap(row(a, 4).findViewById(R.id.user_avatar));
        Intent author = shadowOf(a).getNextStartedActivityForResult().intent;
        UserPublishedActivity visited = start(UserPublishedActivity.class, author);
        visited.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(a).receiveResult(author, Activity.RESULT_OK, shadowOf(visited).getResultIntent());
        assertTrue(rows(a).getItem(0).topicinfo.getOwner().isIs_my_follow());
        // followed on their page: their next visit starts as followed
        tap(row(a, 4).findViewById(R.id.user_avatar));
        author = shadowOf(a).getNextStartedActivityForResult().intent;
        visited = start(UserPublishedActivity.class, author);
        ShadowToast.reset();
        tap(visited.findViewById(R.id.follow_btn));
        waitToast("关注成功");
        visited.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(a).receiveResult(author, Activity.RESULT_OK, shadowOf(visited).getResultIntent());
        tap(row(a, 4).findViewById(R.id.user_avatar));
        // The avatar intent carries isMyFollow for the author just followed on their page.
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("isMyFollow", false));

        // The owner's avatar opens that owner's page with the User as an extra.
        tap(row(a, 0).findViewById(R.id.user_avatar));
        Intent profile = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UserPublishedActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("夜猫子", ((User) profile.getSerializableExtra("user")).getNickname());
    }

    @Test
    public void reportTopicAndReplyThroughReportDialog() throws Exception {
        login("13800000006");
        TopicDetailsActivity a = open("4");
        waitUntil(() -> rows(a).getCount() == 6);
        for (String object : new String[] {"topic", "reply"}) {
            // The topic's report button is in the menu bar, and a reply's is in its row; the
            // intent's reportType tells them apart.
            View menuOrRow = object.equals("topic") ? a.findViewById(R.id.menu_bar) : row(a, 4);
            tap(menuOrRow.findViewById(R.id.report_btn));
            Intent report = shadowOf(a).getNextStartedActivity();
            assertEquals(object, report.getStringExtra("reportType"));
            ReportDialog d = start(ReportDialog.class, report);
            // Picking a reason finishes the dialog and shows the success toast.
            d.findViewById(R.id.text2).performClick();
            waitUntil(d::isFinishing);
            assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareToWeChatChatAndMomentsAndToWeibo() throws Exception {
        TopicDetailsActivity a = open("2");
        tap(a.findViewById(R.id.share_btn));
        ShareActivity s = start(ShareActivity.class, shadowOf(a).getNextStartedActivity());
        for (int id : new int[] {R.id.weichat_layout, R.id.circle_layout}) {
            s.findViewById(id).performClick();
            Intent request = shadowOf(s).getNextStartedActivity();
            // WeChat chat and moments send requestType 2 and 3.
            assertEquals(id == R.id.weichat_layout ? 2 : 3, request.getIntExtra("requestType", 0));
            start(WXEntryActivity.class, request);   // WeChat answers by starting WXEntryActivity again
            ShadowToast.reset();
            // The second WXEntryActivity is the answer the first one started, and it must finish
            // with the success toast.
            assertTrue(start(WXEntryActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).isFinishing());
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        }
        s.findViewById(R.id.weibo_layout).performClick();
        ActivityController<WBEntryActivity> wb = Robolectric.buildActivity(WBEntryActivity.class,
                shadowOf(s).getNextStartedActivity()).setup();
        // Weibo's answer is delivered with newIntent to the running WBEntryActivity, not to a new
        // instance.
        wb.newIntent(shadowOf(wb.get()).getNextStartedActivity());   // Weibo's answer
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(wb.get().isFinishing());
    }

    @Test
    public void swipingRightClosesTheScreen() {
        TopicDetailsActivity a = open("2");
        View root = a.getWindow().getDecorView();
        int width = root.getWidth();
        // A rightward drag at y 300: down at x 10, then moves every 50 px up to three quarters of
        // the width. For a width of 480 that is moves at 60, 110 … 310 and up at 360.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int x = 60; x < width * 3 / 4; x += 50) {
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width * 3 / 4, 300, 0));
        Canvas frame = new Canvas(Bitmap.createBitmap(width, root.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to 20 steps of 50 ms, each idling the looper and drawing a frame, stopping once the
        // screen finishes.
        for (int i = 0; i < 20 && !a.isFinishing(); i++) {   // the frames the slide-out is drawn in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(frame);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRecycledReplyRowShowsNoSubRepliesOfTheReplyBefore() {
        TopicDetailsMoreReplyActivity.author = TopicDetailsMoreReplyActivity.author_id = "";
        TopicDetailsInfo withSubs = new TopicDetailsInfo(), alone = new TopicDetailsInfo();
        // Both items share one Reply with an empty owner, so only reply_reply differs between
        // them.
        withSubs.reply = alone.reply = JSON.parseObject("{owner:{}}", Reply.class);
        withSubs.reply_reply = JSON.parseArray("[{owner:{nickname:'阿木'},content:'香山'}]", Reply.class);
        TopicDetailsReplyAdapter adapter = new TopicDetailsReplyAdapter(RuntimeEnvironment.getApplication(),
                R.id.list_view, Arrays.asList(withSubs, alone), null);
        // Row 0's view is passed back in for row 1, so row 1 must clear the sub-replies it got
        // from row 0.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(0, ((ViewGroup) row.findViewById(R.id.list_reply)).getChildCount());
    }
}
