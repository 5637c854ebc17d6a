/*
 * Shows the topics of one album as a paged, pull-to-refresh list and lets the user open a topic or
 * toggle its favorite flag. Each page request goes through getAlbumTopic, which sends limit, the
 * sinceid cursor and the album id to ApiTopic. A non-empty result is copied into the data buffer
 * and a GET_DATA_MSG goes to handler, whose refreshAdapter call moves the buffer into topicInfo,
 * the list the adapter shows. requestType must be set before each request, because refreshAdapter
 * reads it only when the response arrives, to choose between replacing and appending. sinceid and
 * disableLoadMore carry paging state between calls, and favorite changes and detail-page results
 * are written back into topicInfo by position.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.norvozo.high.adapter.ChannelAdapter;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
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
 * Registers itself as the list's listener, so XPullCommonListView calls onRefresh and onLoadMore
 * below.
 */
public class TopicAlbumActivity extends Activity implements XPullCommonListView.IXListViewListener {

    /**
     * 未登入返回码
     */
    private static final int NOT_LOGIN_VALIDATE_VALUE = -20;
    /**
     * 是否禁用加载更多标识值
     */
    private boolean disableLoadMore = false;

    /**
     * Rows the adapter shows; refreshAdapter replaces or extends it, and the click, favorite and
     * result handlers index into it by position.
     */
    private List<GetTopic> topicInfo = null;
    /**
     * Buffer that holds the last non-empty page parsed in getAlbumTopic until handler merges it
     * into topicInfo.
     */
    private List<GetTopic> data = null;
    private XPullCommonListView listview;
    private ChannelAdapter adapter;
    private Handler mHandler;
    private Context mContext;
    /**
     * Read by refreshAdapter when a page arrives, so it must be set before getAlbumTopic is
     * called.
     */
    private int requestType = REFRESH_TYPE; //  0刷新、1加载更多
    private static final int REFRESH_TYPE = 0; // 刷新
    private static final int LOADMORE_TYPE = 1; // 加载更多
    /**
     * Paging cursor sent with each request; onRefresh resets it to "0", and after each merged page
     * it becomes the id of the last row in topicInfo, so the next load-more continues after that
     * row.
     */
    private String sinceid = "0";// 响应列表中最早的一条id
    /**
     * Index into topicInfo of the row opened in TopicDetailsActivity, kept so onActivityResult can
     * replace that row; null until a row is clicked.
     */
    private Integer clickPosition = null;//点击条目
    /**
     * Page size; a page shorter than this turns load-more off, e.g. a 20-row page keeps it on
     * while a 7-row page turns it off.
     */
    private Integer limit = 20; // 每次请求的个数
    public static final int REQUEST_TOPIC_REPLY_CODE = 100;
    /**
     * Holds the most recently created instance, assigned in onCreate.
     */
    public static TopicAlbumActivity topicAlbumActivity = null;
    private String topic_album_id = "";
    private String topic_album_title = "";

    /**
     * Overlay holding the spinner (loading) and tips, which is shown when a page comes back empty.
     */
    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;
    @ViewInject(R.id.loading)
    private ImageView loading;
    @ViewInject(R.id.tips)
    private TextView tips;
    @ViewInject(R.id.logo)
    private ImageView logo;

    @ViewInject(R.id.header_title)
    private TextView header_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_topic_album_list);
        mContext = this;
        // Fills the @ViewInject fields; it must run after setContentView and before header_title
        // or the other injected views are used below.
        ViewUtils.inject(this);

        topicAlbumActivity = TopicAlbumActivity.this;

        listview = (XPullCommonListView) findViewById(R.id.list_view);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);

        //接收传来的专辑id和专辑标题
        Intent intent = getIntent();

        // getStringExtra returns null for a missing extra; the id is sent unchanged with every
        // page request.
        topic_album_id = intent.getStringExtra("topic_album_id");
        topic_album_title = intent.getStringExtra("topic_album_title");
        header_title.setText(topic_album_title);

        mHandler = new Handler();
        topicInfo = new ArrayList<GetTopic>();
        data = new ArrayList<GetTopic>();

        // topicInfo is handed to the adapter here, and each later change to that list is followed
        // by notifyDataSetChanged. Each callback ignores rapid repeat taps and sends logged-out
        // users to the login options screen instead of acting.
        adapter = new ChannelAdapter(mContext, R.id.list_view, topicInfo, new ChannelAdapter.OnButtonClickListener() {
            @Override
            public void onAvatarClick(User user, boolean isMyFollow) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!HighApplication.getInstance().isLogin()) {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    } else {
                        Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                        uIntent.putExtra("user", user);
                        uIntent.putExtra("isMyFollow", isMyFollow);
                        startActivity(uIntent);
                    }
                }
            }

            @Override
            public void onCollectOnClick(int position, String topicid) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!HighApplication.getInstance().isLogin()) {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    } else {
                        removeFavoriteTopic(topicid, position);
                    }
                }
            }

            @Override
            public void onCollectOffClick(int position, String topicid) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!HighApplication.getInstance().isLogin()) {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    } else {
                        addFavoriteTopic(topicid, position);
                    }
                }
            }
        });
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is not mapped to a topic; other positions are shifted down by one, so
                // tapping position 3 opens topicInfo index 2.
                if (!CommonUtils.isFastDoubleClick() && position != 0) {

                    clickPosition = position - 1;
                    // Rows whose reply count equals NOT_LOGIN_VALIDATE_VALUE (-20) do not open the
                    // detail page.
                    if (topicInfo.get(clickPosition).getReply_count() != NOT_LOGIN_VALIDATE_VALUE) {
                        // 跳转到观点回复页面
                        Intent intent = new Intent(mContext, TopicDetailsActivity.class);
                        intent.putExtra("topicID", topicInfo.get(clickPosition).getTopic().getId());
                        intent.putExtra("topicUserId", topicInfo.get(clickPosition).getOwner().getId());
                        intent.putExtra("topicNickName", topicInfo.get(clickPosition).getOwner().getNickname());
                        intent.putExtra("topicContent", topicInfo.get(clickPosition).getTopic().getContent());
                        intent.putExtra("isFavorite", topicInfo.get(clickPosition).isIs_favorite());
                        // Started for result so onActivityResult can replace this row with the
                        // topic the detail page sends back.
                        startActivityForResult(intent, REQUEST_TOPIC_REPLY_CODE);
                    }
                }
            }
        });
        // Initial state: the overlay shows a spinning loading icon with tips hidden until the
        // first response arrives.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the rotation speed constant rather than easing at each turn.
        operatingAnim.setInterpolator(lin);

        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);
        // The first load is a refresh, so refreshAdapter replaces topicInfo with the first page.
        requestType = REFRESH_TYPE;
        getAlbumTopic();

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    /**
     * The only message type handler acts on; any other message is ignored.
     */
    private static final int GET_DATA_MSG = 1;
    /**
     * Created during construction on the main thread, so handleMessage, and with it every page
     * merge into topicInfo, runs on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == GET_DATA_MSG) {
                // Moves the buffered page into topicInfo, then redraws the list and stops the
                // refresh and load-more indicators.
                refreshAdapter();
                adapter.notifyDataSetChanged();
                onLoad();
            }
        }
    };

    /**
     * Here data is the returned Intent, which hides the data field of the same name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //接收自定义键值
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TOPIC_REPLY_CODE:
                    // The result is dropped when no row was clicked or the detail page sent no
                    // topic.
                    if (clickPosition != null) {
                        GetTopic topic = (GetTopic) data.getSerializableExtra("topic");
                        if (topic != null) {
                            topicInfo.set(clickPosition, topic);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        sinceid = "0";//请求最新的数据
        getAlbumTopic();

        // Indicators stop after 2000 ms whether or not the response has arrived; a later response
        // also stops them through handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // After a short page has set disableLoadMore, no request is sent, yet the indicator still
        // stops after 2000 ms; a refresh that returns a full page turns load-more back on.
        if (!disableLoadMore) {// 是否禁用加载更多
            requestType = LOADMORE_TYPE;
            getAlbumTopic();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    /**
     * Called from the delayed runnables and from handler, so it may run twice for one request.
     */
    public void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
    }




    /**
     * 刷新适配器
     */
    private void refreshAdapter() {
        // An empty buffer leaves topicInfo and sinceid unchanged.
        if (data.size() > 0) {
            if (requestType == REFRESH_TYPE) {// 刷新

                if (data.size() > 0) {
                    // Refresh replaces all rows with the new page.
                    topicInfo.clear();
                    topicInfo.addAll(data);

                    // The cursor becomes the id of the last row, so the next load-more asks for
                    // topics after it; a null or empty id keeps the old cursor.
                    String lastTopicid = topicInfo.get(topicInfo.size() - 1).getTopic().getId();

                    if (lastTopicid != null && !lastTopicid.equals("")) {
                        sinceid = lastTopicid;
                    }
                }
            } else if (requestType == LOADMORE_TYPE) {// 加载更多

                // Load-more appends, e.g. 20 rows plus a page of 7 gives 27, then empties the
                // buffer.
                topicInfo.addAll(data);
                data.clear();
                String lastTopicid = topicInfo.get(topicInfo.size() - 1).getTopic().getId();

                if (lastTopicid != null && !lastTopicid.equals("")) {
                    sinceid = lastTopicid;
                }
            }
        }
    }

    /**
     * 请求专辑主题列表
     */
    private void getAlbumTopic() {

        // Without a network no request is made: the spinner stops, the overlay hides and a toast
        // is shown, leaving topicInfo as it was.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The callback decides whether to buffer a page for handler or only update the
            // overlay.
            ApiTopic.getTopicAlbumDetailsList(limit, sinceid, topic_album_id, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);

                    if (response.success()) {

                        // The response's data field is parsed as an array of GetTopic.
                        List<GetTopic> getTopics = JSON.parseArray(response.getData(), GetTopic.class);
                        int topicSize = getTopics.size();

                        if (topicSize > 0) {
                            data.clear();
                            data.addAll(getTopics);

                            // A page shorter than limit is treated as the last one.
                            if (topicSize < limit) {
                                disableLoadMore = true;
                            } else {
                                disableLoadMore = false;
                            }
                            // The merge is left to handler rather than done here; the spinner
                            // stops and the overlay hides right away.
                            Message message = Message.obtain();
                            message.what = GET_DATA_MSG;
                            handler.sendMessage(message);
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        } else {
                            // An empty page shows tips and hides the spinner but leaves the
                            // overlay, topicInfo and disableLoadMore as they were.
                            tips.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            loading.clearAnimation();
                        }
                    } else {

                        // Server-side failures pass the response's http code and message to
                        // CommonUtils.dueDisableToast, and the loading state is cleared.
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                }

                // A transport failure only clears the loading state; topicInfo is kept.
                @Override
                public void onFailure(HttpException e, String s) {
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * 收藏按钮状态改变
     */
    private void onCollectBtnChange(boolean isMyCollet, int position) {
        // position is the one captured when the request was sent, so the flag is set on whatever
        // row holds that index when the response arrives.
        topicInfo.get(position).setIs_favorite(isMyCollet);
        adapter.notifyDataSetChanged();
    }

    /**
     * 添加收藏
     */
    private void addFavoriteTopic(String topidId, final int position) {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The row's flag changes only after the server confirms; a transport failure reaches
            // the empty onFailure and leaves the button as it was.
            ApiSelf.addFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (response.success()) {
                        onCollectBtnChange(true, position);
                    } else {

                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                }
            });
        }
    }

    /**
     * 取消收藏
     */
    private void removeFavoriteTopic(String topidId, final int position) {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Mirrors addFavoriteTopic, clearing the flag only after the server confirms.
            ApiSelf.removeFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (response.success()) {
                        onCollectBtnChange(false, position);
                    } else {

                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                }
            });
        }
    }

    private void uploadErrorLog(String jsonData, String mobile_type) {
    }

}
