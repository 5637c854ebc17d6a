/*
 * Shows the favorite topics in a pull-to-refresh list and pages through them from the server,
 * using a since-id cursor and a page size. onCreate wires up the adapter callbacks and item
 * clicks, shows a spinner, then calls onRefresh. onRefresh and onLoadMore set requestType and call
 * getFavoriteTopic. Its callback puts each page into data, and refreshAdapter then replaces or
 * extends topicData. Favorite toggles change the row first through onCollectBtnChange and only
 * then call the server. The sinceid, requestType and disableLoadMore fields are shared by these
 * steps and must be set before each fetch.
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
import com.norvozo.high.adapter.FavoriteTopicAdapter;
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

public class FavoriteTopicActivity extends Activity implements XPullCommonListView.IXListViewListener {
    /**
     * Tells refreshAdapter and the empty-result branch whether to replace topicData (refresh) or
     * append to it (load more).
     */
    private static final int REFRESH_TYPE = 0x0;
    private static final int LOADMORE_TYPE = 0x1;
    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;
    @ViewInject(R.id.loading)
    private ImageView loading;
    @ViewInject(R.id.tips)
    private TextView tips;
    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;
    /**
     * Paging cursor, the id of the last topic shown. onRefresh sets it to null, which
     * getFavoriteTopic turns into an empty string before the request.
     */
    private String sinceid = "";
    /**
     * Page size, kept as a string for the API. It is also parsed with Integer.parseInt to spot a
     * short last page, so it must stay numeric or parsing throws NumberFormatException.
     */
    private String limitid = "20";
    private Context mContext;
    private Handler mHandler;
    private FavoriteTopicAdapter adapter;
    /**
     * Holds only the latest non-empty page received. It is cleared and refilled on each such
     * response before being merged into topicData.
     */
    private List<GetTopic> data;
    /**
     * Backing list handed to the adapter, so changing it and calling notifyDataSetChanged updates
     * the rows.
     */
    private List<GetTopic> topicData;
    private int requestType = REFRESH_TYPE;
    /**
     * Set once a page comes back shorter than limitid or empty. onLoadMore then only closes the
     * footer and sends no request.
     */
    private boolean disableLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_favorite_topic);
        mContext = this;
        // Fills the @ViewInject fields. It must run after setContentView and before any of those
        // views is used below.
        ViewUtils.inject(this);
        mHandler = new Handler();

        data = new ArrayList<GetTopic>();
        topicData = new ArrayList<GetTopic>();
        adapter = new FavoriteTopicAdapter(this, R.id.list_view, topicData, new FavoriteTopicAdapter.OnButtonClickListener() {
            @Override
            public void onAvatarClick(User user, boolean isMyFollow) {
                // Each callback ignores rapid repeat taps through isFastDoubleClick, so one tap
                // cannot start two screens or requests.
                if (!CommonUtils.isFastDoubleClick()) {
                    Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                    uIntent.putExtra("user", user);
                    uIntent.putExtra("isMyFollow", isMyFollow);
                    startActivity(uIntent);
                }
            }

            @Override
            public void onCollectOnClick(int position, String topicid) {
                if (!CommonUtils.isFastDoubleClick()) {
                    // A guest is sent to the login screen instead of toggling the favorite.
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
        listView.setAdapter(adapter);
        // 设置上拉刷新
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped and the rest are shifted by one, so list position n maps
                // to topicData index n-1. For example, tapping position 3 opens topicData.get(2).
                if (!CommonUtils.isFastDoubleClick() && position != 0) {
                    Intent intent = new Intent(mContext, TopicDetailsActivity.class);
                    intent.putExtra("topicID", topicData.get(position - 1).getTopic().getId());
                    intent.putExtra("topicUserId", topicData.get(position - 1).getOwner().getId());
                    intent.putExtra("topicNickName", topicData.get(position - 1).getOwner().getNickname());
                    intent.putExtra("topicContent", topicData.get(position - 1).getTopic().getContent());
                    startActivity(intent);

                }
            }
        });

        // Until the first page arrives, the empty-state layout is shown with the rotating spinner
        // and the tips text hidden.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);

        // Loads the first page as a refresh.
        onRefresh();
    }


    private void refreshAdapter() {
        // An empty data list leaves topicData, the cursor and the header untouched.
        if (data.size() > 0) {
            if (requestType == REFRESH_TYPE) {
                topicData.clear();
            }
            topicData.addAll(data);
            // The cursor moves to the last topic now held. For example, after two full pages of
            // 20, sinceid becomes the id at index 39. A null or empty id keeps the previous
            // cursor.
            String lastid = topicData.get(topicData.size() - 1).getTopic().getId();
            if (lastid != null && !lastid.equals("")) {
                sinceid = lastid;
            }

            adapter.notifyDataSetChanged();
            // Stops the header and footer at once instead of waiting for the delayed onLoad.
            onLoad();
        }
    }

    private void getFavoriteTopic() {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Covers the null set by onRefresh so the first-page request sends an empty cursor.
            if (sinceid == null)
                sinceid = "";
            ApiTopic.getFavoriteTopicList(sinceid, limitid, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (response.success()) {
                        List<GetTopic> getTopic = JSON.parseArray(response.getData(), GetTopic.class);

                        int topicSize= getTopic.size();
                        if (topicSize > 0) {
                            data.clear();
                            data.addAll(getTopic);
                            // With limitid "20", a page of 12 gives 12 < 20 and disables
                            // load-more. A page of exactly 20 keeps it enabled, and if the next
                            // page is empty, the else branch disables it.
                            if (topicSize < Integer.parseInt(limitid)) {
                                disableLoadMore = true;
                            } else {
                                disableLoadMore = false;
                            }
                            refreshAdapter();
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        }else {
                            // With an empty result, the tips text replaces the spinner and
                            // no_data_layout stays visible. A refresh also drops the topics shown.
                            disableLoadMore = true;
                            if (requestType == REFRESH_TYPE) {
                                topicData.clear();
                                adapter.notifyDataSetChanged();
                            }
                            tips.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            loading.clearAnimation();
                        }
                    } else {
                        // On a server-side failure the message goes to
                        // CommonUtils.dueDisableToast, the spinner stops and the empty-state
                        // layout is hidden, leaving the list as it was.
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());

                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A transport failure stops the spinner, hides the empty-state layout and
                    // shows the same toast as having no network.
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                    Toast.makeText(mContext, R.string.network_isnot_available,
                            Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * The position here indexes topicData directly, with no offset as in item clicks. It is read
     * as the adapter's row index.
     */
    private void onCollectBtnChange(boolean isMyCollet, int position) {
        topicData.get(position).setIs_favorite(isMyCollet);
        adapter.notifyDataSetChanged();
    }

    private void addFavoriteTopic(String topidId, final int position) {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();

        } else {
            // The favorite flag is flipped before the request is sent, so the button changes
            // immediately. A failed response is reported with a toast; a network failure flips
            // the flag back.
            onCollectBtnChange(true, position);
            ApiSelf.addFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (!response.success()) {
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Only a transport failure undoes the flip. A server-reported failure leaves
                    // the button showing the new state.
                    onCollectBtnChange(false, position);
                }
            });

        }
    }

    private void removeFavoriteTopic(String topidId, final int position) {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();

        } else {
            // Works like addFavoriteTopic: the flag is cleared before the request and set back
            // only if the request fails in transport.
            onCollectBtnChange(false, position);
            ApiSelf.removeFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (!response.success()) {
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    onCollectBtnChange(true, position);
                }
            });

        }
    }

    @Override
    public void onRefresh() {
        requestType = REFRESH_TYPE;
        // Resets the cursor so the fetch starts from the first page again. requestType is set
        // first so the result replaces topicData.
        sinceid = null;
        getFavoriteTopic();
        // Closes the header after two seconds whatever the response. The empty-result, error and
        // no-network paths never call onLoad themselves.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // While load-more is enabled it fetches the next page after sinceid and closes the footer
        // two seconds later. Otherwise it just closes the footer.
        if(!disableLoadMore) {
            requestType = LOADMORE_TYPE;
            getFavoriteTopic();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        }else{
            onLoad();
        }
    }

    /**
     * Stops both the pull-down header and the load-more footer and sets the refresh time label to
     * fixed text. It can safely run more than once per fetch.
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }
}
