/*
 * Shows the current user's followers in a pull-to-refresh list, 20 at a time, and lets each row
 * follow or unfollow that user. getFansList fetches one page starting at offset and stages it in
 * data. refreshAdapter then replaces or extends listInfo, according to the request type captured
 * when the request was sent, and moves offset past the rows shown. onRefresh and onLoadMore set
 * requestType and offset before each fetch, and disableLoadMore, set from the size of the last
 * non-empty page, stops further paging. A follow tap records its row in followPosition, and
 * followUser or unFollowUser flip that row's flag once the server accepts.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.FansAdapter;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiUser;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FansActivity extends Activity implements XPullCommonListView.IXListViewListener{

    /**
     * decide init list
     */
    private static final int REFRESH_TYPE=0;
    /**
     * decide load more list
     */
    private static final int LOADMORE_TYPE=1;
    /**
     * Only getFansList sets this, from the size of a non-empty page; while it is true, onLoadMore
     * sends no request.
     */
    private boolean disableLoadMore = false;
    private int requestType=REFRESH_TYPE;
    @ViewInject(R.id.loading)
    private ImageView loading;
    @ViewInject(R.id.tips)
    private TextView tips;
    private Context mContext;
    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;
    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;
    private Handler mHandler;
    private String userid="";
    /**
     * The number of rows already loaded, as a string, used as the start of the next page; it is
     * the empty string on the first load and after a refresh.
     */
    private String offset="";
    /**
     * The page size, sent as the limit and parsed back to an int to detect the last page.
     */
    private String limitid="20";
    private FansAdapter adapter;
    private List<User> listInfo;
    private List<User> data;
    /**
     * Index into listInfo of the row whose follow button was last tapped; onFollowBtnChange reads
     * it.
     */
    private int followPosition =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_fans);
        ViewUtils.inject(this);
        mContext = this;
        mHandler = new Handler();
        userid= HighApplication.getInstance().getCurrentUserId();
        listInfo = new ArrayList<>();
        data = new ArrayList<>();
        adapter = new FansAdapter(this,R.id.list_view, listInfo, new FansAdapter.FansOnClickListener() {
            // Opens the user's published page. The string state sets the isMyFollow extra to true
            // for "follow" and false for "unfollow"; any other value leaves the extra out.
            @Override
            public void AvatarClick(User user,String is_my_follow) {
                if(!CommonUtils.isFastDoubleClick()) {
                    Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                    uIntent.putExtra("user", user);
                    if(is_my_follow.equals("follow")){
                        uIntent.putExtra("isMyFollow",true);
                    } else if(is_my_follow.equals("unfollow")){
                        uIntent.putExtra("isMyFollow",false);
                    }
                    startActivity(uIntent);
                }
            }

            @Override
            public void FollowClick(String userid,String is_my_follow,int position) {
                if(!CommonUtils.isFastDoubleClick()){
                    // "follow" means the user is already followed, so the tap unfollows;
                    // "unfollow" does the reverse. Any other value sends nothing but still moves
                    // followPosition.
                    // Set before the request is sent, which keeps it for its response, so a second
                    // follow tap before then does not change which row is updated. It indexes
                    // listInfo directly, without the row offset used in onItemClick.
                    followPosition = position;
                    if(is_my_follow.equals("follow")){
                        unFollowUser(userid);
                    } else if(is_my_follow.equals("unfollow")){
                        followUser(userid);
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 of the pull list maps to no listInfo entry, so taps there are ignored and
                // row n maps to entry n-1. Here isMyFollow comes from the user's boolean flag
                // rather than from a string.
                if(!CommonUtils.isFastDoubleClick() && position != 0){
                    Intent uIntent = new Intent(mContext,UserPublishedActivity.class);
                    uIntent.putExtra("user",listInfo.get(position-1));
                    uIntent.putExtra("isMyFollow",listInfo.get(position-1).isIs_my_follow());
                    startActivity(uIntent);
                }
            }
        });
        // The empty-state layout starts visible, with the loading icon spinning and the tips
        // hidden. A non-empty first page, a server error, a failure or a missing network hides it
        // again.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);
        requestType = REFRESH_TYPE;
        getFansList(userid,offset,limitid);
    }

    /**
     * Moves the staged page from data into listInfo: a refresh replaces the rows, and a load-more
     * appends them. offset then becomes the new row count, so 20 rows plus a page of 20 give "40".
     * An empty data list changes nothing, not even the pull indicators, which the delayed onLoad
     * in onRefresh and onLoadMore then stops.
     */
    private void refreshAdapter(int type) {
        if(data.size()>0){
            if(type == REFRESH_TYPE){
                listInfo.clear();
            }
            listInfo.addAll(data);
            adapter.notifyDataSetChanged();
            offset =String.valueOf(listInfo.size());
            onLoad();
        }
    }
    /**
     * The offset parameter hides the field of the same name, which is why the load-more check
     * compares it with FansActivity.this.offset.
     */
    private void getFansList(String user_id,String offset,String limit){
        if(!HighApplication.getInstance().isNetWorkConnected()){
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        }else {
            // Each answer is handled as the kind of request it answers.
            final int type = requestType;
            ApiUser.getFollowers(user_id, offset, limit,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // A load-more answer is dropped once a refresh has moved the offset from it.
                            if (type == LOADMORE_TYPE && !offset.equals(FansActivity.this.offset)) {
                                return;
                            }
                            HighResponse highResponse = JSON.parseObject(responseInfo.result, HighResponse.class);
                            if (highResponse.success()) {
                                List<User> userList = JSON.parseArray(highResponse.getData(),User.class);
                                if (userList.size()>0) {
                                    // data holds only the latest page, so clearing it first keeps
                                    // rows of an earlier page from being added twice.
                                    data.clear();
                                    data.addAll(userList);
                                    // A page shorter than limitid, such as 13 users for a limit of
                                    // 20, marks the last page; a full page allows paging again.
                                    if (userList.size() < Integer.parseInt(limitid)) {
                                        disableLoadMore = true;
                                    } else {
                                        disableLoadMore = false;
                                    }
                                    refreshAdapter(type);
                                    loading.clearAnimation();
                                    no_data_layout.setVisibility(View.GONE);
                                } else {
                                    // An empty page leaves disableLoadMore unchanged and shows the
                                    // tips text; on a refresh it also empties the list.
                                    if (type == REFRESH_TYPE) {
                                        listInfo.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                    tips.setVisibility(View.VISIBLE);
                                    loading.setVisibility(View.GONE);
                                    loading.clearAnimation();
                                }
                            } else {
                                CommonUtils.dueDisableToast(highResponse.getHttp_code(), mContext, highResponse.getMessage());
                                loading.clearAnimation();
                                no_data_layout.setVisibility(View.GONE);
                            }
                        }
                        @Override
                        public void onFailure(HttpException e, String s) {
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private void onFollowBtnChange(boolean isFollow) {
        // update the entry in place so the list is not appended to itself after a load-more
        listInfo.get(followPosition).setIs_my_follow(isFollow);
        adapter.notifyDataSetChanged();
    }
    /**
     * Marks the user as followed on the server. On success the recorded row flips to followed and
     * the server's message is shown. A server error goes to dueDisableToast, and a transport
     * failure shows the network toast without changing the row.
     */
    private void followUser(String followid){
        if(!HighApplication.getInstance().isNetWorkConnected()){
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        }else {
            final int position = followPosition;
            ApiSelf.followUser(followid,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            HighResponse highResponse = JSON.parseObject(responseInfo.result, HighResponse.class);
                            if (highResponse.success()) {
                                followPosition = position;
                                onFollowBtnChange(true);
                                Toast.makeText(mContext, highResponse.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                CommonUtils.dueDisableToast(highResponse.getHttp_code(), mContext, highResponse.getMessage());
                            }
                        }
                        @Override
                        public void onFailure(HttpException e, String s) {
                            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
    /**
     * Works like followUser; on success the recorded row flips to not followed.
     */
    private void unFollowUser(String unfollowid){
        if(!HighApplication.getInstance().isNetWorkConnected()){
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        }else {
            final int position = followPosition;
            ApiSelf.unfollowUser(unfollowid,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            HighResponse highResponse = JSON.parseObject(responseInfo.result, HighResponse.class);
                            if (highResponse.success()) {
                                followPosition = position;
                                onFollowBtnChange(false);
                                Toast.makeText(mContext, highResponse.getMessage(), Toast.LENGTH_SHORT).show();


                            } else {
                                CommonUtils.dueDisableToast(highResponse.getHttp_code(), mContext, highResponse.getMessage());
                            }
                        }
                        @Override
                        public void onFailure(HttpException e, String s) {
                            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
    /**
     * Starts over from an empty offset. The posted onLoad stops the pull indicators after 2000 ms
     * even when the answer is empty, fails or never arrives, because refreshAdapter stops them
     * only for a non-empty page.
     */
    @Override
    public void onRefresh() {
        requestType=REFRESH_TYPE;
        offset="";
        getFansList(userid,offset,limitid);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    /**
     * Once the last page has been seen, no request is sent and the indicators stop at once.
     */
    @Override
    public void onLoadMore() {
        if(!disableLoadMore){
            requestType=LOADMORE_TYPE;
            // The next page starts after the rows shown, also after a refresh that failed.
            offset =String.valueOf(listInfo.size());
            getFansList(userid,offset,limitid);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        }else {
            onLoad();
        }
    }
    /**
     * Stops both the pull-down and the load-more indicators and sets the refresh-time label. It
     * runs after a non-empty page, from the delayed runnables and when paging is off.
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }
}
