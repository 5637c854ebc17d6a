/*
 * Runs the app's main tabbed screen. On creation it closes any open login-options screen, makes
 * sure a guest device token exists, asks the server for a newer build and shows the channel
 * fragment. Tab clicks go from onTabClicked into changeTab. changeTab hides and shows three tab
 * fragments plus a sliding action fragment in one container, steered by the static index,
 * currentTabIndex and showRecommentStatus. onActivityResult retries guest login after the network
 * dialog and inserts newly created topics before forcing a return to the home view.
 */
package com.norvozo.high;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.crashlytics.android.Crashlytics;
import com.norvozo.high.activity.AddTopicActivity;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.fragment.ActionTabWithSlippingFragment;
import com.norvozo.high.fragment.AddTopicFragment;
import com.norvozo.high.fragment.ChannelFragment;
import com.norvozo.high.fragment.UserCenterFragment;
import com.norvozo.high.model.Guest;
import com.norvozo.high.model.Version;
import com.norvozo.high.net.ApiCommon;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.receiver.PushReceiver;
import com.norvozo.high.widget.NetDialog;
import com.norvozo.high.widget.VersionUpdateDialog;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tendcloud.tenddata.TCAgent;

public class MainActivity extends FragmentActivity {
    /**
     * Request codes shared by startActivityForResult and onActivityResult; the topic-reply code is
     * not dispatched anywhere in this class.
     */
    public static final int REQUEST_ADD_TOPIC_TYPE = 0;
    public static final int REQUEST_REPLY_TOPIC_TYPE = 1;
    public static final int REQUEST_NET_CODE = 2;
    private UserCenterFragment usercenterfragment;
    private ChannelFragment channelfragment;
    private AddTopicFragment topicfragment;
    private ActionTabWithSlippingFragment actionTabWithSlippingFragment;

    private Context mContext;
    private Button buttonStartNetTest;

    /**
     * Set in onCreate so other screens can reach the running main screen statically.
     */
    public static MainActivity instance = null;
    private boolean tIsRunning = true;

    /**
     * Tab chosen by the latest click, or forced by this class; changeTab reads it as the target,
     * and it may be rewritten mid-switch.
     */
    public static int index;
    /**
     * Index of the tab whose fragment is currently in front; it stays 0 while the sliding fragment
     * covers the home tab.
     */
    private int currentTabIndex;
    /**
     * Home-tab states: NORMAL switches to home, READY lets a repeat home tap open the sliding
     * fragment, SELECTED lets the next tap close it, and ADD_TOPIC_FINISH forces home after a
     * topic is posted.
     */
    private int REQUEST_NORMAL = 0;
    private int REQUEST_READY = 1;
    private int REQUEST_SELECTED = 2;
    private int REQUEST_ADD_TOPIC_FINISH = 3;
    private int showRecommentStatus = REQUEST_NORMAL;

    public static ImageButton[] mTabs;
    public static FragmentTransaction trx;
    public static Fragment[] fragments;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means the next
     * press always warns first.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        Crashlytics.start(this);
        setContentView(R.layout.activity_main);
        mContext = this;

        instance = this;

        // Landing here ends the login flow, so a login-options screen still alive behind this one
        // is finished.
        if (LoginOptionsActivity.instance != null) {
            LoginOptionsActivity.instance.finish();
        }
        // Both calls start asynchronous requests and return at once; their callbacks may open
        // dialogs over this screen later.
        firstLogin();
        getLatestVersion(getChannelID());

        trx = this.getSupportFragmentManager().beginTransaction();
        mTabs = new ImageButton[3];
        mTabs[0] = (ImageButton) findViewById(R.id.btn_home);
        mTabs[1] = (ImageButton) findViewById(R.id.btn_add_topic);
        mTabs[2] = (ImageButton) findViewById(R.id.btn_user_center);
        channelfragment = new ChannelFragment();
        topicfragment = new AddTopicFragment();
        usercenterfragment = new UserCenterFragment();
        actionTabWithSlippingFragment = new ActionTabWithSlippingFragment();
        // The array order matches mTabs, so one index selects both the button and its fragment.
        // Slot 1 is never shown by a tab click, because that tab opens AddTopicActivity instead.
        fragments = new Fragment[]{channelfragment, topicfragment, usercenterfragment};
        // Only the channel fragment is attached up front; the others are added lazily when
        // changeTab first shows them, guarded by isAdded.
        this.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, channelfragment)
                .commit();

        PushManager.getInstance().initialize(this.getApplicationContext());
        TCAgent.init(this);

    }

    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
        // The push receiver leaves a topic id in a static field. It is opened once and then
        // cleared so later resumes don't reopen it. A non-numeric id would make parseInt throw.
        if (PushReceiver.receiverTopicId != null && Integer.parseInt(PushReceiver.receiverTopicId) > 0) {
            Intent topicIntent = new Intent(mContext, TopicDetailsActivity.class);
            topicIntent.putExtra("topicID", PushReceiver.receiverTopicId);
            startActivity(topicIntent);
            PushReceiver.receiverTopicId = null;
        }
    }

    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    /**
     * A view id other than the three tab buttons leaves index at its previous value.
     */
    public void onTabClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_home:
                index = 0;
                break;
            case R.id.btn_add_topic:
                index = 1;
                break;
            case R.id.btn_user_center:
                index = 2;
                break;
        }
        // The add-topic tab never swaps fragments: it either asks for login or opens the editor
        // for a result handled in onActivityResult.
        if (index == 1) {
            if (!HighApplication.getInstance().isLogin()) {
                startActivity(new Intent(this, LoginOptionsActivity.class));
            } else {
                startActivityForResult(new Intent(this, AddTopicActivity.class), REQUEST_ADD_TOPIC_TYPE);
            }
        } else {
            changeTab();
        }
    }

    /**
     * Example: from user center (currentTabIndex 2, NORMAL) a home tap shows the channel and sets
     * READY. A second home tap calls readyTypeProgress, which shows the sliding fragment and sets
     * SELECTED. A third home tap hides it again and returns to READY.
     */
    private void changeTab() {
        if (index == 0) {
            if (showRecommentStatus == REQUEST_NORMAL) {
                if (currentTabIndex != index) {
                    FragmentTransaction trx = getSupportFragmentManager()
                            .beginTransaction();
                    trx.hide(fragments[currentTabIndex]);
                    if (!fragments[index].isAdded()) {
                        trx.add(R.id.fragment_container, fragments[index]);
                    }
                    if (actionTabWithSlippingFragment.isAdded()) {
                        trx.hide(actionTabWithSlippingFragment);
                    }
                    // commitAllowingStateLoss lets the switch go through even when it runs from
                    // onActivityResult, after state may already have been saved, where a plain
                    // commit would throw.
                    trx.show(fragments[index]).commitAllowingStateLoss();
                    mTabs[currentTabIndex].setSelected(false);
                    currentTabIndex = index;
                    showRecommentStatus = REQUEST_READY;
                } else if (currentTabIndex == index) {
                    readyTypeProgress();
                }
            } else if (showRecommentStatus == REQUEST_READY) {
                if (currentTabIndex == index) {
                    readyTypeProgress();
                }
            } else if (showRecommentStatus == REQUEST_SELECTED) {
                if (currentTabIndex == index) {
                    FragmentTransaction trx = getSupportFragmentManager()
                            .beginTransaction();
                    trx.hide(actionTabWithSlippingFragment);
                    if (!fragments[index].isAdded()) {
                        trx.add(R.id.fragment_container, fragments[index]);
                    }
                    trx.show(fragments[index]).commitAllowingStateLoss();
                }
                mTabs[currentTabIndex].setSelected(false);
                currentTabIndex = index;
                showRecommentStatus = REQUEST_READY;
            } else if (showRecommentStatus == REQUEST_ADD_TOPIC_FINISH) {
                FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                trx.hide(actionTabWithSlippingFragment).hide(usercenterfragment);
                if (!fragments[index].isAdded())
                    trx.add(R.id.fragment_container, fragments[index]);
                trx.show(fragments[index]).commitAllowingStateLoss();
                mTabs[currentTabIndex].setSelected(false);
                currentTabIndex = index;
                showRecommentStatus = REQUEST_READY;
            }

        } else {
            if (index == 2 && !HighApplication.getInstance().isLogin()) {
                startActivity(new Intent(this, LoginOptionsActivity.class));
            } else {
                // mTabs[2] is selected only while user center is showing, so tapping it again acts
                // as a toggle back to home. Both buttons end up unselected with status NORMAL.
                if (mTabs[2].isSelected()) {
                    index = 0;
                    if (currentTabIndex != index) {
                        FragmentTransaction trx = getSupportFragmentManager()
                                .beginTransaction();
                        trx.hide(fragments[2]);
                        trx.hide(actionTabWithSlippingFragment);
                        if (!fragments[index].isAdded()) {
                            trx.add(R.id.fragment_container,
                                    fragments[index]);
                        }
                        trx.show(fragments[index]).commitAllowingStateLoss();
                    }
                    mTabs[currentTabIndex].setSelected(false);
                    mTabs[index].setSelected(false);
                    currentTabIndex = index;
                    showRecommentStatus = REQUEST_NORMAL;
                } else {
                    // Switching to user center marks its button selected. Status NORMAL makes the
                    // next home tap a plain switch, not the sliding fragment.
                    if (currentTabIndex != index) {
                        FragmentTransaction trx = getSupportFragmentManager()
                                .beginTransaction();
                        trx.hide(fragments[0]);
                        trx.hide(actionTabWithSlippingFragment);
                        if (!fragments[index].isAdded()) {
                            trx.add(R.id.fragment_container,
                                    fragments[index]);
                        }
                        trx.show(fragments[index]).commitAllowingStateLoss();
                    }
                    mTabs[currentTabIndex].setSelected(false);
                    mTabs[index].setSelected(true);
                    currentTabIndex = index;
                    showRecommentStatus = REQUEST_NORMAL;
                }
            }

        }
    }

    /**
     * Needs a logged-in user. It covers the current fragment with the sliding fragment and marks
     * the current (home) button selected, so the next home tap goes through the SELECTED branch.
     */
    private void readyTypeProgress() {
        if (!HighApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginOptionsActivity.class));
        } else {
            FragmentTransaction trx = getSupportFragmentManager()
                    .beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!actionTabWithSlippingFragment.isAdded()) {
                trx.add(R.id.fragment_container, actionTabWithSlippingFragment);
            }
            trx.show(actionTabWithSlippingFragment).commitAllowingStateLoss();
            mTabs[currentTabIndex].setSelected(true);
            currentTabIndex = index;
            showRecommentStatus = REQUEST_SELECTED;
        }
    }


    /**
     * Runs only while no device id is stored. Each failure opens NetDialog with REQUEST_NET_CODE,
     * and a RESULT_OK from it calls this method again, so the user can retry until a guest token
     * is saved.
     */
    private void firstLogin() {
        if (HighApplication.getInstance().getDeviceID() == null
                || HighApplication.getInstance().getDeviceID().equals("")) {
            if (!HighApplication.getInstance().isNetWorkConnected()) {
                Intent intent = new Intent(mContext, NetDialog.class);
                intent.putExtra("description", "你的网络可能有问题，请重试");
                intent.putExtra("submitText", "重试");
                startActivityForResult(intent, REQUEST_NET_CODE);
            } else {
                ApiSelf.guestLogin(new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                        if (response.success()) {
                            Guest guest = JSON.parseObject(response.getData(), Guest.class);
                            // The guest token is stored as the "deviceid" field, which makes the
                            // device id non-empty so later calls skip the request.
                            HighApplication.getInstance().saveUser("deviceid", new String[]{"deviceid"},
                                    new String[]{guest.getGuest_token()});
                        } else {
                            Intent intent = new Intent(mContext, NetDialog.class);
                            intent.putExtra("description", "请求服务器失败，请重试");
                            intent.putExtra("submitText", "重试");
                            startActivityForResult(intent, REQUEST_NET_CODE);
                            // The server's own error message is toasted alongside the retry
                            // dialog.
                            Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Intent intent = new Intent(mContext, NetDialog.class);
                        intent.putExtra("description", "请求服务器失败，请重试");
                        intent.putExtra("submitText", "重试");
                        startActivityForResult(intent, REQUEST_NET_CODE);
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Reads the TD_CHANNEL_ID value from the application's manifest meta-data; getLatestVersion
     * sends it to the server.
     */
    private String getChannelID() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo.metaData.getString("TD_CHANNEL_ID");
    }

    public void getLatestVersion(String channelID) {
        ApiCommon.getLatestVersion(channelID, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    Version version = JSON.parseObject(response.getData(), Version.class);
                    String serverBuildNumber = version.getBuild_number();
                    int localVersionCode = HighApplication.getInstance().getAppVersionCode();
                    // The server build number is parsed as an int and must be strictly greater:
                    // for example, server "15" against local code 14 opens the update dialog,
                    // while 14 against 14 does not.
                    if (Integer.parseInt(serverBuildNumber) > localVersionCode) {
                        Intent intent = new Intent(mContext, VersionUpdateDialog.class);
                        intent.putExtra("tips", version.getUpdate_remind());
                        intent.putExtra("getApkUrl", version.getUpdate_url());
                        startActivity(intent);
                    }
                }
            }

            // A failed version check is ignored, leaving the user on the current build without
            // notice.
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }


    /**
     * Example: a back press at 10000 ms shows the toast and stores 10000. A press at 11500 is 1500
     * ms later, within 2000, so the app exits. A press at 12500 would warn again. Back presses are
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                HighApplication.getInstance().exit();
            }
            isExit = true;
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NET_CODE:
                    firstLogin();
                    break;
                case REQUEST_ADD_TOPIC_TYPE:
                    // The editor returns the created topic as the serializable extra "topic". It
                    // is pushed into the channel fragment's static instance, and home is then
                    // forced through the ADD_TOPIC_FINISH branch.
                    GetTopic topic = (GetTopic) dataIntent.getSerializableExtra("topic");
                    ChannelFragment.channelFragment.addTopicItem(topic);
                    index = 0;
                    showRecommentStatus = REQUEST_ADD_TOPIC_FINISH;
                    changeTab();
                    break;
            }
        }
    }

}
