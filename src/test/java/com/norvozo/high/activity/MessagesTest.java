/*
 * Robolectric tests for the message centre and its detail lists. Each test logs a user in and taps
 * a row of MSGCenterActivity. It builds MSGDetailsActivity from the intent that tap started, then
 * reads the rows through the list adapter. Further replies and praise are created through server
 * calls made as a second user. After that, the tests refresh or page the list and check what the
 * rows show and which screens tapping them starts.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.R;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

    /** Taps row i of a list (past the double-click guard; pull lists count their header) and gives the screen it started. */
    private static Intent tapRow(Activity a, int i) throws Exception {
        unguard();
        ListView list = a.findViewById(R.id.list_view);
        // The detail list's position 0 is a header, so data row i sits at position i + 1 there,
        // while the centre's rows are passed as given.
        list.performItemClick(null, a instanceof MSGDetailsActivity ? i + 1 : i, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens row i of the message centre and waits for the list's first answer. */
    private static MSGDetailsActivity open(int i) throws Exception {
        // The centre's row index picks the category: the tests open 0 for growth, 1 for replies, 2
        // for praise and 3 for system notices.
        Intent intent = tapRow(Robolectric.buildActivity(MSGCenterActivity.class).setup().get(), i);
        MSGDetailsActivity a = Robolectric.buildActivity(MSGDetailsActivity.class, intent).setup().get();
        // Either outcome ends the wait: the tips view shows for an empty answer, and the no-data
        // layout disappears once rows arrive.
        waitUntil(() -> a.findViewById(R.id.tips).isShown() || !a.findViewById(R.id.no_data_layout).isShown());
        return a;
    }

    private static int rows(Activity a) {
        // The adapter holds one entry before the data and one after, so an empty list counts 2 and
        // gives 0 rows.
        return ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount() - 2;
    }

    private static View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.list_view);
        // Skips the leading entry, the same offset tapRow uses, so row(a, 0) is the first message.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void repliesToAndPraiseOfMyPostsShowAndOpenTheirScreens() throws Exception {
        login("13800000006");   // 路人甲: topic 14, reply 20 "快乐水！" on topic 11
        MSGDetailsActivity praise = open(2);
        assertEquals(0, rows(praise));
        assertEquals(View.VISIBLE, praise.findViewById(R.id.tips).getVisibility());

        // Logs the second user in with the SMS code the test server issued, to act as someone
        // other than the logged-in user.
        call("sms/send", "mobile", "13800000002");
        String other = JSON.parseObject(call("user/mobilelogin", "mobile", "13800000002",
                "code", server.smsCode("13800000002"))).getString("user_token");
        // An answer to topic 14 and a comment under reply 20 (with top_reply_id 20) should each
        // reach the first user as a reply.
        String answer = JSON.parseObject(call("topic/discuss", "user_token", other, "topic_id", "14",
                "content", "同感")).getString("id");
        String comment = JSON.parseObject(call("topic/discuss", "user_token", other, "topic_id", "11",
                "comment_id", "20", "top_reply_id", "20", "content", "我也爱")).getString("id");
        // Praise of reply 20; topic 14's answer brings no praise, so the praise list gains exactly
        // one row.
        call("topic/praise", "user_token", other, "topic_id", "11", "comment_id", "20", "action_type", "oo");

        praise.onRefresh();
        waitUntil(() -> rows(praise) == 1);
        assertEquals("阿木", text(row(praise, 0), R.id.username));
        assertEquals("我的回复: 快乐水！", text(row(praise, 0), R.id.my_reply));
        Intent topic = tapRow(praise, 0);
        assertEquals(TopicDetailsActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("11", topic.getStringExtra("topicID"));

        // Newest first: the comment, made after the answer, is row 0.
        MSGDetailsActivity replies = open(1);
        assertEquals("阿木", text(row(replies, 0), R.id.username));
        assertEquals("我也爱", text(row(replies, 0), R.id.msg_content));
        assertEquals("我的回答: 快乐水！", text(row(replies, 0), R.id.my_reply));
        assertEquals("同感", text(row(replies, 1), R.id.msg_content));
        assertEquals("回答问题: 刚刚看完一部电影，哭成狗", text(row(replies, 1), R.id.my_reply));

        // A comment on a reply opens the thread of top reply 20, addressed to the new comment; an
        // answer to the topic opens the answer itself with isReplyTopic set.
        Intent thread = tapRow(replies, 0);
        assertEquals(TopicDetailsMoreReplyActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("20", thread.getStringExtra("replyId"));
        assertEquals(comment, thread.getStringExtra("commentToReplyId"));
        assertEquals("阿木", thread.getStringExtra("toNickName"));
        thread = tapRow(replies, 1);
        assertEquals(answer, thread.getStringExtra("replyId"));
        assertEquals("14", thread.getStringExtra("topicId"));
        assertEquals(true, thread.getBooleanExtra("isReplyTopic", false));
        Activity screen = Robolectric.buildActivity(TopicDetailsMoreReplyActivity.class, thread).setup().get();
        // The thread screen built from that intent must load the answer as its single row.
        waitUntil(() -> rows(screen) == 1 && text(row(screen, 0), R.id.my_reply_text).equals("同感"));
    }

    @Test
    public void growthShowsLevelsAndBadgesAndListsPageBySinceId() throws Exception {
        login("13800000002");   // 阿木: reached Lv2, won the first badge
        MSGDetailsActivity growth = open(0);
        assertEquals(2, rows(growth));
        assertEquals("Lv2", text(row(growth, 0), R.id.level_text));
        // Level rows hide the icon; badge rows show it.
        assertEquals(View.GONE, row(growth, 0).findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, row(growth, 1).findViewById(R.id.icon).getVisibility());
        assertEquals("恭喜你获得了「初来乍到」勋章", text(row(growth, 1), R.id.msg_content));

        // Twenty seeded notices fill the first page of 20, newest on top, so the older notices
        // only arrive through onLoadMore.
        for (int i = 0; i < 20; i++) {
            server.seed("system|1|通知" + i);
        }
        MSGDetailsActivity system = open(3);
        assertEquals(20, rows(system));
        assertEquals("通知19", text(row(system, 0), R.id.msg_content));
        system.onLoadMore();
        // The next page adds the 2 older notices, 22 in all, the oldest being the welcome text.
        waitUntil(() -> rows(system) == 22);
        assertEquals("欢迎来到High！请遵守社区规范，友善发言。", text(row(system, 21), R.id.msg_content));
    }
}
