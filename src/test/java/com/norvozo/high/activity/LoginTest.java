/*
 * Walks each login route under Robolectric against the test server: phone number with SMS code,
 * first-time registration through the question gate and the profile form, WeChat, Weibo, and the
 * Weibo authorisation test screen. next follows screens by taking each intent the application
 * queued and building that activity from it, so extras pass along. skipTo drains the queue past
 * intents with no component or a different target. Before each test the static instance fields are
 * cleared and a guest token is stored. Login success is read from the shared HighApplication.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.AppTestBase;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.utils.FileUtils;
import com.norvozo.high.widget.TipsDialog;
import com.norvozo.high.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every way in that LoginOptionsActivity offers, to a stored token, and the refusals on the way. */
public class LoginTest extends AppTestBase {
    /**
     * The application singleton, taken before each test; its stored user shows whether a login
     * completed.
     */
    private HighApplication app;

    @Before
    public void guest() throws Exception {
        // These static fields would otherwise still point at activities built by an earlier test.
        LoginOptionsActivity.instance = null;
        LoginMobileActivity.instance = null;
        LoginValueTestActivity.instance = null;
        MainActivity.instance = null;
        app = HighApplication.getInstance();
        // the guest token MainActivity.firstLogin stores
        String guest = JSON.parseObject(call("guest/login")).getString("guest_token");
        app.saveUser("deviceid", new String[] {"deviceid"}, new String[] {guest});
    }

    @Test
    public void knownNumberLogsStraightIn() throws Exception {
        LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        // The centre option opens the phone login screen.
        tap(options.findViewById(R.id.center_layout));
        LoginMobileActivity mobile = next(LoginMobileActivity.class);
        String code = askCode(mobile, "13800000003");
        TextView timer = mobile.findViewById(R.id.timer_text);
        // Right after a code is sent the timer reads 60 s. Idling the looper for 60 s of virtual
        // time brings the request button back and hides the timer.
        assertEquals("60s 后重新获取", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.request_code).getVisibility());
        assertEquals(View.INVISIBLE, timer.getVisibility());

        enter(mobile, "13800000003", code);
        waitUntil(app::isLogin);
        assertEquals("小鹿乱撞", app.getCurrentNickName());
        assertEquals("13800000003", app.getCurrentPhone());
        next(MainActivity.class);
        // Success starts MainActivity and finishes both login screens.
        assertTrue(options.isFinishing() && mobile.isFinishing());
    }

    @Test
    public void badNumberAndWrongCodeAreRefused() throws Exception {
        LoginMobileActivity mobile = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        TextView phoneTips = mobile.findViewById(R.id.phone_tips);
        enter(mobile, "12345678901", "123456");
        // The eleven-digit number fails the phone format check and is refused on the phone tips
        // line.
        assertEquals(View.VISIBLE, phoneTips.getVisibility());
        assertEquals("手机号格式不正确", phoneTips.getText().toString());

        String code = askCode(mobile, "13800000002");
        // Picks a code sure to differ from the sent one: 111111 if the real code is 000000,
        // otherwise 000000.
        enter(mobile, "13800000002", code.equals("000000") ? "111111" : "000000");
        waitUntil(() -> mobile.findViewById(R.id.code_tips).getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // The number is valid this time, so its tips line is hidden again, while the code tips
        // line and the toast report the wrong code.
        assertEquals(View.INVISIBLE, phoneTips.getVisibility());
        assertFalse(app.isLogin());
    }

    /** Unknown number: answer c, TipsDialog's two steps, then nickname and a cropped album picture. */
    @Test
    public void unknownNumberRegistersWithAlbumAvatar() throws Exception {
        LoginMobileActivity mobile = Robolectric.buildActivity(LoginMobileActivity.class).setup().get();
        enter(mobile, "13912345678", askCode(mobile, "13912345678"));
        LoginValueTestActivity gate = next(LoginValueTestActivity.class);
        tap(gate.findViewById(R.id.answer_c));
        // TipsDialog is an activity here, reached through next. Confirming its first step starts a
        // second one, whose single OK leads on to the form.
        TipsDialog sure = next(TipsDialog.class);
        assertEquals("朋友，你确定？", sure.tips.getText().toString());
        tap(sure.submit);
        tap(next(TipsDialog.class).singleOk);
        FillUserInfoActivity fill = next(FillUserInfoActivity.class);
        // Answer c reaches the form with isStraightMen set in the LoginParams extra.
        assertTrue(((LoginParams) fill.getIntent().getSerializableExtra("loginParams")).isStraightMen());

        tap(fill.findViewById(R.id.relativelayout));   // a tap on the blank form, no view focused
        View submit = fill.findViewById(R.id.submit);
        // The form refuses a missing nickname first, then a missing avatar.
        tap(submit);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) fill.findViewById(R.id.nickname)).setText("新来的");
        tap(submit);
        assertEquals("请选择你的头像", ShadowToast.getTextOfLatestToast());

        tap(fill.findViewById(R.id.choose_avatar));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.picture));
        Intent album = shadowOf(fill).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        Uri picked = Uri.fromFile(new File(FileUtils.SDCARD_PAHT, "picked.jpg"));
        // The picked file's Uri goes back as the album result, and the crop is then started on
        // that very Uri.
        shadowOf(fill).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(fill).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The cropped bitmap goes back as the "data" extra. The app writes it to crop.png, whose
        // bytes must later match the avatar the server serves.
        shadowOf(fill).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        tap(submit);
        waitUntil(app::isLogin);
        assertEquals("新来的", app.getCurrentNickName());
        assertEquals("13912345678", app.getCurrentPhone());
        assertArrayEquals(Files.readAllBytes(Paths.get(FileUtils.SDCARD_PAHT, "crop.png")), fetch(app.getAvatarUrl()));
        // Registration finishes the form, the gate and the phone screen; skipTo then looks past
        // whatever was queued before MainActivity.
        assertTrue(fill.isFinishing() && gate.isFinishing() && mobile.isFinishing());
        skipTo(MainActivity.class);
    }

    /** WeChat: a new user goes through the gate (answer a) and registers; next time logs straight in. */
    @Test
    public void weChatRegistersThenLogsStraightIn() throws Exception {
        weChat();
        tap(next(LoginValueTestActivity.class).findViewById(R.id.answer_a));
        FillUserInfoActivity fill = next(FillUserInfoActivity.class);
        // A new WeChat user's form arrives with a nickname already filled in.
        String nickname = ((EditText) fill.findViewById(R.id.nickname)).getText().toString();
        assertTrue(nickname, nickname.startsWith("微信用户"));
        register(fill);
        assertEquals(nickname, app.getCurrentNickName());
        String id = app.getCurrentUserId();

        // Clearing the stored user logs out, so the second WeChat run must log in again and give
        // back the same user id, without the gate.
        app.cleanUserInfo();
        LoginOptionsActivity options = weChat();
        waitUntil(app::isLogin);
        assertEquals(id, app.getCurrentUserId());
        next(MainActivity.class);
        assertTrue(options.isFinishing());
    }

    /** Weibo: a new user goes through the gate (answer b) and registers; next time logs straight in. */
    @Test
    public void weiboRegistersThenLogsStraightIn() throws Exception {
        LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        tap(options.findViewById(R.id.weibo_login));
        tap(next(LoginValueTestActivity.class).findViewById(R.id.answer_b));
        FillUserInfoActivity fill = next(FillUserInfoActivity.class);
        register(fill);
        assertTrue(app.getCurrentNickName().startsWith("微博用户"));
        String id = app.getCurrentUserId();

        app.cleanUserInfo();
        // A fresh options screen is built for the second run, which logs the same Weibo user
        // straight in.
        options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        tap(options.findViewById(R.id.weibo_login));
        waitUntil(app::isLogin);
        assertEquals(id, app.getCurrentUserId());
        next(MainActivity.class);
        assertTrue(options.isFinishing());
    }

    @Test
    public void oauthTestSavesTheWeiboToken() throws Exception {
        OauthTestActivity test = Robolectric.buildActivity(OauthTestActivity.class).setup().get();
        // The click's result is handled on the main looper, so the looper is idled before reading
        // the uid. The same uid must then sit in the "weibo_access_token" preferences.
        test.findViewById(R.id.buttonOauth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String uid = ((TextView) test.findViewById(R.id.uidTextView)).getText().toString();
        assertFalse(uid.isEmpty());
        assertEquals(uid, test.getSharedPreferences("weibo_access_token", 0).getString("uid", null));
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
    }

    /** From LoginOptionsActivity to WXEntryActivity, then WeChat's answer back into WXEntryActivity. */
    private LoginOptionsActivity weChat() throws Exception {
        LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        tap(options.findViewById(R.id.weixin_login));
        // The first WXEntryActivity must carry requestType 1; since the default here is 0, the
        // extra has to be set. The second WXEntryActivity started after it is built as well.
        assertEquals(1, next(WXEntryActivity.class).getIntent().getIntExtra("requestType", 0));
        next(WXEntryActivity.class);
        return options;
    }

    /** Waits for the third party's avatar to be downloaded, then submits the prefilled form. */
    private void register(FillUserInfoActivity fill) throws Exception {
        // The form's private path field is read by reflection; the wait ends once it is no longer
        // the empty string.
        Field path = FillUserInfoActivity.class.getDeclaredField("path");
        path.setAccessible(true);
        waitUntil(() -> {
            try {
                return !"".equals(path.get(fill));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        tap(fill.findViewById(R.id.submit));
        waitUntil(app::isLogin);
        skipTo(MainActivity.class);
    }

    private String askCode(LoginMobileActivity mobile, String number) throws Exception {
        ((EditText) mobile.findViewById(R.id.phone_id)).setText(number);
        tap(mobile.findViewById(R.id.request_code));
        // Sending counts as done once the timer shows and the request button hides; the code is
        // then read from the test server.
        waitUntil(() -> mobile.findViewById(R.id.timer_text).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, mobile.findViewById(R.id.request_code).getVisibility());
        return server.smsCode(number);
    }

    private static void enter(LoginMobileActivity mobile, String number, String code) throws Exception {
        ((EditText) mobile.findViewById(R.id.phone_id)).setText(number);
        ((EditText) mobile.findViewById(R.id.code)).setText(code);
        // Does not wait; callers poll for the login or the tips line afterwards.
        tap(mobile.findViewById(R.id.login));
    }

    /** Waits for the next started activity, checks its class and runs it with its intent. */
    private static <T extends Activity> T next(Class<T> type) {
        // peekNextStartedActivity leaves the intent queued, so polling does not consume it;
        // getNextStartedActivity then takes it.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the new activity its extras, such as
        // loginParams.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks that an activity of the type was started after the ones already taken (e.g. the album). */
    private static void skipTo(Class<? extends Activity> type) {
        Intent intent;
        // Discards intents with no component, such as the implicit picker intents, and intents for
        // any other class. The loop ends on a match or an empty queue, and the assert fails only
        // when the queue ran out.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())));
        assertTrue(type.getSimpleName() + " not started", intent != null);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads every byte the URL serves and closes the stream afterwards.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
