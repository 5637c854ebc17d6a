/*
 * Tests the user-centre tab of MainActivity for logged-in users: profile, counts and shown badges,
 * the rows that open other screens, the profile form with its nickname check and avatar pick and
 * crop, the badge screen with edit mode and its three-badge limit, logout and cancel, a revoked
 * token, and a recycled empty badge cell. The fragment is reached through the static
 * UserCenterFragment.userCenterFragment, which reset() clears with the other statics before each
 * test. Started screens are rebuilt from the captured intents and their results handed back with
 * receiveResult, so each screen runs with the extras its caller sent.
 */
package com.norvozo.high.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.activity.BadgeActivity;
import com.norvozo.high.adapter.MyShowBadgeGridViewAdapter;
import com.norvozo.high.activity.FansActivity;
import com.norvozo.high.activity.FavoriteTopicActivity;
import com.norvozo.high.activity.MSGCenterActivity;
import com.norvozo.high.activity.MyFollowActivity;
import com.norvozo.high.activity.MyPublishedActivity;
import com.norvozo.high.activity.UpdateProfileActivity;
import com.norvozo.high.activity.UserReplyActivity;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.Self;
import com.norvozo.high.widget.BadgeShowDialog;
import com.norvozo.high.widget.LogoutDialog;
import com.norvozo.high.widget.RoundProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user-centre tab of a logged-in user: my page, edit profile, badges, logout. */
public class UserCenterTest extends AppTestBase {
    private MainActivity main;
    private UserCenterFragment page;
    /**
     * Kept by openBadges so the badge result can later be delivered to main for that same request.
     */
    private Intent badgeRequest;

    @Before
    public void reset() {
        // Static fields outlive a test's activities; clearing them makes openUserCenter wait for
        // this test's fragment rather than one left over from an earlier test.
        UserCenterFragment.userCenterFragment = null;
        UpdateProfileActivity.instance = null;
        BadgeActivity.isCanEdit = false;
    }

    /** Starts the app and opens the user-centre tab, waiting for the shown badges. */
    private void openUserCenter() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_user_center).performClick();
        // At least one child in the badge row means the badge answer has been shown; a user with
        // no shown badges still gets one prompt child.
        waitUntil(() -> UserCenterFragment.userCenterFragment != null && badges().getChildCount() > 0);
        page = UserCenterFragment.userCenterFragment;
    }

    private LinearLayout badges() {
        return (LinearLayout) UserCenterFragment.userCenterFragment.getView().findViewById(R.id.badge_layout);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view and gives the class of the screen it started. */
    private String opens(View view) throws Exception {
        tap(view);
        // One started intent is taken per call; if the tap starts nothing, getComponent is called
        // on null and the test fails with a NullPointerException.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void myPageShowsProfileCountsBadgesAndOpensEachRow() throws Exception {
        Self self = login("13800000004");
        // The nickname changes only on the server; the application's current nickname is awaited
        // until it takes the new value, while the page's name field is compared with the nickname
        // from login.
        call("user/update", "user_token", self.getUser_token(), "nickname", "夜猫子二号");
        openUserCenter();
        View v = page.getView();
        waitUntil(() -> HighApplication.getInstance().getCurrentNickName().equals("夜猫子二号"));
        assertEquals(self.getNickname(), text(v, R.id.username));
        assertEquals("Lv " + self.getLevel(), text(v, R.id.level));
        assertEquals(View.VISIBLE, v.findViewById(R.id.vip).getVisibility());
        waitUntil(() -> ((ImageView) v.findViewById(R.id.avatar_big)).getDrawable() != null);
        // Both counts start as "0"; once both change the answers are in, and each must equal the
        // server's plain-text count.
        waitUntil(() -> !text(v, R.id.fans_num).equals("0") && !text(v, R.id.follow_num).equals("0"));
        assertEquals(call("user/followers_count", "user_id", self.getId()), text(v, R.id.fans_num));
        assertEquals(call("user/followings_count", "user_id", self.getId()), text(v, R.id.follow_num));
        // Each shown badge becomes one child cell, in the server's order, with its name and a
        // RoundProgressBar.
        JSONArray shown = JSON.parseObject(call("badge/show_badges", "user_id", self.getId())).getJSONArray("show_box");
        assertEquals(shown.size(), badges().getChildCount());
        for (int i = 0; i < shown.size(); i++) {
            View cell = badges().getChildAt(i);
            assertEquals(shown.getJSONObject(i).getString("name"), text(cell, R.id.badge_name));
            assertTrue(cell.findViewById(R.id.round_progress_bar) instanceof RoundProgressBar);
        }

        // Each opens() takes the next started intent, so the rows are checked one at a time in the
        // order tapped.
        assertEquals(UpdateProfileActivity.class.getName(), opens(v.findViewById(R.id.user_avatar)));
        assertEquals(FansActivity.class.getName(), opens(v.findViewById(R.id.fans_layout)));
        assertEquals(MyFollowActivity.class.getName(), opens(v.findViewById(R.id.my_followed_layout)));
        assertEquals(FavoriteTopicActivity.class.getName(), opens(v.findViewById(R.id.my_collect_layout)));
        assertEquals(MyPublishedActivity.class.getName(), opens(v.findViewById(R.id.my_question_layout)));
        tap(v.findViewById(R.id.my_answer_layout));
        Intent answers = shadowOf(main).getNextStartedActivity();
        assertEquals(UserReplyActivity.class.getName(), answers.getComponent().getClassName());
        // The answers row reuses UserReplyActivity and tells it its title through the topTitle
        // extra.
        assertEquals("我的回答", answers.getStringExtra("topTitle"));
        assertEquals(MSGCenterActivity.class.getName(), opens(v.findViewById(R.id.btn_to_msg)));
        // Logout starts LogoutDialog as an activity.
        assertEquals(LogoutDialog.class.getName(), opens(v.findViewById(R.id.logout_layout)));
        // The badge row starts BadgeActivity for a result, unlike the other rows.
        tap(badges());
        ShadowActivity.IntentForResult badge = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BadgeActivity.class.getName(), badge.intent.getComponent().getClassName());
    }

    @Test
    public void editProfileSavesNicknameSexAndAvatarAndClosesTheForm() throws Exception {
        Self self = login("13800000002");
        openUserCenter();
        tap(page.getView().findViewById(R.id.user_avatar));
        UpdateProfileActivity form = Robolectric.buildActivity(UpdateProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText nickname = (EditText) form.findViewById(R.id.nickname);
        assertEquals(self.getNickname(), nickname.getText().toString());
        // A nickname of only spaces is refused with a toast and the form stays open.
        nickname.setText("  ");
        tap(form.findViewById(R.id.submit));
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        nickname.setText("阿木木");
        ((RadioButton) form.findViewById(R.id.sex_female)).setChecked(true);
        // The avatar option opens a dialog whose picture entry starts a picker for a result; it is
        // answered with a PNG written to the cache, after which the form asks for a crop, answered
        // with the bitmap in the data extra.
        tap(form.findViewById(R.id.choose_avatar));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.picture));
        File picked = new File(form.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF33AA55);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        tap(form.findViewById(R.id.submit));

        // The form finishes only once saving is done; then the application, the page and the
        // server all hold the new nickname, the female choice is stored as sex "2", the avatar URL
        // has changed everywhere, and the token is unchanged.
        waitUntil(form::isFinishing);
        assertEquals("阿木木", HighApplication.getInstance().getCurrentNickName());
        assertEquals("阿木木", text(page.getView(), R.id.username));
        JSONObject mine = JSON.parseObject(call("user/myinfo", "user_token", self.getUser_token()));
        assertEquals("2", mine.getString("sex"));
        assertTrue(!mine.getString("avatar").equals(self.getAvatar()));
        assertEquals(mine.getString("avatar"), HighApplication.getInstance().getAvatarUrl());
        assertEquals(self.getUser_token(), HighApplication.getInstance().getCurrentToken());
    }

    /** Opens BadgeActivity from the user centre's badge row and waits for all badges. */
    private BadgeActivity openBadges() throws Exception {
        tap(badges());
        badgeRequest = shadowOf(main).getNextStartedActivity();
        BadgeActivity screen = Robolectric.buildActivity(BadgeActivity.class, badgeRequest).setup().get();
        // The full grid holds six badges.
        waitUntil(() -> grid(screen, R.id.badge_gridview).getAdapter().getCount() == 6);
        return screen;
    }

    private GridView grid(Activity screen, int id) {
        return (GridView) screen.findViewById(id);
    }

    /** Taps the picture of the badge at the position of a badge grid. */
    private void tapBadge(GridView grid, int position) throws Exception {
        // Binds a fresh cell for the position with a null convert view and taps its image; the
        // cell is not part of the on-screen grid.
        tap(grid.getAdapter().getView(position, null, grid).findViewById(R.id.badge_img));
    }

    @Test
    public void badgesShowOneOutsideEditModeAndSaveTheChosenOnes() throws Exception {
        login("13800000002");
        openUserCenter();
        // This user shows no badges, so the row holds a single prompt text and the vip mark is
        // hidden.
        assertEquals("点击此处展示勋章", ((TextView) badges().getChildAt(0)).getText().toString());
        assertEquals(View.GONE, page.getView().findViewById(R.id.vip).getVisibility());
        BadgeActivity screen = openBadges();
        GridView all = grid(screen, R.id.badge_gridview);

        // Outside edit mode, tapping a badge opens BadgeShowDialog with its tip and image.
        tapBadge(all, 0);
        BadgeShowDialog dialog = Robolectric.buildActivity(BadgeShowDialog.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("发表第一个树洞", text(dialog.getWindow().getDecorView(), R.id.tips));
        assertEquals("http://api.service.example/files/badge1.png", dialog.getIntent().getStringExtra("badge_img"));

        // In edit mode a tap chooses the badge and opens nothing; save sends the choice, sets
        // RESULT_OK and finishes.
        tap(screen.findViewById(R.id.edit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save).getVisibility());
        tapBadge(all, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        tap(screen.findViewById(R.id.save));
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1", JSON.parseObject(call("badge/show_badges", "user_id", HighApplication.getInstance()
                .getCurrentUserId())).getJSONArray("show_box").getJSONObject(0).getString("id"));

        // The result goes to main with the original request intent, and the user centre reloads
        // its row, now one cell for the chosen badge.
        shadowOf(main).receiveResult(badgeRequest, Activity.RESULT_OK, new Intent());
        waitUntil(() -> badges().getChildAt(0).findViewById(R.id.badge_name) != null);
        assertEquals(1, badges().getChildCount());
        assertEquals("初来乍到", text(badges().getChildAt(0), R.id.badge_name));
    }

    @Test
    public void atMostThreeBadgesCanBeChosen() throws Exception {
        login("13800000002");
        openUserCenter();
        BadgeActivity screen = openBadges();
        GridView all = grid(screen, R.id.badge_gridview), chosen = grid(screen, R.id.selected_badge_gridview);
        tap(screen.findViewById(R.id.edit));
        // The fourth tap is refused with a toast, and badge 4 stays unshown.
        for (int i = 0; i < 4; i++) {
            tapBadge(all, i);
        }
        assertEquals("最多显示3个", ShadowToast.getTextOfLatestToast());
        assertFalse(((Badge) all.getAdapter().getItem(3)).isIs_show());
        for (int i = 0; i < 3; i++) {
            // The chosen grid lists the picks newest first: ids 3, 2 and 1.
            assertEquals(String.valueOf(3 - i), ((Badge) chosen.getAdapter().getItem(i)).getId());
        }
    }

    @Test
    public void logoutClearsTheUserAndRestartsTheAppLoggedOutAndCancelKeepsIt() throws Exception {
        login("13800000003");
        openUserCenter();
        tap(page.getView().findViewById(R.id.logout_layout));
        Intent ask = shadowOf(main).getNextStartedActivity();
        LogoutDialog dialog = Robolectric.buildActivity(LogoutDialog.class, ask).setup().get();
        // Cancel finishes the dialog and keeps the login; a second dialog is built from the same
        // intent to test submit.
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(HighApplication.getInstance().isLogin());

        dialog = Robolectric.buildActivity(LogoutDialog.class, ask).setup().get();
        dialog.findViewById(R.id.submit).performClick();
        waitUntil(dialog::isFinishing);
        assertFalse(HighApplication.getInstance().isLogin());
        // Submit logs out, finishes main and starts MainActivity again; in the new instance the
        // user-centre button starts the login options screen.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        again.findViewById(R.id.btn_user_center).performClick();
        assertEquals("com.norvozo.high.activity.LoginOptionsActivity",
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenLogsTheUserOut() throws Exception {
        Self self = login("13800000003");
        // The token is revoked before the app starts, so opening the user centre gets a refusal
        // that logs the app out.
        call("user/logout", "user_token", self.getUser_token());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_user_center).performClick();
        waitUntil(() -> !HighApplication.getInstance().isLogin());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledEmptyBadgeCellDoesNotAnswerForTheBadgeBefore() throws Exception {
        List<Integer> taps = new ArrayList<>();
        // Position 0 is a named badge with an image, position 1 an empty Badge; the callback
        // records every tap it receives.
        MyShowBadgeGridViewAdapter adapter = new MyShowBadgeGridViewAdapter(RuntimeEnvironment.getApplication(),
                R.id.badge_gridview, Arrays.asList(JSON.parseObject("{name:'话痨',image:'http://api.service.example/files/badge2.png'}",
                Badge.class), new Badge()), taps::add);
        // Binds the empty badge into the cell made for the named one, as a grid does when it
        // recycles a cell, so a tap on its image must report nothing.
        View cell = adapter.getView(1, adapter.getView(0, null, null), null);
        tap(cell.findViewById(R.id.badge_img));
        assertTrue(taps.isEmpty());
    }
}
