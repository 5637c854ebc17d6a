/*
 * Shows a paged list of recommended users with pull-to-refresh and load-more, and lets a logged-in
 * user open a profile or follow someone. getRecommends fetches up to limitid users at an offset;
 * its callback stores the page in data and posts GET_DATA_MSG. The handler then merges data into
 * listInfo, the list the adapter shows, replacing it on a refresh or appending on load-more
 * according to requestType. isCanLoadMore, set from each page's size, decides whether onLoadMore
 * requests anything.
 */
package com.norvozo.high.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.UserPublishedActivity;
import com.norvozo.high.adapter.RecommentAdapter;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiUser;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

public class UserRecommentFragment extends Fragment implements XPullCommonListView.IXListViewListener{

    private Context mContext;

    private XPullCommonListView listview;

    private RecommentAdapter adapter;

    private View mView;

    /**
     * The adapter is built on this same list object, so it is changed in place with clear and
     * addAll and never reassigned.
     */
    private List<User> listInfo;

    private RelativeLayout no_data_layout;

    private TextView tips;

    private ImageView loading;

    private static final int GET_DATA_MSG = 1;

    private static final int REFRESH_TYPE = 0;

    private static final int LOADMORE_TYPE = 1;

    /**
     * Holds only the latest non-empty page from the server until the handler merges it into
     * listInfo.
     */
    private List<User> data;

    private int offset = 0;

    /**
     * Page size, and also the threshold for isCanLoadMore: a page shorter than this is taken as
     * the last.
     */
    private int limitid = 20;

    /**
     * Read only when the handler merges a page, so it has to be set before getRecommends is
     * called; its initial refresh value makes the first page fill the empty list.
     */
    private int requestType = REFRESH_TYPE;//0:刷新数据 1:加载更多数据

    /**
     * Row whose follow flag is set after a successful follow request.
     */
    private int currentPosition = 0;

    /**
     * Starts false, so load-more does nothing until a full page has arrived.
     */
    private boolean isCanLoadMore = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; the list and adapter are
     * updated here, after getRecommends posts GET_DATA_MSG.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case GET_DATA_MSG:
                    // The merge must come before notifyDataSetChanged so the list view redraws
                    // with the new rows.
                    refreshAdapter();
                    adapter.notifyDataSetChanged();
                    //停止刷新加载更多
                    onLoad();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mView = inflater.inflate(R.layout.activity_recomment_user,container,false);

        no_data_layout = (RelativeLayout)mView.findViewById(R.id.no_data_layout);

        tips = (TextView)mView.findViewById(R.id.tips);
        loading = (ImageView) mView.findViewById(R.id.loading);
        listview = (XPullCommonListView)mView.findViewById(R.id.list_view);

        //数据
        listInfo = new ArrayList<>();
        data = new ArrayList<>();

        //准备adapter
        adapter = new RecommentAdapter(mContext, R.id.list_view, listInfo,new RecommentAdapter.onClickListener() {
            @Override
            public void onItemClick(int position) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if(!HighApplication.getInstance().isLogin()){
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }else {
                        //跳转用户主页
                        Intent uIntent = new Intent(mContext,UserPublishedActivity.class);
                        // The row's User is passed as Serializable, so User has to implement
                        // Serializable.
                        uIntent.putExtra("user",listInfo.get(position));
                        uIntent.putExtra("isMyFollow",listInfo.get(position).isIs_my_follow());
                        startActivity(uIntent);
                    }
                }
            }

            @Override
            public void onFollowBtnClick(String userid, String followType,int position) {
                currentPosition = position;
                if (!CommonUtils.isFastDoubleClick()) {
                    if(!HighApplication.getInstance().isLogin()){
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }else {
                        // Only the "unfollow" value sends a follow request; any other followType
                        // does nothing here.
                        if(followType.equals("unfollow")){
                            followUser(userid);
                        }
                    }
                }
            }
        });

        //启用加载更多
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);

        listview.setAdapter(adapter);

        // The empty-state layout stays visible with the spinner until the first response hides it
        // or shows the tips text instead.
        no_data_layout.setVisibility(View.VISIBLE);

        //启动动画
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);

        // First page: offset 0, limit 20, with requestType still REFRESH_TYPE.
        getRecommends(offset, limitid);

        return mView;
    }

    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        offset = 0;
        getRecommends(offset, limitid);

        // Stops the refresh indicator after 2 seconds whatever the request does, in addition to
        // the stop the handler does when data arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // With no further page expected, the load-more footer is just stopped without a request.
        if(!isCanLoadMore){
            onLoad();
        }else{
            requestType = LOADMORE_TYPE;
            // Example: with 40 rows shown, the next request is offset 40, limit 20, and the result
            // is appended.
            offset = listInfo.size();
            getRecommends(offset, limitid);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 停止刷新
                    onLoad();
                }
            }, 2000);
        }
    }

    public void onLoad() {
        // 停止刷新和加载更多
        listview.stopRefresh();
        listview.stopLoadMore();
    }

    private void refreshAdapter() {
        // An empty data list leaves the shown rows untouched.
        if(data.size()>0){
            if(requestType == REFRESH_TYPE){
                listInfo.clear();
                listInfo.addAll(data);
            }else{
                listInfo.addAll(data);
            }
        }
    }

    /**
     * Without a network connection no request is made; the spinner stops, the empty-state layout
     * is hidden and a toast shown.
     */
    private void getRecommends(int offset, int limit) {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiUser.getRecommends(offset, limit, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                if(response.success()){
                    List<User> recommentList = JSON.parseArray(response.getData(), User.class);
                    // Example: with limitid 20, a page of 20 users allows another load-more, a
                    // page of 7 ends it.
                    if(recommentList.size()<limitid){ //没有更多了
                        isCanLoadMore = false;
                    }else{
                        isCanLoadMore = true;
                    }
                    if(recommentList.size()>0){
                        // Cleared first so data holds only this page when the handler merges it.
                        data.clear();
                        data.addAll(recommentList);
                        Message message = Message.obtain();
                        message.what = GET_DATA_MSG;
                        handler.sendMessage(message);
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }else{
                        // Empty page: the empty-state layout stays with the tips text shown and
                        // the spinner hidden; on a refresh the old rows remain.
                        tips.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        loading.clearAnimation();
                    }
                }else {
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                // On a network failure the spinner stops and the empty layout is hidden, with no
                // message.
                loading.clearAnimation();
                no_data_layout.setVisibility(View.GONE);
            }
        });
    }

    private void onFollowBtnChange(boolean isMyFollow){
        // The flag is set on the row at currentPosition and the list redrawn; an empty list is
        // skipped.
        if (listInfo.size()>0){
            listInfo.get(currentPosition).setIs_my_follow(isMyFollow);
            adapter.notifyDataSetChanged();
        }
    }

    private void followUser(String userid) {
        // Captured now because another tap can change currentPosition before the reply arrives;
        // the success path restores it so the tapped row is the one marked followed.
        final int position = currentPosition;
        ApiSelf.followUser(userid, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                if(response.success()){
                    currentPosition = position;
                    onFollowBtnChange(true);
                    Toast.makeText(mContext,response.getMessage(),Toast.LENGTH_SHORT).show();
                }else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {

            }
        });
    }
}
