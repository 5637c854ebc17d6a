/*
 * Shows one category of the user's messages in a pull-to-refresh list, picked by the integer
 * "msgType" extra. onCreate maps that integer to a MessageType, binds the adapter to listInfo,
 * shows a spinner and starts a refresh. Each request asks ApiMessage for up to limitid messages
 * after the cursor sinceid. The callback parses the answer by category into MSGDetailsInfo objects
 * in data, then refreshAdapter either replaces or appends them to listInfo and moves sinceid to
 * the last shown message. Tapping a row opens a topic page or a reply thread, filled from that
 * row's parsed parts.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.MSGDetailsAdapter;
import com.norvozo.high.model.MSGDetailsInfo;
import com.norvozo.high.model.Message;
import com.norvozo.high.model.MessageType;
import com.norvozo.high.model.Reply;
import com.norvozo.high.model.Topic;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiMessage;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.net.packbean.UserGrowUp;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.RadiusDialog;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MSGDetailsActivity extends Activity implements XPullCommonListView.IXListViewListener {

    /**
     * The activity itself, kept for building intents, toasts, animations and the dialog.
     */
    private Context mContext;
    /**
     * Set once by getMessageTye and passed to every request; the response handling branches on
     * msg_type instead.
     */
    private MessageType messageType;
    /**
     * Raw category from the intent, 0 when the extra is absent; compared against each MessageType
     * index.
     */
    private int msg_type;
    /**
     * Built over listInfo, so any change to listInfo shows only after notifyDataSetChanged.
     */
    private MSGDetailsAdapter adapter;
    /**
     * Holds only the most recent page; each branch of the callback clears it before filling it.
     */
    private List<MSGDetailsInfo> data;
    /**
     * Everything currently shown, in server order across pages; row positions map to it with an
     * offset of one.
     */
    private List<MSGDetailsInfo> listInfo;
    /**
     * Created by AlertDialog and dismissed by closeDialog, so closeDialog must come after
     * AlertDialog.
     */
    private RadiusDialog radiusdialog;
    private ImageView imageLoading;
    /**
     * Runs the delayed onLoad calls that close the pull header and footer.
     */
    private Handler mHandler;

    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;

    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;

    @ViewInject(R.id.loading)
    private ImageView loading;

    @ViewInject(R.id.tips)
    private TextView tips;

    @ViewInject(R.id.top_title)
    private TextView top_title;

    private final static int REFRESH_TYPE = 0;
    private final static int LOADMORE_TYPE = 1;
    /**
     * Page size sent with every request; a page shorter than this marks the end of the list.
     */
    private Integer limitid = 20;
    /**
     * Cursor for load-more: the id of the last message in listInfo, empty until the first
     * non-empty page arrives.
     */
    private String sinceid = "";
    /**
     * The kind of the request being sent; its answer tells refreshAdapter whether to replace the
     * list or append to it.
     */
    private int requestType = REFRESH_TYPE;
    /**
     * Set by each answer; while true, onLoadMore sends nothing and only closes the footer.
     */
    private boolean disableLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inject views before touching any annotated field, and resolve messageType and create
        // mHandler before onRefresh, which needs both.
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_msg_details);
        // Fills every @ViewInject field from the layout set just above; using top_title or
        // listView before this would fail.
        ViewUtils.inject(this);
        mContext = this;
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        msg_type = intent.getIntExtra("msgType", 0);
        data = new ArrayList<MSGDetailsInfo>();
        listInfo = new ArrayList<MSGDetailsInfo>();
        getMessageTye(msg_type);
        mHandler = new Handler();
        top_title.setText(title);
        // The adapter keeps this listInfo instance, so the list is only ever cleared and refilled,
        // never reassigned.
        adapter = new MSGDetailsAdapter(this, R.id.list_view, listInfo);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps closer together than CommonUtils.isFastDoubleClick allows are ignored, so
                // one tap cannot open two pages.
                if (!CommonUtils.isFastDoubleClick()) {
                // position 0 is the list header, items are offset by one
                if (position != 0) {
                    // Praise rows open the topic page using the row's topic and the user who
                    // praised; rows without a topic do nothing.
                    if (messageType == MessageType.MessageTypePraise) {
                        Intent intent = new Intent(mContext, TopicDetailsActivity.class);
                        if (listInfo.get(position - 1).getTopic() != null) {
                            intent.putExtra("topicID", listInfo.get(position - 1).getTopic().getId());
                            intent.putExtra("topicUserId", listInfo.get(position - 1).getUser().getId());
                            intent.putExtra("topicNickName", listInfo.get(position - 1).getUser().getNickname());
                            intent.putExtra("topicContent", listInfo.get(position - 1).getTopic().getContent());
                            startActivity(intent);
                        }
                    } else {
                        // Other rows open the reply thread; rows without a topic do nothing.
                        Intent intent = new Intent(mContext, TopicDetailsMoreReplyActivity.class);
                        if (listInfo.get(position - 1).getTopic() != null) {
                            // When the row has a reply, that reply's id is used for all three ids
                            // and its owner is the commented user.
                            if (listInfo.get(position - 1).getReply() != null) {
                                intent.putExtra("replyId", listInfo.get(position - 1).getReply().getId());
                                intent.putExtra("commentToReplyId", listInfo.get(position - 1).getReply().getId());
                                intent.putExtra("topReplyId", listInfo.get(position - 1).getReply().getId());
                                intent.putExtra("commentUser", listInfo.get(position - 1).getReply().getOwner().getNickname());
                                intent.putExtra("myNickName", listInfo.get(position - 1).getGetTopic().getOwner().getNickname());
                                intent.putExtra("isReplyTopic", true);
                            } else {
                                // With a non-empty top_reply_id on my_reply, that id becomes
                                // replyId and the commented user is the owner of reply_reply;
                                // otherwise replyId comes from reply_reply's reply_id and the
                                // commented user is the topic owner.
                                if (!listInfo.get(position - 1).getMy_reply().getTop_reply_id().equals("")) {
                                    intent.putExtra("replyId", listInfo.get(position - 1).getMy_reply().getTop_reply_id());
                                    intent.putExtra("commentToReplyId", listInfo.get(position - 1).getReply_reply().getId());
                                    intent.putExtra("topReplyId", listInfo.get(position - 1).getReply_reply().getTop_reply_id());
                                    intent.putExtra("commentUser", listInfo.get(position - 1).getReply_reply().getOwner().getNickname());
                                } else {
                                    intent.putExtra("replyId", listInfo.get(position - 1).getReply_reply().getReply_id());
                                    intent.putExtra("commentToReplyId", listInfo.get(position - 1).getReply_reply().getId());
                                    intent.putExtra("topReplyId", listInfo.get(position - 1).getReply_reply().getTop_reply_id());
                                    intent.putExtra("commentUser", listInfo.get(position - 1).getGetTopic().getOwner().getNickname());
                                }
                                intent.putExtra("myNickName", listInfo.get(position - 1).getMy_reply().getOwner().getNickname());
                            }
                            intent.putExtra("toNickName", listInfo.get(position - 1).getUser().getNickname());
                            intent.putExtra("toId", listInfo.get(position - 1).getUser().getId());
                            intent.putExtra("subMaster", listInfo.get(position - 1).getGetTopic().getOwner().getNickname());
                            intent.putExtra("subMaster_id", listInfo.get(position - 1).getGetTopic().getOwner().getId());
                            intent.putExtra("topicId", listInfo.get(position - 1).getTopic().getId());
                            // putSerializable only accepts a Serializable value, so the GetTopic
                            // passed here is one.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("topic", listInfo.get(position - 1).getGetTopic());
                            intent.putExtras(bundle);
                            // Marks the thread page as opened from this message list.
                            intent.putExtra("isFromMsgPage", true);
                            startActivity(intent);
                        }
                    }
                }
                }
            }
        });
        // Until the first answer arrives, the empty-state layout shows the rotating spinner with
        // the tips text hidden.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);
        onRefresh();
    }

    /**
     * Compares the integer with each MessageType index in turn and keeps the first match; an
     * integer matching none leaves messageType unchanged, null on first use. For example, the
     * index of MessageTypeSystem gives MessageTypeSystem.
     */
    private void getMessageTye(int msg_type) {
        if (msg_type == MessageType.MessageTypeFans.getIndex()) {
            messageType = MessageType.MessageTypeFans;
        } else if (msg_type == MessageType.MessageTypeUser.getIndex()) {
            messageType = MessageType.MessageTypeUser;
        } else if (msg_type == MessageType.MessageTypeMention.getIndex()) {
            messageType = MessageType.MessageTypeMention;
        } else if (msg_type == MessageType.MessageTypePraise.getIndex()) {
            messageType = MessageType.MessageTypePraise;
        } else if (msg_type == MessageType.MessageTypeReply.getIndex()) {
            messageType = MessageType.MessageTypeReply;
        } else if (msg_type == MessageType.MessageTypeSystem.getIndex()) {
            messageType = MessageType.MessageTypeSystem;
        } else if (msg_type == MessageType.MessageTypeALLREPLY.getIndex()) {
            messageType = MessageType.MessageTypeALLREPLY;
        }
    }

    /**
     * An empty page changes nothing, so the shown list and cursor stay as they were. Example: a
     * refresh bringing 20 items clears listInfo, adds them and moves sinceid to the 20th id; a
     * later load-more with 5 items appends to 25 and moves sinceid to the 25th id.
     */
    private void refreshAdapter(int type) {
        if (data.size() > 0) {
            if (type == REFRESH_TYPE) {
                listInfo.clear();
            }
            listInfo.addAll(data);
            // A null or empty id on the last message keeps the previous cursor, so the next
            // load-more repeats the old position.
            String lastid = listInfo.get(listInfo.size() - 1).getMessage().getId();
            if (lastid != null && !lastid.equals("")) {
                sinceid = lastid;
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void getMessageList(MessageType messageType, Integer limit, String sinceId) {
        // Offline: no request is sent; the spinner stops, the empty-state layout hides and a toast
        // explains why.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            // Each answer is handled as the kind of request it answers.
            final int type = requestType;
            // The callback reads data, listInfo and the flags shared with onRefresh and
            // onLoadMore, and only touches views, so it needs to run on the main thread.
            ApiMessage.getMessageList(messageType, limit, sinceId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    // A load-more answer is dropped once a refresh has moved the cursor from it.
                    if (type == LOADMORE_TYPE && !sinceId.equals(sinceid)) {
                        return;
                    }
                    // Example: load-more sent with cursor "A", then a refresh answer moves sinceid
                    // to "B"; the late load-more answer sees "A" differ from "B" and stops before
                    // this parse.
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (response.success()) {
                        if (msg_type != MessageType.MessageTypeFans.getIndex()) {
                            if (msg_type == MessageType.MessageTypeUser.getIndex()) {
                                // User-category messages map one to one onto rows.
                                List<Message> messageList = JSON.parseArray(response.getData(), Message.class);
                                if (messageList.size() > 0) {
                                    // With limitid 20, a page of 20 keeps load-more on and a page
                                    // of 13 turns it off.
                                    if (messageList.size() < limitid) {
                                        disableLoadMore = true;
                                    } else {
                                        disableLoadMore = false;
                                    }
                                    data.clear();
                                    for (Message msg : messageList) {
                                        MSGDetailsInfo info = new MSGDetailsInfo();
                                        // Messages whose sub_type is "32" also carry a UserGrowUp
                                        // parsed from their data string.
                                        if (msg.getSub_type().equals("32")) {
                                            UserGrowUp userGrowUpData = JSON.parseObject(msg.getData(), UserGrowUp.class);
                                            info.setUserGrowUp(userGrowUpData);
                                        }
                                        info.setMessage(msg);
                                        data.add(info);
                                    }
                                    refreshAdapter(type);
                                    loading.clearAnimation();
                                    no_data_layout.setVisibility(View.GONE);
                                } else {
                                    // No messages: load-more stops and the tips text replaces the
                                    // spinner, while listInfo keeps any rows already shown.
                                    disableLoadMore = true;
                                    tips.setVisibility(View.VISIBLE);
                                    loading.setVisibility(View.GONE);
                                    loading.clearAnimation();
                                }
                            } else if (msg_type != MessageType.MessageTypeMention.getIndex()) {
                                if (msg_type == MessageType.MessageTypePraise.getIndex()) {
                                    data.clear();
                                    // Each element is a Message whose data string is JSON with
                                    // "topic", "user" and "reply"; the topic entry holds a nested
                                    // "topic" object, and that inner object becomes the row's
                                    // Topic.
                                    JSONArray globalArray = JSON.parseArray(response.getData());
                                    if (globalArray.size() > 0) {
                                        for (int i = 0; i < globalArray.size(); i++) {
                                            MSGDetailsInfo info = new MSGDetailsInfo();
                                            Message message = JSON.parseObject(globalArray.get(i).toString(), Message.class);
                                            JSONObject dataJson = JSON.parseObject(message.getData());
                                            JSONObject topicJson = JSON.parseObject(dataJson.getString("topic"));
                                            Topic topicBean = JSON.parseObject(topicJson.getString("topic"), Topic.class);
                                            User userBean = JSON.parseObject(dataJson.getString("user"), User.class);
                                            Reply replyBean = JSON.parseObject(dataJson.getString("reply"), Reply.class);
                                            info.setMessage(message);
                                            info.setUser(userBean);
                                            info.setTopic(topicBean);
                                            info.setReply(replyBean);
                                            data.add(info);
                                        }
                                        if (globalArray.size() < limitid) {
                                            disableLoadMore = true;
                                        } else {
                                            disableLoadMore = false;
                                        }
                                        refreshAdapter(type);
                                        loading.clearAnimation();
                                        no_data_layout.setVisibility(View.GONE);
                                    } else {
                                        // Same empty-page handling as the user category.
                                        disableLoadMore = true;
                                        tips.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                        loading.clearAnimation();
                                    }
                                } else if (msg_type == MessageType.MessageTypeALLREPLY.getIndex()) {
                                    data.clear();
                                    JSONArray globalArray = JSON.parseArray(response.getData());
                                    if (globalArray.size() > 0) {
                                        for (int i = 0; i < globalArray.size(); i++) {
                                            MSGDetailsInfo info = new MSGDetailsInfo();
                                            Message message = JSON.parseObject(globalArray.get(i).toString(), Message.class);
                                            // Here "topic" is parsed twice: whole as GetTopic for
                                            // the thread page, and through its inner "topic" as
                                            // the row's Topic.
                                            JSONObject dataJson = JSON.parseObject(message.getData());
                                            JSONObject topicData = JSON.parseObject(dataJson.getString("topic"));
                                            GetTopic getTopic = JSON.parseObject(dataJson.getString("topic"), GetTopic.class);
                                            Topic topicBean = JSON.parseObject(topicData.getString("topic"), Topic.class);
                                            Reply replyReply = JSON.parseObject(dataJson.getString("reply_reply"), Reply.class);
                                            Reply myReply = JSON.parseObject(dataJson.getString("my_reply"), Reply.class);
                                            Reply reply = JSON.parseObject(dataJson.getString("reply"), Reply.class);
                                            User userBean = null;
                                            // The shown user depends on the message type: a
                                            // Topic-type message takes the owner of reply, a
                                            // Reply-type message takes the owner of reply_reply,
                                            // and any other type leaves the user null.
                                            if (message.getType() == MessageType.MessageTypeTopic.getIndex()) {
                                                userBean = reply.getOwner();
                                            } else if (message.getType() == MessageType.MessageTypeReply.getIndex()) {
                                                userBean = replyReply.getOwner();
                                            }
                                            info.setUser(userBean);
                                            info.setTopic(topicBean);
                                            info.setMessage(message);
                                            info.setMy_reply(myReply);
                                            info.setReply_reply(replyReply);
                                            info.setReply(reply);
                                            info.setGetTopic(getTopic);
                                            data.add(info);
                                        }
                                        refreshAdapter(type);
                                        // Same end-of-list test as the other categories, run after
                                        // the rows are applied.
                                        if (globalArray.size() < limitid) {
                                            disableLoadMore = true;
                                        } else {
                                            disableLoadMore = false;
                                        }
                                        loading.clearAnimation();
                                        no_data_layout.setVisibility(View.GONE);
                                    } else {
                                        disableLoadMore = true;
                                        tips.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                        loading.clearAnimation();
                                    }
                                } else if (msg_type == MessageType.MessageTypeSystem.getIndex()) {
                                    data.clear();
                                    // System messages are shown as plain messages with no extra
                                    // parsing.
                                    List<Message> messageList = JSON.parseArray(response.getData(), Message.class);
                                    if (messageList.size() > 0) {
                                        for (Message message : messageList) {
                                            MSGDetailsInfo info = new MSGDetailsInfo();
                                            info.setMessage(message);
                                            data.add(info);
                                        }
                                        refreshAdapter(type);
                                        if (messageList.size() < limitid) {
                                            disableLoadMore = true;
                                        } else {
                                            disableLoadMore = false;
                                        }
                                        loading.clearAnimation();
                                        no_data_layout.setVisibility(View.GONE);
                                    } else {
                                        disableLoadMore = true;
                                        tips.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                        loading.clearAnimation();
                                    }
                                }
                            }
                        }
                    } else {
                        // The server's code and message go to CommonUtils.dueDisableToast; the
                        // list and the cursor stay as they were.
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed request stops the spinner and hides the empty-state layout without
                    // a toast, leaving the list as it was.
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Asking with an empty sinceid starts from the first page, and REFRESH_TYPE makes
        // refreshAdapter replace the list. sinceid keeps the last message shown until the answer.
        requestType = REFRESH_TYPE;
        getMessageList(messageType, limitid, "");
        // The header closes 2000 ms after the request is sent, whether or not the answer has
        // arrived.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        if (!disableLoadMore) {
            requestType = LOADMORE_TYPE;
            // Sends the current cursor; the callback compares it with sinceid again before using
            // the answer.
            getMessageList(messageType, limitid, sinceid);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        } else {
            // When the end is already reached, the footer closes at once with no request.
            onLoad();
        }
    }

    /**
     * Closes both the header and the footer, whichever is open, and sets the refresh-time label to
     * a fixed text.
     */
    public void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    /**
     * Shows a 200 by 60 dp rounded dialog with a fixed message and a rotating image; touching
     * outside does not close it.
     */
    public void AlertDialog() {
        // Inflates the dialog layout with the view found by dialog_linearlayout in this activity
        // as parent.
        View relativeLayoutView = View.inflate(mContext, R.layout.loading_alert_dialog, (ViewGroup) findViewById(R.id.dialog_linearlayout));
        TextView text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        imageLoading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);
        text.setText("这里还是一张白纸呢~");
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageLoading.startAnimation(operatingAnim);
        // Converts both sizes from dp to pixels for the current screen before building the dialog.
        radiusdialog = new RadiusDialog(mContext, ConvertUtils.dip2px(mContext, 200.0F), ConvertUtils.dip2px(mContext, 60.0F), relativeLayoutView, R.style.dialog);
        radiusdialog.setCanceledOnTouchOutside(false);
        radiusdialog.show();
    }

    /**
     * Hides the dialog and stops its image spinning; both fields are set only by AlertDialog.
     */
    public void closeDialog() {
        radiusdialog.dismiss();
        imageLoading.clearAnimation();
    }
}
