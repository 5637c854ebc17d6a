/*
 * Tests the discover side of MainActivity against the seeded server: the album list and album
 * screen, recommended users with follow, a refused first page of users, the tab strip with swipe
 * and the home toggle, and paging for albums, album topics and users. discover() logs in, builds
 * the activity and taps home, and page() then finds fragments by type among the activity's
 * fragments and their children, so tests need not know how they are nested. Every list has a
 * header and a footer, hence the + 2 in counts and the + 1 in item positions.
 */
package com.norvozo.high.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvozo.high.AppTestBase;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.activity.TopicAlbumActivity;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.activity.UserPublishedActivity;
import com.norvozo.high.model.Self;
import com.norvozo.high.model.TopicAlbumInfo;
import com.norvozo.high.model.User;
import com.norvozo.high.net.packbean.GetTopic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover tab: topic albums, recommended users, the tab strip and the home toggle. */
public class DiscoverTest extends AppTestBase {

    private MainActivity main;
    private Self self;

    /** Logs in, starts MainActivity and taps home: at launch the feed shows, so one tap opens the discover tab. */
    private ActionTabWithSlippingFragment discover(String mobile) throws Exception {
        // Sets self and main, which the tests read after this returns.
        self = login(mobile);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_home).performClick();
        // Both child pages appear only after the tap, so the wait is needed before any test looks
        // them up.
        waitUntil(() -> page(TopicRecommentFragment.class) != null && page(UserRecommentFragment.class) != null);
        return page(ActionTabWithSlippingFragment.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // Searches one level deep: each top-level fragment first, then the children of that
        // fragment if added; anything nested deeper, or not yet created, gives null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            if (f.isAdded()) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(child)) {
                        return (T) child;
                    }
                }
            }
        }
        return null;
    }

    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.list_view);
    }

    /** A data row's view, freshly bound (row 0 of the list is the pull header). */
    private static View row(ListView list, int row) {
        return list.getAdapter().getView(row + 1, null, list);
    }

    /** Drags across the pager from one fraction of its width to another. */
    private static void swipe(View pager, float from, float to) {
        // Touch points run along the vertical middle of the pager.
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, in equal steps; example: with width 1000, going from 0.1 to
            // 0.9 moves from x 100 to x 900 in steps of 80, then lifts at 220 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 10), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w * to, y, 0));
    }

    @Test
    public void albumsOpenTheirTopics() throws Exception {
        discover("13800000002");
        ListView albums = list(page(TopicRecommentFragment.class));
        // Three seeded albums plus header and footer.
        waitUntil(() -> albums.getCount() == 3 + 2);
        View first = row(albums, 0);
        assertEquals("深夜树洞", ((TextView) first.findViewById(R.id.album_title)).getText().toString());
        assertEquals("4个话题", ((TextView) first.findViewById(R.id.album_count)).getText().toString());

        // Position 1 is the first album, under the header.
        shadowOf(albums).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicAlbumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("topic_album_id"));
        // The captured intent starts a real album screen, so it runs with the extras the list
        // sent.
        TopicAlbumActivity album = Robolectric.buildActivity(TopicAlbumActivity.class, intent).setup().get();
        assertEquals("深夜树洞", ((TextView) album.findViewById(R.id.header_title)).getText().toString());
        ListView topics = (ListView) album.findViewById(R.id.list_view);
        waitUntil(() -> topics.getCount() == 4 + 2);
        // Topic 13 is the newest of the album's four topics.
        GetTopic newest = (GetTopic) topics.getItemAtPosition(1);
        assertEquals("13", newest.getTopic().getId());

        shadowOf(topics).performItemClick(1);
        // From the album screen, topic details are started for a result.
        Intent details = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(TopicDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("13", details.getStringExtra("topicID"));

        tap(row(topics, 0).findViewById(R.id.user_avatar));
        Intent owner = shadowOf(album).getNextStartedActivity();
        assertEquals(UserPublishedActivity.class.getName(), owner.getComponent().getClassName());
        assertEquals("4", ((User) owner.getSerializableExtra("user")).getId());

        // The collect tap updates the GetTopic object itself, which is polled; a freshly bound row
        // then shows the on state and the server lists the topic among favourites.
        tap(row(topics, 0).findViewById(R.id.collect_btn_off));
        waitUntil(() -> newest.isIs_favorite());
        assertEquals(View.VISIBLE, row(topics, 0).findViewById(R.id.collect_btn_on).getVisibility());
        assertTrue(call("favorite/topic_list", "user_token", self.getUser_token()).contains("有没有一起夜跑的"));
    }

    @Test
    public void recommendedUsersFollowAndOpen() throws Exception {
        discover("13800000002");
        ListView users = list(page(UserRecommentFragment.class));
        // user 2 follows users 1 and 3 already; the others come most active first
        waitUntil(() -> users.getCount() == 3 + 2);
        // Item 1 is user 4 and item 3 is user 6.
        assertEquals("4", ((User) users.getItemAtPosition(1)).getId());
        assertEquals("6", ((User) users.getItemAtPosition(3)).getId());

        tap(row(users, 0).findViewById(R.id.follow_btn));
        // The follow flag is set on the list's User object, so a row bound afterwards hides its
        // follow button.
        waitUntil(() -> ((User) users.getItemAtPosition(1)).isIs_my_follow());
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(users, 0).findViewById(R.id.follow_btn).getVisibility());
        assertTrue(call("user/followings", "user_id", self.getId()).contains("夜猫子"));

        // Opening the row passes the updated follow flag to the user's page.
        tap(row(users, 0).findViewById(R.id.item));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPublishedActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("4", ((User) page.getSerializableExtra("user")).getId());
        assertTrue(page.getBooleanExtra("isMyFollow", false));
    }

    @Test
    public void aRefusedFirstPageOfRecommendedUsersHidesItsLoadingPlaceholder() throws Exception {
        self = login("13800000002");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> {   // the feed's first answer is in (it is shown 1 s later)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        // The token is revoked after the feed has loaded but before the discover pages ask, so the
        // users page's first request is refused.
        call("user/logout", "user_token", self.getUser_token());
        main.findViewById(R.id.btn_home).performClick();
        waitUntil(() -> page(UserRecommentFragment.class) != null);
        // The placeholder is looked up before the refusal arrives and checked after it.
        View placeholder = page(UserRecommentFragment.class).getView().findViewById(R.id.no_data_layout);
        waitUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    @Test
    public void tabStripSwitchesAndHomeTogglesBack() throws Exception {
        ActionTabWithSlippingFragment tabs = discover("13800000002");
        View root = tabs.getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.tab_slipping_pager);
        View topicTab = root.findViewById(R.id.tab_slipping_topic), userTab = root.findViewById(R.id.tab_slipping_user);
        // The topic tab is selected when the strip first shows.
        assertTrue(topicTab.isSelected());

        // Clicking the user tab moves the pager to item 1 and moves the selection with it.
        userTab.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(userTab.isSelected() && !topicTab.isSelected());

        // Dragging right from 10% to 90% of the width goes back to item 0, and the strip follows
        // the pager.
        swipe(pager, 0.1f, 0.9f);
        waitUntil(() -> pager.getCurrentItem() == 0);
        assertTrue(topicTab.isSelected() && !userTab.isSelected());

        // Each home tap hides one of the feed and the discover tabs and shows the other.
        main.findViewById(R.id.btn_home).performClick();
        waitUntil(() -> tabs.isHidden());
        assertFalse(page(ChannelFragment.class).isHidden());
        main.findViewById(R.id.btn_home).performClick();
        waitUntil(() -> !tabs.isHidden());
        assertTrue(page(ChannelFragment.class).isHidden());
    }

    @Test
    public void albumLoadMoreContinuesAfterShownRowsEvenAfterAnUnansweredRefresh() throws Exception {
        // Adds albums 4 to 22, giving 22 in all: a first page of 20 and 2 more.
        for (int id = 4; id <= 22; id++) {
            server.seed("album|" + id + "|专辑" + id + "|album1|描述|1");
        }
        discover("13800000002");
        TopicRecommentFragment albums = page(TopicRecommentFragment.class);
        ListView list = list(albums);
        waitUntil(() -> list.getCount() == 20 + 2);

        // a refresh that gets no answer (offline) must not send load-more back to page one
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        albums.onRefresh();
        shadowOf(cm).setActiveNetworkInfo(network);
        albums.onLoadMore();
        waitUntil(() -> list.getCount() == 22 + 2);
        Set<String> ids = new HashSet<>();
        // 22 distinct ids show load-more appended albums 21 and 22 rather than page one again.
        for (int i = 1; i <= 22; i++) {
            ids.add(((TopicAlbumInfo) list.getItemAtPosition(i)).getId());
        }
        assertEquals(22, ids.size());
    }

    @Test
    public void albumTopicsPageBySinceId() throws Exception {
        // The album lists topic 1 and then topics 101 to 121, 22 topics in all.
        StringBuilder ids = new StringBuilder("1");
        for (int id = 101; id <= 121; id++) {
            server.seed("topic|" + id + "|3|0|" + (200 - id) + "||话题" + id);
            ids.append(',').append(id);
        }
        server.seed("album|9|长专辑|album2|描述|" + ids);
        TopicAlbumActivity album = Robolectric.buildActivity(TopicAlbumActivity.class,
                new Intent().putExtra("topic_album_id", "9").putExtra("topic_album_title", "长专辑")).setup().get();
        ListView list = (ListView) album.findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() == 20 + 2);
        // The first page holds 20 topics and starts at 121.
        assertEquals("121", ((GetTopic) list.getItemAtPosition(1)).getTopic().getId());

        album.onLoadMore();
        waitUntil(() -> list.getCount() == 22 + 2);
        // The second page brings 101 and then 1, continuing after the last topic shown rather than
        // by list position.
        assertEquals("101", ((GetTopic) list.getItemAtPosition(21)).getTopic().getId());
        assertEquals("1", ((GetTopic) list.getItemAtPosition(22)).getTopic().getId());
    }

    @Test
    public void recommendedUsersPageByOffset() throws Exception {
        // Adds users 11 to 30 to the seeded ones; the first page shows 20 and load-more adds the
        // remaining 3.
        for (int id = 11; id <= 30; id++) {
            server.seed("user|" + id + "|新人" + id + "|av1|1|139000000" + id + "|0|");
        }
        discover("13800000002");
        UserRecommentFragment users = page(UserRecommentFragment.class);
        ListView list = list(users);
        waitUntil(() -> list.getCount() == 20 + 2);

        users.onLoadMore();
        waitUntil(() -> list.getCount() == 23 + 2);
        Set<String> ids = new HashSet<>();
        for (int i = 1; i <= 23; i++) {
            // 23 distinct ids show the second request started past the first 20 rather than at
            // zero.
            ids.add(((User) list.getItemAtPosition(i)).getId());
        }
        assertEquals(23, ids.size());
    }
}
