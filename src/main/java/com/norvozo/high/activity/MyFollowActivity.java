/*
 * Shows the current user's followed users in a pull-to-refresh list and pages through them by row
 * offset. onCreate wires the list, starts a spinning loading image and asks for the first page. A
 * pull-down (onRefresh) resets the offset to "" and a pull-up (onLoadMore) sets it to the number
 * of rows shown; both then go through getMyFollowList. Its callback copies a non-empty page into
 * data and hands it to refreshAdapter, which replaces or appends to listInfo, the list the adapter
 * renders. requestType, sinceid and disableLoadMore are shared between the gesture handlers and
 * the callback, so the request type is captured when each request is sent.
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
import com.norvozo.high.adapter.MyFollowAdapter;
import com.norvozo.high.model.User;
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

/**
 * Because it implements the list's pull listener, the list calls onRefresh and onLoadMore itself
 * once setXListViewListener(this) has run in onCreate.
 */
public class MyFollowActivity extends Activity implements XPullCommonListView.IXListViewListener {

    //控件
    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;
    @ViewInject(R.id.loading)
    private ImageView loading;
    @ViewInject(R.id.tips)
    private TextView tips;
    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;

    //适配器
    private MyFollowAdapter adapter;
    //数据
    private List<User> listInfo;
    /**
     * A staging buffer: the callback fills it with one page and refreshAdapter copies it into
     * listInfo, so it is never rendered directly.
     */
    private List<User> data = null;

    //常量
    private static final int REFRESH_TYPE = 0;
    private static final int LOADMORE_TYPE = 1;
    private Context mContext;
    private Handler mHandler;
    //类型
    private int requestType = REFRESH_TYPE;
    /**
     * Set when the last page came back shorter than limitid; while set, onLoadMore only stops the
     * indicator and sends nothing.
     */
    private boolean disableLoadMore = false;
    //请求用的参数,
    private String userid = "";
    /**
     * The offset as a decimal string; "" asks for the first page.
     */
    private String sinceid = "";
    /**
     * Page size, sent as a string but also parsed with Integer.parseInt in the callback, so it has
     * to stay a numeric string.
     */
    private String limitid = "20";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_my_follow);
        ViewUtils.inject(this);
        mContext = this;
        mHandler = new Handler();
        listInfo = new ArrayList<>();
        data = new ArrayList<>();
        adapter = new MyFollowAdapter(this, R.id.list_view, listInfo);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is ignored and the rest are shifted by one, so the list's positions
                // run one ahead of listInfo; tapping position 3 opens listInfo.get(2).
                if (CommonUtils.isFastDoubleClick() || position==0) {
                    return;
                }
                Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                uIntent.putExtra("user", listInfo.get(position-1));
                uIntent.putExtra("isMyFollow",listInfo.get(position-1).isIs_my_follow());
                startActivity(uIntent);
            }
        });


        // The layout holds the spinner while the first page loads; it is hidden on every outcome
        // except an empty page, where it stays so the tips text can show.
        no_data_layout.setVisibility(View.VISIBLE);
        //加载动画
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);
        // Read once here and reused for every later page.
        userid = HighApplication.getInstance().getCurrentUserId();
        getMyFollowList(userid, sinceid,limitid);

    }


    //添加到listview
    private void refreshAdapter(int type){
        // Only a non-empty page changes the shown list and the offset here.
        if (data.size() > 0 ) {
            // A refresh replaces the rows and a load-more appends them; with 20 rows shown and 20
            // more appended, the next offset becomes "40".
            if (type == REFRESH_TYPE) {
                listInfo.clear();
            }
            listInfo.addAll(data);
            //下次请求的偏移量为已加载的条数
            sinceid = String.valueOf(listInfo.size());
            adapter.notifyDataSetChanged();
            // Stops both indicators as soon as rows arrive, before the two-second timer set by the
            // gesture runs.
            onLoad();
        }
    }

    //下载我的关注
    private void getMyFollowList(String userid, String sinceid,String limitid){
        // With no network nothing is requested: the spinner stops, the layout hides and a toast
        // shows; after a gesture the indicators are still stopped by its timer.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each answer is handled as the kind of request it answers.
        final int type = requestType;
        ApiUser.getFollowings(userid,sinceid,limitid,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                // A load-more answer is dropped once a refresh has moved the offset from it.
                if (type == LOADMORE_TYPE && !sinceid.equals(MyFollowActivity.this.sinceid)) {
                    return;
                }
                 // The response body is read as a HighResponse, and on success its data field is
                 // read as a JSON array of User.
                 HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    List<User> userList = JSON.parseArray(response.getData(), User.class);
                    // An empty page shows the tips text but does not change disableLoadMore; on
                    // a refresh it also empties the list.
                    if (userList.size() > 0 ) {
                        data.clear();
                        data.addAll(userList);
                        // A page shorter than limitid counts as the last one: with limitid "20",
                        // 13 rows set disableLoadMore, while exactly 20 clear it so the next
                        // pull-up asks again.
                        if (userList.size() < Integer.parseInt(MyFollowActivity.this.limitid)) {
                            disableLoadMore = true;
                        }else {
                            disableLoadMore = false;
                        }
                        // Uses the type captured at send time, not requestType, which a later
                        // gesture may have changed while this request was in flight.
                        refreshAdapter(type);
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);

                    }else{
                        if (type == REFRESH_TYPE) {
                            listInfo.clear();
                            adapter.notifyDataSetChanged();
                        }
                        tips.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        loading.clearAnimation();
                    }
                } else {
                    // A server-side failure shows a toast built from the returned code and
                    // message; the list and the offset are left as they were.
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure only stops the spinner and hides the layout; no message is
                // shown and the list is unchanged.
                loading.clearAnimation();
                no_data_layout.setVisibility(View.GONE);

            }
        });

    }

    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        // "" asks for the first page; refreshAdapter sets the offset again from the row count once
        // rows come back.
        sinceid = "";
        getMyFollowList(userid,sinceid ,limitid);
        // The timer stops the indicators after two seconds whether or not an answer came, so a
        // failed or unsent request does not leave them running.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        if (false == disableLoadMore) {
            requestType = LOADMORE_TYPE;
            // The next page starts after the rows shown, also after a refresh that failed.
            sinceid = String.valueOf(listInfo.size());
            getMyFollowList(userid,sinceid,limitid);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        }else {
            // With load-more off, the pull-up indicator is stopped right away.
            onLoad();
        }
    }

    /**
     * Called by refreshAdapter and by each gesture's timer, so it can run twice for one request;
     * the refresh time label gets fixed text meaning "just now".
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }



}
