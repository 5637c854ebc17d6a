/*
 * Shows a pull-to-refresh timeline of topics in an XListView backed by topicInfo. New topics are
 * fetched in batches into the staging list data and released one per pull, and older topics are
 * fetched after sinceid into oldData and appended at the bottom. Both paths end in a message to
 * handler, which calls refreshAdapter, redraws the list, closes the loading dialog once and stops
 * the list's indicators. After a new-topics message, a signed-in user also triggers an
 * older-topics fetch. Signed-out users get a welcome item flagged by reply count -20, which cannot
 * be opened, and their avatar and favourite taps lead to the login screen.
 */
package com.norvozo.high.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.activity.LoginOptionsActivity;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.activity.UserPublishedActivity;
import com.norvozo.high.adapter.ChannelAdapter;
import com.norvozo.high.model.Topic;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.RadiusDialog;
import com.norvozo.high.widget.XListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

public class ChannelFragment extends Fragment implements XListView.IXListViewListener {
    //Http请求send msg,handler send msg,dialog close
    private static final int GET_DATA_MSG = 1;
    private static final int GET_LOAD_MORE_DATA_MSG = 2;
    /**
     * Values for requestType, not message codes. They decide which buffer refreshAdapter consumes.
     */
    private static final int LOADMORE_TYPE = 1;
    private static final int REFRESH_TYPE = 0;
    public static final int REQUEST_TOPIC_REPLY_CODE = 100;
    /**
     * Stored as the reply count of the signed-out welcome item, so the item-click listener can
     * recognise that item and ignore it.
     */
    private static final int NOT_LOGIN_VALIDATE_VALUE = -20;
    /**
     * Overwritten in each onCreateView with the fragment whose view was built most recently.
     */
    public static ChannelFragment channelFragment = null;
    private View mView;
    private Context mContext;
    private XListView listview;
    private ChannelAdapter adapter;
    /**
     * Used only for delayed runnables. Messages go to the separate handler field below.
     */
    private Handler mHandler;

    //refresh or load more data list
    private List<GetTopic> topicInfo = null;
    /**
     * Staging list. New topics are copied here first, and refreshAdapter later moves items into
     * topicInfo, which backs the adapter.
     */
    private List<GetTopic> data = null;
    //older topics from getOldTopic, kept apart so that the new topics buffered in data stay
    private List<GetTopic> oldData = new ArrayList<>();
    /**
     * Set to REFRESH_TYPE by refresh and to LOADMORE_TYPE by onLoadMore and by a non-empty
     * getOldTopic response. It is read when the next handler message runs.
     */
    private int requestType = REFRESH_TYPE;

    private boolean disableLoadMore = false;
    /**
     * Id of the last topic in topicInfo, passed to getOldTopics so the next page starts after it.
     * It stays null until refreshAdapter finds a non-empty id.
     */
    private String sinceid = null;
    //new topics per request
    private Integer limit = 3;
    //login get more data && oldtopics
    private Integer oldTopicLimit = 10;

    //click to view the topic details
    private Integer clickPosition = null;
    /**
     * Lets the first REFRESH message skip inserting a topic while a signed-out user sees only the
     * welcome item.
     */
    private boolean firstLoad = true;
    private boolean isFirstLoadThisFragment = false;
    //是否dialog已经关闭，以免重复调用close
    private boolean dialogIsClose = false;
    private RadiusDialog radiusdialog;
    private ImageView loading = null;

    //receive get http request response and notify adapter to update.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent with a one-second delay by RefreshOnGetNewData, whether or not the fetch
            // returned topics.
            if (msg.what == GET_DATA_MSG) {
                refreshAdapter();
                adapter.notifyDataSetChanged();
                if (!dialogIsClose) {
                    closeDialog();
                    dialogIsClose = true;
                }
                onLoad();
                //登录了就获取旧消息，否则不获取
                if (HighApplication.getInstance().isLogin()) {
                    // This chains an older-topics request after every new-topics message. A
                    // non-empty answer switches requestType to LOADMORE_TYPE and sends
                    // GET_LOAD_MORE_DATA_MSG.
                    getOldTopic();
                }
            } else if (msg.what == GET_LOAD_MORE_DATA_MSG) {
                refreshAdapter();
                adapter.notifyDataSetChanged();
                if (!dialogIsClose) {
                    closeDialog();
                    dialogIsClose = true;
                }
                onLoad();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Builds the list, the loading dialog, both buffers, the optional welcome item and the
        // adapter, in that order, and only then calls refresh. The lists must exist before the
        // adapter is given topicInfo.
        mView = inflater.inflate(R.layout.fragment_channel, container, false);
        mContext = getActivity();
        channelFragment = this;
        listview = (XListView) mView.findViewById(R.id.list_view);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);

        // The dialog goes up before the first fetch. Resetting dialogIsClose lets the first
        // handler message or error path close it exactly once.
        AlertDialog("正在加载中...", false);
        dialogIsClose = false;
        mHandler = new Handler();
        topicInfo = new ArrayList<>();
        data = new ArrayList<>();

        //没有登录则先设置一条欢迎记录
        if (!HighApplication.getInstance().isLogin()) {
            GetTopic firstTopic = new GetTopic();
            User owner = new User();
            owner.setAvatar("assets://ic_launcher.png");
            owner.setNickname("High！");
            owner.setLevel("9");
            firstTopic.setOwner(owner);
            Topic topic = new Topic();
            topic.setContent("欢迎来到High！");
            topic.setImage("assets://guide.png");
            firstTopic.setTopic(topic);
            //置为-20，标记这条是未登录的时候显示的记录
            firstTopic.setReply_count(NOT_LOGIN_VALIDATE_VALUE);
            // For a signed-out user, this welcome item stays first in topicInfo, and it is the
            // item that the firstLoad check in refreshAdapter looks for.
            topicInfo.add(firstTopic);
        }
        adapter = new ChannelAdapter(mContext, R.id.list_view, topicInfo,
                new ChannelAdapter.OnButtonClickListener() {

                    @Override
                    public void onAvatarClick(User user,boolean isMyFollow) {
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
                        if (!HighApplication.getInstance().isLogin()) {
                            startActivity(new Intent(mContext, LoginOptionsActivity.class));
                        } else {
                            removeFavoriteTopic(topicid, position);
                        }
                    }

                    @Override
                    public void onCollectOffClick(int position, String topicid) {
                        if (!HighApplication.getInstance().isLogin()) {
                            startActivity(new Intent(mContext, LoginOptionsActivity.class));
                        } else {
                            addFavoriteTopic(topicid, position);
                        }
                    }
                });
        listview.setAdapter(adapter);
        //send clickItem msg
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list header, so taps on it are ignored. For example, a tap at
                // position 3 opens topicInfo.get(2).
                if (!CommonUtils.isFastDoubleClick() && position != 0) {
                    //第0位为列表头部，所以位置减去1
                    clickPosition = position - 1;
                    // The welcome item carries NOT_LOGIN_VALIDATE_VALUE and opens nothing.
                    if (topicInfo.get(clickPosition).getReply_count() != NOT_LOGIN_VALIDATE_VALUE) {
                        Intent intent = new Intent(getActivity(),
                                TopicDetailsActivity.class);
                        intent.putExtra("topicID", topicInfo.get(clickPosition).getTopic().getId());
                        intent.putExtra("topicUserId", topicInfo.get(clickPosition).getOwner().getId());
                        intent.putExtra("topicNickName",topicInfo.get(clickPosition).getOwner().getNickname());
                        intent.putExtra("topicContent",topicInfo.get(clickPosition).getTopic().getContent());
                        intent.putExtra("isFavorite",topicInfo.get(clickPosition).isIs_favorite());
                        // clickPosition is kept so onActivityResult can replace this row with the
                        // topic the detail screen sends back.
                        startActivityForResult(intent, REQUEST_TOPIC_REPLY_CODE);
                    }
                }
            }
        });
        refresh();
        return mView;
    }

    /**
     * Inserts at the top of the shown list without touching data, oldData or sinceid.
     */
    public void addTopicItem(GetTopic topicItem) {
        topicInfo.add(0, topicItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * REFRESH moves only data.get(0) to the top on each call and leaves the rest buffered. With
     * limit 3, one fetch feeds three pulls, and only the fourth pull hits the network again.
     * LOADMORE appends the older topics of oldData and empties it.
     */
    private void refreshAdapter() {
        if (data.size() > 0 || oldData.size() > 0) {
            if (requestType == REFRESH_TYPE && data.size() > 0) {
                // While signed out with only the welcome item present, the first REFRESH message
                // inserts nothing and just clears firstLoad, so data.get(0) waits for the next
                // pull.
                if (topicInfo.size() == 1 && HighApplication.getInstance().isLogin() == false
                        && firstLoad) {
                    firstLoad = false;
                } else {
                    topicInfo.add(0, data.get(0));
                    data.remove(0);
                    // The welcome item's topic has no id set. While it is the last row, the null
                    // check keeps the previous sinceid.
                    String lastTopicid = topicInfo.get(topicInfo.size() - 1).getTopic().getId();
                    if (lastTopicid != null && !lastTopicid.equals("")) {
                        sinceid = lastTopicid;
                    }
                }
            } else if (requestType == LOADMORE_TYPE && oldData.size() > 0) {
                // oldData was already filtered in getOldTopic, so none of these topics is still
                // waiting in data.
                topicInfo.addAll(oldData);
                oldData.clear();
                String lastTopicid = topicInfo.get(topicInfo.size() - 1).getTopic().getId();
                if (lastTopicid != null && !lastTopicid.equals("")) {
                    sinceid = lastTopicid;
                }
            }
        }
    }

    /**
     * Goes to the network only when the buffer is empty. With limit 3, pulls one to three each
     * take one buffered topic, and the fourth pull fetches again.
     */
    private void refresh() {
        requestType = REFRESH_TYPE;
        if (data.size() > 0) {
            RefreshOnGetNewData();
        } else {
            getNewTopic();
        }
    }

    /**
     * With no network, it closes the dialog and shows a toast, but sends no message. After a pull,
     * only the two-second runnable in onRefresh then stops the indicator.
     */
    private void getNewTopic() {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            if (!dialogIsClose) {
                closeDialog();
                dialogIsClose = true;
            }
            Toast.makeText(mContext,
                    R.string.network_isnot_available, Toast.LENGTH_SHORT)
                    .show();
        } else {
            ApiTopic.getNewTopics(limit, new RequestCallBack<String>() {
                // Holds the raw body this callback received, so the catch block can upload exactly
                // what failed to parse.
                private String jsonData = "";

                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    try {
                        jsonData = objectResponseInfo.result;
                        HighResponse response = JSON.parseObject(objectResponseInfo.result,
                                HighResponse.class);
                        if (response.success()) {
                            List<GetTopic> getTopics = JSON.parseArray(response.getData(),
                                    GetTopic.class);
                            int topicSize = getTopics.size();
                            // An empty answer leaves any old buffer in data untouched, so
                            // RefreshOnGetNewData below may still release a topic.
                            if (topicSize > 0) {
                                data.clear();
                                data.addAll(getTopics);
                            } else {
                                Toast.makeText(mContext, "没有更多数据~", Toast.LENGTH_SHORT).show();
                            }
                            // Called for an empty answer too, so the handler still closes the
                            // dialog, stops the indicators and chains getOldTopic.
                            RefreshOnGetNewData();
                        } else {
                            if (!dialogIsClose) {
                                closeDialog();
                                dialogIsClose = true;
                            }
                            CommonUtils.dueDisableToast(response.getHttp_code(), mContext,
                                    response.getMessage());
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or applying the response closes the dialog and
                        // uploads the raw body, tagged with the device model.
                        if (!dialogIsClose) {
                            closeDialog();
                            dialogIsClose = true;
                        }
                        uploadErrorLog(jsonData, Build.MODEL, "http://api.app.example/api/topic" +
                                "/timeline_2_new");
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (!dialogIsClose) {
                        closeDialog();
                        dialogIsClose = true;
                    }
                    uploadErrorLog(jsonData, Build.MODEL, "http://api.app.example/api/topic" +
                            "/timeline_2_new");
                }
            });
        }
    }

    /*login*/
    private void getOldTopic() {
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (HighApplication.getInstance().isLogin()) {
                ApiTopic.getOldTopics(sinceid, oldTopicLimit, new RequestCallBack<String>() {
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        HighResponse response = JSON.parseObject(objectResponseInfo.result,
                                HighResponse.class);
                        if (response.success()) {
                            List<GetTopic> getTopics = JSON.parseArray(response.getData(),
                                    GetTopic.class);
                            int topicSize = getTopics.size();
                            if (topicSize > 0) {
                                // Buffered new topics that this page already holds are dropped.
                                for (GetTopic topic : getTopics) {
                                    // Walks data backwards so that removing index i never skips
                                    // the element that shifts into its place.
                                    for (int i = data.size() - 1; i >= 0; i--) {
                                        if (data.get(i).getTopic().getId().equals(topic.getTopic().getId())) {
                                            data.remove(i);
                                        }
                                    }
                                }
                                oldData.clear();
                                oldData.addAll(getTopics);
                                // Only a non-empty answer switches the mode. An empty one leaves
                                // requestType as it was, and no message is sent.
                                requestType = LOADMORE_TYPE;
                                RefreshLoadMoreData();
                            }
                        } else {
                            CommonUtils.dueDisableToast(response.getHttp_code(), mContext,
                                    response.getMessage());
                        }
                    }

                    // Failures are ignored. When the request came from onLoadMore, the list footer
                    // is stopped only by its two-second runnable.
                    @Override
                    public void onFailure(HttpException e, String s) {

                    }
                });
            }
        }
    }

    /**
     * 改变按钮点击后收藏图标的数据
     */
    private void onCollectBtnChange(boolean isMyCollet, int position) {
        // Sets the flag on the row at position and redraws, so the adapter reads the new favourite
        // state.
        topicInfo.get(position).setIs_favorite(isMyCollet);
        adapter.notifyDataSetChanged();
    }

    /**
     * 添加收藏
     */
    private void addFavoriteTopic(String topidId, final int position) {
        // The icon is not changed when offline, because the request is never sent.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The icon flips before the request, and a failed or rejected response turns it back.
            onCollectBtnChange(true, position);
            // The request is asynchronous, so the optimistic icon change above shows immediately.
            ApiSelf.addFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result,
                            HighResponse.class);
                    if (!response.success()) {
                        // A server rejection turns the icon back and hands the response code and
                        // message to CommonUtils.dueDisableToast.
                        onCollectBtnChange(false, position);
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext,
                                response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    onCollectBtnChange(false, position);
                }
            });
        }
    }

    /**
     * 取消收藏
     */
    private void removeFavoriteTopic(String topidId, final int position) {

        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Mirror of addFavoriteTopic. The icon switches off first and switches back on if the
            // request fails or is rejected.
            onCollectBtnChange(false, position);

            ApiSelf.removeFavoriteTopic(topidId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result,
                            HighResponse.class);
                    if (!response.success()) {
                        onCollectBtnChange(true, position);
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext,
                                response.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    onCollectBtnChange(true, position);
                }
            });
        }
    }

    /**
     * Fire-and-forget. Both callbacks are empty, so an upload failure is not reported. The device
     * model is appended to the request URL as a label.
     */
    private void uploadErrorLog(String jsonData, String mobile_type, String requestUrl) {
        ApiSelf.logUpload(jsonData, requestUrl + "_手机型号：" + mobile_type, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {

            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**接收回答后返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TOPIC_REPLY_CODE:
                    // In this method, data is the result Intent and shadows the staging-list
                    // field. The returned topic replaces the row the user last opened, and nothing
                    // changes when the extra is missing.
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
    /**
     * Waits one second, then sends GET_DATA_MSG through handler. Both fetch callbacks reach the
     * list only by this route.
     */
    private void RefreshOnGetNewData() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = GET_DATA_MSG;
                handler.sendMessage(msg);
            }
        }, 1000);
    }

    /**
     * Sends the message immediately, with no delay.
     */
    private void RefreshLoadMoreData() {
        Message msg = Message.obtain();
        msg.what = GET_LOAD_MORE_DATA_MSG;
        handler.sendMessage(msg);
    }

    /**
     * Starts a refresh, and after two seconds stops the indicators in any case, covering paths
     * that send no handler message, such as no network.
     */
    @Override
    public void onRefresh() {
        refresh();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    /**
     * Sets LOADMORE_TYPE before fetching, so a response appends oldData instead of taking from
     * data. Like onRefresh, it stops the footer after two seconds regardless.
     */
    @Override
    public void onLoadMore() {
        requestType = LOADMORE_TYPE;
        getOldTopic();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);

    }

    /**
     * Stops both the header and footer indicators and updates the refresh-time label. It is called
     * both from handler messages and from the two-second runnables.
     */
    public void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    /**
     * Shows a 200 x 60 dp dialog that cannot be dismissed by touching outside. Passing true for
     * hideImg hides the spinner image, and false shows it spinning.
     */
    public void AlertDialog(String content, boolean hideImg) {
        View relativeLayoutView = View.inflate(mContext, R.layout.loading_alert_dialog,
                (ViewGroup) mView.findViewById(R.id.dialog_linearlayout));
        TextView text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        loading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);

        text.setText(content);

        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        // Only hides the image. The rotation below is still started either way.
        if (hideImg) {
            loading.setVisibility(View.GONE);
        }
        loading.startAnimation(operatingAnim);

        // The 200 x 60 dp size is converted to pixels for this screen's density.
        radiusdialog = new RadiusDialog(mContext, ConvertUtils.dip2px(mContext, 200.0F), ConvertUtils.dip2px(mContext, 60.0F), relativeLayoutView, R.style.dialog);
        radiusdialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
        radiusdialog.show();
    }

    /**
     * Nulling both fields makes repeated calls harmless: later calls find no dialog and no image
     * to act on.
     */
    public void closeDialog() {
        if (radiusdialog != null && radiusdialog.isShowing()) {
            radiusdialog.dismiss();
        }
        radiusdialog = null;

        if (loading != null) {
            loading.clearAnimation();
        }
        loading = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing when the fragment is destroyed.
        closeDialog();
    }
}
