/*
 * Lists the current user's own topics with pull-to-refresh and pull-up paging, using the id of the
 * last shown topic as the cursor. onCreate starts a spinning loading image and calls
 * getUserTopics; onRefresh and onLoadMore only set requestType and call it too. getUserTopics
 * sends "" for a refresh or sinceid for a load-more through ApiTopic.downloadTopics, and its
 * callback stages a non-empty page in data for refreshAdapter to replace or append to topicData.
 * Only refreshAdapter and an empty refresh answer move the cursor. Tapping a row opens
 * TopicDetailsActivity with that topic's id, owner id, nickname and content.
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
import com.norvozo.high.adapter.MyPublishedAdapter;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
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
 * Registered as the list's pull listener in onCreate, so pull gestures arrive at onRefresh and
 * onLoadMore.
 */
public class MyPublishedActivity extends Activity implements XPullCommonListView.IXListViewListener {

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
    private MyPublishedAdapter adapter;
    //数据
    private List<GetTopic> topicData;
    /**
     * A staging buffer holding the latest non-empty page until refreshAdapter copies it into
     * topicData, which the adapter renders.
     */
    private List<GetTopic> data;
    //常量
    private static final int REFRESH_TYPE = 0;
    private static final int LOADMORE_TYPE = 1;
    private Context mContext;
    private Handler mHandler;
    //类型
    private int requestType = REFRESH_TYPE;
    /**
     * Page size as a string; the callback parses it with Integer.parseInt, so it has to stay
     * numeric.
     */
    private String limitid = "20";
    /**
     * Cursor for the next page: the id of the last topic shown. It is "" for the first page; a
     * refresh asks with "" and leaves it until its answer comes.
     */
    private String sinceid = "";
    /**
     * The current user's id, read once in onCreate and sent with every page request.
     */
    private String userID = "";
    /**
     * Set by a short or empty page; while set, onLoadMore sends nothing and only stops the
     * indicator.
     */
    private boolean disableLoadMore = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_my_published);
        ViewUtils.inject(this);
        mContext = this;
        mHandler = new Handler();
        userID = HighApplication.getInstance().getCurrentUserId();
        data = new ArrayList<>();
        topicData = new ArrayList<>();
        adapter = new MyPublishedAdapter(this, R.id.list_view, topicData);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long l) {
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }else if(position == 0){
                    // Position 0 is ignored and the rest are shifted by one, so position 4 opens
                    // topicData.get(3).
                    return;
                }else{
                    Intent intent = new Intent(mContext, TopicDetailsActivity.class);
                    // Passes four separate fields rather than the GetTopic itself: topic id and
                    // content, owner id and nickname.
                    intent.putExtra("topicID", topicData.get(position-1).getTopic().getId());
                    intent.putExtra("topicUserId", topicData.get(position-1).getOwner().getId());
                    intent.putExtra("topicNickName", topicData.get(position-1).getOwner().getNickname());
                    intent.putExtra("topicContent", topicData.get(position-1).getTopic().getContent());
                    startActivity(intent);
                }
            }
        });

        //加载帖子
        no_data_layout.setVisibility(View.VISIBLE);
        //加载动画
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);
        // requestType starts as REFRESH_TYPE, so this first request is sent with an empty cursor.
        getUserTopics();
    }


    //添加到listview
    private void refreshAdapter(int type){
        // The callback only calls this with a non-empty page, so the cursor always has a row to
        // read from here.
        if (data.size() > 0 ) {
            if (type == REFRESH_TYPE) {
                topicData.clear();
            }
            topicData.addAll(data);
            //获取last_id
            String lastid = topicData.get(topicData.size()-1).getTopic().getId();
            // A null or empty last id keeps the previous cursor, so the next pull-up does not fall
            // back to asking for the first page.
            if (lastid == null || lastid.equals("")) {
                //不更新sinceid
            }else{
                sinceid = lastid;
            }
            adapter.notifyDataSetChanged();
            onLoad();
        }
    }

    private void getUserTopics() {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each answer is handled as the kind of request it answers.
        final int type = requestType;
        // The sent cursor is captured in since so the callback can compare it with the field when
        // the answer arrives.
        final String since = type == REFRESH_TYPE ? "" : sinceid;
        ApiTopic.downloadTopics(userID, limitid, since, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                // A load-more answer is dropped once a refresh has moved the cursor from it.
                if (type == LOADMORE_TYPE && !since.equals(sinceid)) {
                    return;
                }
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    List<GetTopic> getTopics = JSON.parseArray(response.getData(), GetTopic.class);
                    int topicSize = getTopics.size();
                    if (topicSize > 0 ) {
                        data.clear();
                        data.addAll(getTopics);
                        // A page shorter than limitid counts as the last: with limitid "20", 7
                        // topics set disableLoadMore and exactly 20 clear it.
                        if (topicSize < Integer.parseInt(limitid)) {
                            disableLoadMore = true;
                        }else {
                            disableLoadMore = false;
                        }
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                        // Gets the type captured at send time, since a later gesture may have
                        // changed requestType while this request was in flight.
                        refreshAdapter(type);
                    }else{
                        // An empty page also turns load-more off, so later pull-ups send no
                        // request; on a refresh it also empties the list.
                        disableLoadMore = true;
                        if (type == REFRESH_TYPE) {
                            topicData.clear();
                            // After an empty refresh the cursor is reset too, and load-more stays
                            // off until a refresh brings back a full page.
                            sinceid = "";
                            adapter.notifyDataSetChanged();
                        }
                        tips.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        loading.clearAnimation();
                    }
                } else {
                    // A server-side failure shows a toast from the returned code and message;
                    // topics and cursor are left as they were.
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure only stops the spinner and hides the layout, leaving the
                // list and cursor as they were.
                loading.clearAnimation();
                no_data_layout.setVisibility(View.GONE);

            }
        });
    }


    //下拉刷新
    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        // The cursor is not cleared here; getUserTopics sends "" for a refresh by itself.
        getUserTopics();
        // Stops the indicators after two seconds whether or not an answer came, so they do not
        // keep running after a failure or when no request was sent.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }
    //上拉加载
    @Override
    public void onLoadMore() {
        if(false == disableLoadMore){
            requestType = LOADMORE_TYPE;
            // Sends the current cursor, the id of the last topic shown.
            getUserTopics();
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
     * Called by refreshAdapter and by each gesture's timer; the refresh time label gets fixed text
     * meaning "just now".
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }



}
