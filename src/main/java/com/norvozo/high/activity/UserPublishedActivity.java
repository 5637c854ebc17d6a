/*
 * Shows one user's published topics in a pull-to-refresh list. When the intent carries
 * "isMyAnswer" it is the viewer's own page; otherwise it is another user's profile with avatar,
 * level, badges and a follow toggle. onCreate picks the layout, wires the list and starts a
 * spinner, then getUserTopics fetches pages of limitid topics from ApiTopic. Its callback fills
 * data, and refreshAdapter moves data into topicData, which backs the adapter, and advances
 * sinceid. onRefresh and onLoadMore set requestType before each fetch, the follow button flips
 * followType through ApiSelf, and the back key returns followType to the caller.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.UserPublishedAdapter;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.RoundProgressBar;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class UserPublishedActivity extends Activity implements XPullCommonListView.IXListViewListener {

    private static final int REFRESH_TYPE = 0;
    private static final int LOADMORE_TYPE = 1;

    private Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private Handler mHandler;

    @ViewInject(R.id.list_view) private XPullCommonListView listView;
    @ViewInject(R.id.no_data_layout) private RelativeLayout no_data_layout;
    @ViewInject(R.id.loading) private ImageView loading;
    @ViewInject(R.id.user_avatar) private ImageView user_avatar;
    @ViewInject(R.id.tips) private TextView tips;
    @ViewInject(R.id.username)
    private TextView username;
    @ViewInject(R.id.level)
    private TextView levelView;
    @ViewInject(R.id.badge_layout)
    private LinearLayout badge_layout;
    @ViewInject(R.id.follow_btn) private ImageButton follow_btn;

    /**
     * Page size, kept as a string because it is sent as a request parameter; it is also parsed to
     * detect the last page, so it must stay numeric.
     */
    private String limitid = "20";
    /**
     * Empty means start from the newest topic; otherwise it is the id of the last topic shown. A
     * refresh asks with "" and leaves it until its answer comes.
     */
    private String sinceid = "";
    /**
     * data holds only the latest page from the server, while topicData is the list the adapter was
     * built with and accumulates every page shown.
     */
    private List<GetTopic> data,topicData;

    /**
     * Set when a page comes back shorter than limitid or empty; while true, onLoadMore only closes
     * the footer instead of fetching.
     */
    private boolean disableLoadMore = false;
    private UserPublishedAdapter adapter;
    /**
     * "follow" means the shown user is currently followed, so a click on follow_btn unfollows;
     * "unfollow" means not followed, so a click follows.
     */
    private String followType = "follow"; //follow,unfollow
    /**
     * Replaced by the "user" extra when present; its id, nickname, avatar, level and badges drive
     * the header and every request.
     */
    private User mUser = new User();

    /**
     * Read only when getUserTopics starts, which captures it so a late answer is not confused with
     * a newer request.
     */
    private int requestType = REFRESH_TYPE;
    private boolean isMyPublishPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HighApplication.getInstance().addActivity(this);

        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

        mContext = this;

        Intent intent = getIntent();
        if(intent.hasExtra("user"))
            mUser = (User) intent.getSerializableExtra("user");
        boolean isMyFollowed = intent.getBooleanExtra("isMyFollow",false);

        // The own-page layout skips the header set-up, so initImageLoader and showBadges are not
        // run on this branch.
        if(intent.hasExtra("isMyAnswer")){
            setContentView(R.layout.activity_my_published);
            ViewUtils.inject(this);

            isMyPublishPage = true;
        }else{
            setContentView(R.layout.activity_user_published);
            ViewUtils.inject(this);

            // Must run before displayImage and showBadges, both of which use imageLoader and
            // options.
            initImageLoader();

            imageLoader.displayImage(mUser.getAvatar(), user_avatar, options, imageLoadingListener);
            username.setText(mUser.getNickname());
            levelView.setText("Lv" + mUser.getLevel());

            // The follow button is hidden when the shown nickname matches the current user's, so
            // nobody can follow themselves from here.
            if(mUser.getNickname().equals(HighApplication.getInstance().getCurrentNickName())){
                follow_btn.setVisibility(View.GONE);
            }
            if (isMyFollowed){
                follow_btn.setImageResource(R.drawable.ic_subscribe);
                followType = "follow";
            }else {
                follow_btn.setImageResource(R.drawable.btn_add_follow);
                followType = "unfollow";
            }

            isMyPublishPage= false;

            showBadges(mUser.getBadges());
        }

        // topicData is created before the adapter that keeps it, so every later clear or addAll on
        // topicData needs notifyDataSetChanged to show.
        mHandler = new Handler();
        data = new ArrayList<GetTopic>();
        topicData = new ArrayList<GetTopic>();
        adapter = new UserPublishedAdapter(this, R.id.list_view, topicData);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(CommonUtils.isFastDoubleClick())return;
                if(position == 0)return;//0为空行
                Intent intent = new Intent(mContext,TopicDetailsActivity.class);
                // The list's header occupies position 0, so row positions are shifted by one;
                // position 3 reads topicData index 2.
                intent.putExtra("topicID",topicData.get(position-1).getTopic().getId());
                intent.putExtra("topicUserId",topicData.get(position-1).getOwner().getId());
                intent.putExtra("topicNickName",topicData.get(position-1).getOwner().getNickname());
                intent.putExtra("topicContent",topicData.get(position-1).getTopic().getContent());
                startActivity(intent);
            }
        });

        // Initial state: no_data_layout is visible with the spinner running, and tips stays hidden
        // until an answer comes back empty.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        // Only another user's page sets this text; the own page keeps whatever its layout defines.
        if(!isMyPublishPage)tips.setText("这个人很懒，什么也没留下~");
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);

        getUserTopics();
    }

    /**
     * Rebuilds badge_layout from the list: it stays hidden when the list is empty, and
     * removeAllViews stops a second call from adding duplicates.
     */
    private void showBadges(List<Badge> badges){
        badge_layout.setVisibility(View.GONE);
        if(badges.size() > 0){//展示个人拥有的badge
            badge_layout.setVisibility(View.VISIBLE);

            badge_layout.removeAllViews();

            for(int i=0;i<badges.size();i++){

                Badge badge = badges.get(i);
                View mView = LayoutInflater.from(mContext).inflate(R.layout.badge_user_item,badge_layout,false);

                RelativeLayout badge_relativelayout = (RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
                RoundProgressBar progressBar = (RoundProgressBar)mView.findViewById(R.id.round_progress_bar);

                progressBar.setTextIsDisplayable(false);
                progressBar.setProgress(badge.getPercent());

                DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
                // The screen width is converted with px2dip, reduced by 30, converted back with
                // dip2px and split in three, so each badge cell takes a third of the reduced
                // width.
                int width = ConvertUtils.dip2px(mContext, ConvertUtils.px2dip(mContext,mDisplay.widthPixels) - 30);

                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) badge_relativelayout.getLayoutParams();
                linearParams.width = width/3;
                badge_relativelayout.setLayoutParams(linearParams);

                TextView badgeName = (TextView)mView.findViewById(R.id.badge_name);
                ImageView badgeImg = (ImageView)mView.findViewById(R.id.badge_img);

                badgeName.setText(badge.getName());

                // Badge images reuse the avatar options, including the rounded displayer.
                imageLoader.displayImage(badge.getImage(), badgeImg, options, imageLoadingListener);

                badge_layout.addView(mView);
            }

        }
    }

    /**
     * Keeps an existing loader and always rebuilds options: placeholder while loading, memory and
     * disc caching, RGB_565 bitmaps and a 600 corner radius that rounds the images.
     */
    private void initImageLoader(){
        if(imageLoader == null){
            imageLoader = ImageLoader.getInstance();
        }

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.place_holder)//在ImageView加载过程中显示图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)//Bitmap.Config.ARGB_8888（加载的图片质量更好）
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(600))//是否圆角
                .build();
    }

    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

    /**
     * Only follow_btn is handled; fast repeated clicks are ignored so one tap sends one request.
     */
    public void onMenuClick(View view){

        if(CommonUtils.isFastDoubleClick())return;

        switch (view.getId()){
            case R.id.follow_btn:
                // The request chosen is the opposite of the current state, and followType changes
                // only when the server reports success.
                if(followType.equals("follow")){
                    unFollowUser(mUser.getId());
                }else if(followType.equals("unfollow")){
                    followUser(mUser.getId());
                }
                break;
        }

    }

    /**
     * Does nothing for an empty page. On a refresh topicData is replaced by the page; on load-more
     * the page is appended, so two pages of 20 give 40 rows.
     */
    private void refreshAdapter(int type){
        if(data.size() > 0){

            if(type == REFRESH_TYPE)topicData.clear();//下拉刷新，清空数据
            topicData.addAll(data);
            // The last shown topic's id becomes the cursor for the next load-more; a null or empty
            // id leaves the previous cursor in place.
            String lastid = topicData.get(topicData.size() - 1).getTopic().getId();
            //更新sinceid
            if(lastid != null && !lastid.equals(""))sinceid = lastid;

            adapter.notifyDataSetChanged();

            // Closes the pull header and footer once the rows are in place, ahead of the 2-second
            // fallback.
            onLoad();
        }
    }

    /**
     * 网络请求输出UserTopic列表
     */
    private void getUserTopics(){
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext,R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
            return;
        }

        // Each answer is handled as the kind of request it answers.
        final int type = requestType;
        // since is captured so the callback can compare it with sinceid when the answer arrives.
        final String since = type == REFRESH_TYPE ? "" : sinceid;
        ApiTopic.downloadTopics(
                mUser.getId(),
                limitid,
                since,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        // A load-more answer is dropped once a refresh has moved the cursor from it.
                        if (type == LOADMORE_TYPE && !since.equals(sinceid)) {
                            return;
                        }
                        // Only a successful response is parsed into topics; the others go to the
                        // error toast below.
                        HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                        if (response.success()) {
                            List<GetTopic> getTopics = JSON.parseArray(response.getData(), GetTopic.class);
                            int topicSize = getTopics.size();
                            if (topicSize > 0) {
                                data.clear();
                                data.addAll(getTopics);

                                // A short page marks the end; with limitid "20", 12 topics disable
                                // load-more, while exactly 20 keep it on.
                                if(topicSize < Integer.parseInt(limitid)){
                                    disableLoadMore = true;
                                }else {
                                    disableLoadMore = false;
                                }
                                loading.clearAnimation();
                                no_data_layout.setVisibility(View.GONE);
                                // The captured type is passed, not the current requestType, so the
                                // page is appended or replaces the list as its own request asked.
                                refreshAdapter(type);

                            }else {
                                // With nothing returned, tips appears inside the still visible
                                // no_data_layout; a refresh also empties topicData.
                                disableLoadMore = true;//搜不到-->最后一页
                                if (type == REFRESH_TYPE) {
                                    topicData.clear();
                                    sinceid = "";
                                    adapter.notifyDataSetChanged();
                                }
                                tips.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                loading.clearAnimation();
                            }

                        } else {
                            // The server's http code and message choose the toast; the spinner
                            // stops and the placeholder is hidden, leaving topicData as it was.
                            CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure shows no toast and only stops the spinner and hides
                        // the placeholder.
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Sends a follow request; on success the button switches to the subscribed icon and followType
     * to "follow", while a server refusal only shows its message.
     */
    private void followUser(String userid){
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext,R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
            return;
        }

        ApiSelf.followUser(
                userid,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                        if(response.success()) {
                            follow_btn.setImageResource(R.drawable.ic_subscribe);
                            followType = "follow";
                            Toast.makeText(mContext, response.getMessage(),Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failures leave followType and the icon unchanged.
                        Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Mirror of followUser: on success the icon returns to the add-follow image and followType to
     * "unfollow".
     */
    private void unFollowUser(String userid){
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext,R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
            return;
        }

        ApiSelf.unfollowUser(
                userid,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                        if(response.success()) {
                            followType = "unfollow";
                            follow_btn.setImageResource(R.drawable.btn_add_follow);
                            Toast.makeText(mContext, response.getMessage(),Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Only the first back press (repeat count 0) is taken over; it returns followType under
        // "followtype" with RESULT_OK so the caller can update its own follow state.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent it = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("followtype", followType);

            it.putExtras(bundle);
            // 设置结果，并进行传送
            setResult(RESULT_OK, it);
            finish();

            flag = true;
        }else flag = super.onKeyDown(keyCode, event);

        return flag;
    }

    @Override
    public void onRefresh() {
        // The cursor is not cleared here; getUserTopics sends "" for a refresh itself.
        requestType = REFRESH_TYPE;
        // A refresh asks from the newest topics again.
        getUserTopics();
        // Closes the header after 2 seconds even if the answer is late or failed, so the list
        // never stays stuck refreshing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // Fetches only while more pages may exist; otherwise the footer closes at once.
        if(!disableLoadMore){
            requestType = LOADMORE_TYPE;
            getUserTopics();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        }else {//禁止往下拉
            onLoad();
        }

    }

    /**
     * Shared by both pull directions and by refreshAdapter; stopping both the header and the
     * footer is harmless when only one is active.
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }
}
