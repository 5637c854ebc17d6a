/*
 * Lists topics with their replies in a pull-to-refresh list, titled by the "topTitle" extra, and
 * fetches pages of limitid entries through ApiTopic.downloadMyAllReplys. The callback copies each
 * page into data, and refreshAdapter moves it into listInfo, which backs the adapter, and advances
 * sinceid. onRefresh clears sinceid while onLoadMore keeps it, and each sets requestType before
 * calling getUserReplys. Tapping a row opens the topic's details, and tapping a name opens that
 * user's UserPublishedActivity.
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
import com.norvozo.high.adapter.UserReplyAdapter;
import com.norvozo.high.model.User;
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

public class UserReplyActivity extends Activity implements XPullCommonListView.IXListViewListener {
    private Context mContext;
    private Handler mHandler;

    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;
    @ViewInject(R.id.no_data_layout) private RelativeLayout no_data_layout;
    @ViewInject(R.id.loading) private ImageView loading;
    @ViewInject(R.id.top_title) private TextView top_title;
    @ViewInject(R.id.tips) private TextView tips;

    private static final int REFRESH_TYPE = 0;
    private static final int LOADMORE_TYPE = 1;

    /**
     * Page size sent with each request and parsed to detect the last page; a page with fewer
     * entries disables load-more.
     */
    private String limitid = "20";
    /**
     * Empty on the first request and after onRefresh; after each page it holds the id of the first
     * reply of the last listed topic.
     */
    private String sinceid = "";

    /**
     * data holds only the latest page, while listInfo is the list the adapter shows and
     * accumulates pages.
     */
    private List<GetTopic> data,listInfo;
    private UserReplyAdapter adapter;

    /**
     * refreshAdapter reads this field when the answer arrives, so its value then decides whether
     * the page replaces listInfo or is appended.
     */
    private int requestType = REFRESH_TYPE;
    private boolean disableLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HighApplication.getInstance().addActivity(this);

        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

        setContentView(R.layout.activity_user_footprint);

        ViewUtils.inject(this);

        mContext = this;
        mHandler = new Handler();

        String topTitle = getIntent().getStringExtra("topTitle");
        top_title.setText(topTitle);

        listInfo = new ArrayList<GetTopic>();
        data = new ArrayList<GetTopic>();

        // Only a name click acts: it passes "user" and "isMyFollow", the extras
        // UserPublishedActivity reads to fill its header and follow button.
        adapter = new UserReplyAdapter(this,R.id.list_view,listInfo,new UserReplyAdapter.IOnMenuClickListener() {
            @Override
            public void onOoClick() {
                if(CommonUtils.isFastDoubleClick())return;
            }
            @Override
            public void onXxClick() {
                if(CommonUtils.isFastDoubleClick())return;
            }
            @Override
            public void onNameClick(User user,boolean isMyFollow) {
                if(CommonUtils.isFastDoubleClick())return;
                Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                uIntent.putExtra("user",user);
                uIntent.putExtra("isMyFollow",isMyFollow);
                startActivity(uIntent);
            }
        });
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(CommonUtils.isFastDoubleClick())return;
                if(position == 0)return;//0为空行
                Intent intent = new Intent(mContext,TopicDetailsActivity.class);
                // Position 0 is the list header, so position n reads listInfo index n-1.
                intent.putExtra("topicID",listInfo.get(position-1).getTopic().getId());
                intent.putExtra("topicUserId",listInfo.get(position-1).getOwner().getId());
                intent.putExtra("topicNickName",listInfo.get(position-1).getOwner().getNickname());
                intent.putExtra("topicContent",listInfo.get(position-1).getTopic().getContent());
                startActivity(intent);
            }
        });

        // Initial state: placeholder visible with the spinner running, and tips hidden until an
        // empty answer.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);

        getUserReplys();
    }

    /**
     * Skips empty pages; otherwise it replaces listInfo on a refresh or appends on load-more, then
     * moves the cursor and closes the header and footer.
     */
    private void refreshAdapter(){
        if(data.size() > 0){

            if(requestType == REFRESH_TYPE)listInfo.clear();//下拉刷新，清空数据
            listInfo.addAll(data);

            // The cursor comes from the first reply of the last topic; if that topic has no
            // replies, sinceid keeps its previous value.
            if(listInfo.get(listInfo.size()-1).getReplys().size() > 0)
                sinceid = listInfo.get(listInfo.size()-1).getReplys().get(0).getId();

            adapter.notifyDataSetChanged();
            onLoad();
        }
    }

    /**
     * 网络请求输出UserReply列表
     */
    private void getUserReplys(){
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the current sinceid, which onRefresh has already cleared for a refresh.
        ApiTopic.downloadMyAllReplys(
                limitid,
                sinceid,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                        if(response.success()) {
                            List<GetTopic> getTopics = JSON.parseArray(response.getData(),GetTopic.class);

                            if(getTopics.size() > 0){
                                data.clear();
                                data.addAll(getTopics);
                                // With limitid "20", a page of 15 marks the last page and a page
                                // of 20 keeps load-more on.
                                if(getTopics.size() < Integer.parseInt(limitid)){
                                    disableLoadMore = true;
                                }else {
                                    disableLoadMore = false;
                                }
                                loading.clearAnimation();
                                no_data_layout.setVisibility(View.GONE);
                                refreshAdapter();
                            }else {
                                // An empty answer shows tips and stops the spinner; listInfo is
                                // left as it was, on a refresh too.
                                disableLoadMore = true;
                                tips.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                loading.clearAnimation();
                            }
                        } else {
                            // The server's http code and message choose the toast, and the spinner
                            // and placeholder are cleared.
                            CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure only stops the spinner and hides the placeholder.
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        // Clearing the cursor makes the next request start again from the beginning of the list.
        sinceid = "";
        getUserReplys();
        // Closes the header after 2 seconds even when no answer has come.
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
            getUserReplys();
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
     * Stops both the header and the footer, whichever is active, and sets the refresh time label.
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

}
