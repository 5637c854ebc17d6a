/*
 * Shows one top-level reply of a topic together with its nested replies, and lets the user post a
 * nested reply, vote entries up or down, report an entry and open a profile. onCreate reads the
 * shown reply and the current reply target from the Intent, builds the adapter over listInfo and
 * calls onRefresh. getReplys then fetches the reply and the first page of nested replies into
 * data, and refreshAdapter copies data into listInfo. Later pages come from getTopicReplysList,
 * with sinceID as the cursor, and are appended to listInfo.get(0).reply_reply. requestType decides
 * whether fetched data replaces the list or keeps it. comment_id, top_reply_id and userId hold the
 * target of the next post; the adapter callbacks rewrite them before send calls addNewReply.
 */
package com.norvozo.high.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.TopicDetailsReplyAdapter;
import com.norvozo.high.listener.ITopicDetailsReplyListener;
import com.norvozo.high.model.Reply;
import com.norvozo.high.model.TopicDetailsInfo;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.RadiusDialog;
import com.norvozo.high.widget.ReportDialog;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the pull-list listener, so pull-down calls onRefresh and pull-up calls onLoadMore
 * once setXListViewListener(this) runs in onCreate.
 */
public class TopicDetailsMoreReplyActivity extends SwipeFinishActivity implements XPullCommonListView.IXListViewListener {
    @ViewInject(R.id.report_btn)
    private Button report_btn;
    @ViewInject(R.id.collect_btn)
    private Button collect_btn;
    @ViewInject(R.id.desc_btn)
    private Button desc_btn;
    @ViewInject(R.id.send)
    private Button send;
    @ViewInject(R.id.edittext)
    private EditText edittext;
    @ViewInject(R.id.list_view)
    private XPullCommonListView listView;
    @ViewInject(R.id.niming_state)
    private ImageView niming_state;
    @ViewInject(R.id.loading)
    private ImageView loading;
    @ViewInject(R.id.tips)
    private TextView tips;
    @ViewInject(R.id.menu_bar)
    private LinearLayout menu_bar;
    @ViewInject(R.id.no_data_layout)
    private RelativeLayout no_data_layout;
    @ViewInject(R.id.former_topic)
    private Button former_topic;

    /**
     * listInfo is the list the adapter renders, and data holds the last parsed getReplys result.
     * After a refresh, addAll copies references, so index 0 of both lists is the same
     * TopicDetailsInfo object, and changes to its reply_reply show up in both.
     */
    private List<TopicDetailsInfo> listInfo;
    private List<TopicDetailsInfo> data;
    private TopicDetailsReplyAdapter adapter;
    private Context mContext;
    /**
     * Id of the top-level reply shown here. It is the fetch key and the default target when a post
     * goes to the floor itself.
     */
    private String replyID;
    private String toNickName = "";
    private String topic_id = "";
    /**
     * Paging cursor holding the id of the last nested reply received. Both fetch methods update
     * it, and getReplyList sends it to request the next page.
     */
    private String sinceID = "";
    /**
     * Page size, kept as a string for the request and parsed with Integer.parseInt for
     * comparisons. A page of 20 items leaves paging on; a page of 7 turns it off.
     */
    private String limitid = "20";
    /**
     * comment_id is the reply the next post answers, and top_reply_id is the floor it sits under.
     * userId is the recipient user id, which is empty when the post goes to the floor itself.
     */
    private String comment_id = "";
    private String top_reply_id = "";
    private boolean isAnonymous = false;
    private Handler mHandler = null;
    private ImageView imageLoading;
    private RadiusDialog radiusdialog;
    private InputMethodManager manager;
    private boolean keyBoardIsShow = false;
    /**
     * When true, addNewReply prefixes the content of a newly created reply with the target
     * nickname, or leaves it bare when toNickName is empty.
     */
    private boolean isReplyReply = false;
    private static final int REFRESH_TYPE = 0;
    private static final int LOADMORE_TYPE = 1;
    private String userId = "";
    private String toId = "";
    private String commentUser = "";
    /**
     * REFRESH_TYPE makes fetched data replace the list. LOADMORE_TYPE keeps the existing entry and
     * only extends it or redraws it.
     */
    private int requestType = REFRESH_TYPE;
    private boolean isFromMsgPage = false;
    /**
     * Static and public, so its value is shared by every instance of this activity. Each
     * successful fetch sets it from the page size, and onLoadMore only stops the indicators while
     * it is false.
     */
    public static boolean isCanLoadMore = false;
    /**
     * Request code for FormerTopicActivity. onActivityResult matches it to reset the button color.
     */
    private static final int REQUEST_FOMER_TOPIC_RETURNN_CODE = 1001;
    private boolean isReplyTopic = false;
    private GetTopic getTopic = null;
    /**
     * Static fields that each onCreate overwrites from the subMaster extras, so they hold the
     * values of the most recently created instance.
     */
    public static String author = "";
    public static String author_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity in the application's activity list.
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_topic_details__more_reply);
        // Must run before any injected view is touched; niming_state and former_topic are used
        // right below.
        ViewUtils.inject(this);
        mContext = this;
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mHandler = new Handler();

        Intent itent = getIntent();
        replyID = itent.getStringExtra("replyId");
        toNickName = itent.getStringExtra("toNickName");
        author = itent.getStringExtra("subMaster");
        author_id = itent.getStringExtra("subMaster_id");
        // getStringExtra returns null when the extra is absent, hence the check. A nickname equal
        // to the literal marks the post as the user's own, and the anonymous toggle starts on.
        if (toNickName != null) {
            if (toNickName.equals("我")) {
                niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
                isAnonymous = true;
            }
        }

        topic_id = itent.getStringExtra("topicId");
        // Opened from the message page, so the target comes from the extras. comment_id is the
        // reply being answered, userId its author and top_reply_id its floor. This path needs the
        // myNickName extra, because equals is called on it directly.
        if (itent.hasExtra("isFromMsgPage")) {
            former_topic.setVisibility(View.VISIBLE);
            isFromMsgPage = itent.getBooleanExtra("isFromMsgPage", false);
            commentUser = itent.getStringExtra("commentUser");
            toId = itent.getStringExtra("toId");
            comment_id = itent.getStringExtra("commentToReplyId");
            edittext.setHint("评论 " + toNickName);
            userId = toId;
            top_reply_id = itent.getStringExtra("topReplyId");
            isReplyReply = true;
            getTopic = (GetTopic) itent.getSerializableExtra("topic");
            if (itent.getStringExtra("myNickName").equals("我")) {
                niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
                isAnonymous = true;
            }
        } else {
            // Default target: the post answers the shown reply itself. comment_id and top_reply_id
            // are both replyID and userId stays empty.
            edittext.setHint("评论 " + toNickName);
            top_reply_id = replyID;
            comment_id = replyID;
        }
        // Passes getTopic, which is null unless the message-page path set it, to
        // FormerTopicActivity for a result. The button is recolored as selected until
        // onActivityResult resets it.
        former_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, FormerTopicActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("topic", getTopic);
                it.putExtras(bundle);
                startActivityForResult(it, REQUEST_FOMER_TOPIC_RETURNN_CODE);
                former_topic.setTextColor(mContext.getResources().getColor(R.color.recomment_title_color_selected));
            }
        });
        if (itent.hasExtra("isReplyTopic")) {
            isReplyTopic = itent.getBooleanExtra("isReplyTopic", false);
        }
        listInfo = new ArrayList<>();
        data = new ArrayList<>();
        // The adapter reports row events through these callbacks. Most of them rewrite the
        // reply-target fields that send later reads.
        adapter = new TopicDetailsReplyAdapter(this, R.id.list_view, listInfo, new ITopicDetailsReplyListener() {
            @Override
            public void replyReplyClick(String nickName, String id, String userid) {

                // isFastDoubleClick filters repeated taps, so one quick double tap does not run
                // the handler twice.
                if (!CommonUtils.isFastDoubleClick()) {

                    isReplyReply = true;
                    toNickName = nickName;
                    edittext.setHint("评论 " + nickName);
                    // Targets the tapped nested reply and its author. If the author is the current
                    // user, the target falls back to the floor (comment_id = replyID, userId
                    // empty) instead.
                    if (!userid.equals(HighApplication.getInstance().getCurrentUserId())) {
                        comment_id = id;
                        userId = userid;
                    } else {
                        comment_id = replyID;
                        userId = "";
                    }
                    showKeyboard();
                    edittext.requestFocus();
                }

            }

            @Override
            public void onCommentCountClick() {
                // Resets the target to the floor. The hint is set before toNickName is cleared, so
                // it still shows the old name, while the empty toNickName makes addNewReply post
                // without a prefix.
                userId = "";
                comment_id = replyID;
                top_reply_id = replyID;
                edittext.setHint("评论 " + toNickName);
                showKeyboard();
                toNickName = "";//用于判断是评论楼主还是回复楼层
                edittext.requestFocus();

            }

            @Override
            public void onLoadMoreClick() {
                // Fetches the next page from sinceID. Unlike onLoadMore, it schedules no onLoad to
                // stop the list indicators.
                requestType = LOADMORE_TYPE;
                getTopicReplysList(replyID, sinceID, topic_id);

            }

            @Override
            public void onOoClick(String replyid, int position, boolean isCanClick) {
                // Login is required; otherwise the login screen opens. isCanClick comes from the
                // adapter, and position indexes listInfo for the local count update.
                if (!CommonUtils.isFastDoubleClick()) {
                    if (HighApplication.getInstance().isLogin()) {
                        if (isCanClick) {
                            onOoReply(replyid, topic_id, position);
                        }
                    } else {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }
                }

            }

            @Override
            public void onXxClick(String replyid, int position, boolean isCanClick) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (HighApplication.getInstance().isLogin()) {
                        if (isCanClick) {
                            onXxReply(replyid, topic_id, position);
                        }
                    } else {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }
                }

            }

            @Override
            public void onReportClick(String replyid) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (HighApplication.getInstance().isLogin()) {
                        Intent intent = new Intent(mContext, ReportDialog.class);
                        intent.putExtra("reportType", "reply");
                        intent.putExtra("reportId", replyid);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }
                }

            }

            @Override
            public void OnAvatarClick(User user, boolean isMyFollow) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (HighApplication.getInstance().isLogin()) {
                        Intent uIntent = new Intent(mContext, UserPublishedActivity.class);
                        uIntent.putExtra("user", user);
                        uIntent.putExtra("isMyFollow", isMyFollow);
                        startActivity(uIntent);
                    } else {
                        startActivity(new Intent(mContext, LoginOptionsActivity.class));
                    }
                }

            }
        });
        listView.setAdapter(adapter);
        // Enables pull-up paging. Whether a page is actually requested depends on isCanLoadMore in
        // onLoadMore.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        // Shows the overlay with a spinning image. Each outcome of getReplys stops the spin, and
        // most of them also hide the overlay.
        no_data_layout.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        loading.setVisibility(View.VISIBLE);
        tips.setVisibility(View.GONE);
        loading.startAnimation(operatingAnim);

        // Initial load of the reply and its first page of nested replies.
        onRefresh();
    }


    private void showKeyboard() {
        edittext.requestFocus();
        manager.showSoftInput(edittext, 0);//控制控制键盘的弹出
    }

    public void onMenuClick(View view) {
        // Click handler keyed on the clicked view's id. Every branch, including unknown ids, ends
        // by hiding menu_bar.
        switch (view.getId()) {
            case R.id.niming:
                if (isAnonymous) {
                    isAnonymous = false;
                    niming_state.setImageResource(R.drawable.btn_anonymous);
                } else {
                    isAnonymous = true;
                    niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
                }
                break;
            case R.id.logo:
                finish();
                break;
            case R.id.collect_btn:
                if (collect_btn.isSelected()) {
                    collect_btn.setSelected(false);
                }
                break;
            case R.id.desc_btn:

                if (desc_btn.isSelected()) {
                    desc_btn.setSelected(false);
                }
                break;
            case R.id.report_btn:
                report_btn.setSelected(true);

                break;
            case R.id.send:
                String content = edittext.getText().toString();
                // Set before posting so that refreshAdapter, after a successful post, only redraws
                // and does not replace listInfo with data. Content made only of spaces passes the
                // length check.
                requestType = LOADMORE_TYPE;
                if (content.length() > 0) {
                    addNewReply(content, topic_id, comment_id, top_reply_id, userId);
                } else {
                    Toast.makeText(mContext, "内容不能为空~", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        menu_bar.setVisibility(View.GONE);
    }

    private void refreshAdapter() {
        // On REFRESH_TYPE, listInfo is replaced with data. Otherwise the adapter is only notified,
        // which relies on the shared object at index 0 already holding the new items. When data is
        // empty nothing is redrawn.
        if (data.size() > 0) {
            if (requestType == REFRESH_TYPE) {
                listInfo.clear();
                listInfo.addAll(data);
                adapter.notifyDataSetChanged();
            } else {
                if (listInfo.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Clears the input box on every call, including after a fetch and not only after a post.
        edittext.setText("");
    }

    //发表新评论
    private void addNewReply(String content, String topicID, String commentID, String topReplyID, String userid) {
        // Shows the progress dialog and calls createReply with the current anonymous flag. On
        // success it appends the returned Reply to data.get(0).reply_reply, and every outcome
        // closes the dialog. If data is empty the reply is appended nowhere, yet the success toast
        // still shows.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog("正在创建...");
            ApiTopic.createReply(topicID, commentID, topReplyID, content, isAnonymous, userid,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                            HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                            if (response.success()) {
                                Reply reply = JSON.parseObject(response.getData(), Reply.class);
                                if (isReplyReply) {
                                    if (listInfo.size() > 0) {
                                        // An empty toNickName means onCommentCountClick targeted
                                        // the floor, so the content stays bare. Otherwise it gets
                                        // the prefix and is flagged as a reply to a user.
                                        if (!toNickName.equals("")) {
                                            reply.setContent("评论 " + toNickName + " ：" + reply.getContent());
                                            reply.setReplyToUser(true);
                                        } else {
                                            reply.setContent(reply.getContent());
                                            reply.setReplyToUser(false);
                                        }
                                    } else {
                                        // The reply is still appended below whenever data is not
                                        // empty.
                                        Toast.makeText(mContext, "评论加载失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (data.size() > 0 && data.get(0).reply_reply != null) {
                                    // Inserting at index size() appends the reply at the end,
                                    // matching the order of fetched replies.
                                    data.get(0).reply_reply.add(data.get(0).reply_reply.size(), reply);
                                } else if (data.size() > 0) {
                                    // A null nested list gets a new list holding just this reply.
                                    // The object is shared with listInfo, so refreshAdapter shows
                                    // it.
                                    data.get(0).reply_reply = new ArrayList<Reply>();
                                    data.get(0).reply_reply.add(reply);
                                }
                                refreshAdapter();
                                closeDialog();
                                Toast.makeText(mContext, "评论成功！", Toast.LENGTH_LONG).show();
                            } else {
                                CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                                closeDialog();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            closeDialog();
                            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    private void onOoReply(String replyid, String topicid, final int position) {
        // Sends an up-vote for the reply. On success only the local row changes. onFailure is
        // empty, so network errors leave the row unchanged and show no message.
        ApiTopic.ooReply(replyid, topicid, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    onOOBtnChange(position);
                } else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    private void onXxReply(String replyid, String topicid, final int position) {
        // Same flow as onOoReply, but for the down-vote endpoint and counter.
        ApiTopic.xxReply(replyid, topicid, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    onXXBtnChange(position);
                } else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    private void onOOBtnChange(int position) {
        // Updates the row locally without a refetch: is_oo set and oo incremented, e.g. 4 becomes
        // 5. position must still be valid in listInfo when the response arrives.
        listInfo.get(position).reply.setIs_oo(true);
        listInfo.get(position).reply.setOo(listInfo.get(position).reply.getOo() + 1);
        adapter.notifyDataSetChanged();
    }

    private void onXXBtnChange(int position) {
        // Same local update for the down-vote: is_xx set and xx incremented, e.g. 2 becomes 3.
        listInfo.get(position).reply.setIs_xx(true);
        listInfo.get(position).reply.setXx(listInfo.get(position).reply.getXx() + 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Stops the indicators two seconds later whatever the response, so a slow reply can land
        // after the spinner has already stopped.
        requestType = REFRESH_TYPE;
        getReplys(replyID);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // While isCanLoadMore is false, only stops the pull-up indicator and sends no request.
        if (!isCanLoadMore) {
            onLoad();
        } else {
            requestType = LOADMORE_TYPE;
            getTopicReplysList(replyID, sinceID, topic_id);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            }, 2000);
        }

    }

    public void onLoad() {
        // Stops both pull indicators and sets the refresh time label to a fixed text.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    public void AlertDialog(String content) {
        // Builds a 200×60 dp dialog with a spinning image and the given text. It stores the dialog
        // and the image in fields, so closeDialog can dismiss them. A second call before
        // closeDialog replaces the fields, leaving the earlier dialog open.
        View relativeLayoutView = View.inflate(mContext, R.layout.loading_alert_dialog, (ViewGroup) findViewById(R.id.dialog_linearlayout));
        TextView text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        imageLoading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);
        text.setText(content);
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageLoading.startAnimation(operatingAnim);
        radiusdialog = new RadiusDialog(mContext, ConvertUtils.dip2px(mContext, 200f), ConvertUtils.dip2px(mContext, 60f), relativeLayoutView, R.style.dialog);
        radiusdialog.setCanceledOnTouchOutside(false);//设置点击屏幕不消失
        radiusdialog.show();
    }

    public void closeDialog() {
        // Needs a prior AlertDialog call, since radiusdialog and imageLoading are only assigned
        // there.
        radiusdialog.dismiss();
        imageLoading.clearAnimation();
    }

    //获取评论及其下面的回复
    private void getReplys(String replyId) {
        // Without a network it stops the spinner, hides the overlay and shows a toast. The
        // response is expected to hold a "reply" object for the top reply and a "reply_replys"
        // array for its nested replies.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            loading.clearAnimation();
            no_data_layout.setVisibility(View.GONE);
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            ApiTopic.getReplys(replyId, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                    if (response.success()) {
                        JSONObject replysData = JSON.parseObject(response.getData());
                        if (replysData != null) {

                            Reply reply = JSON.parseObject(replysData.getString("reply"), Reply.class); //第一条评论
                            TopicDetailsInfo info = new TopicDetailsInfo();

                            String rep_reps = replysData.getString("reply_replys"); //第一条评论下面的评论
                            info.reply = reply;

                            List<Reply> replyList = JSON.parseArray(rep_reps, Reply.class);
                            List<Reply> dataList = new ArrayList<>();

                            // A nested reply gets the nickname prefix and the reply-to-user flag
                            // in two cases: its replied user has a nickname and its reply_id
                            // differs from the top reply's id, or the replied user's nickname
                            // equals its own owner's. For example, reply_id equal to the top id
                            // with an empty nickname leaves the content bare.
                            for (int i = 0; i < replyList.size(); i++) {

                                Reply subReply = replyList.get(i);
                                // Each nested reply needs a replied_user JSON that parses to a
                                // user with a non-null nickname, because getNickname().equals is
                                // called on it directly.
                                User replied_user = JSON.parseObject(subReply.getReplied_user(), User.class);
                                if (!replied_user.getNickname().equals("") && !subReply.getReply_id().equals(reply.getId())) {
                                    replyList.get(i).setReplyToUser(true);
                                    replyList.get(i).setContent("评论 " + replied_user.getNickname() + " : " + replyList.get(i).getContent());
                                } else if (replied_user.getNickname().equals(subReply.getOwner().getNickname())) {
                                    replyList.get(i).setReplyToUser(true);
                                    replyList.get(i).setContent("评论 " + replied_user.getNickname() + " : " + replyList.get(i).getContent());
                                } else {
                                    replyList.get(i).setContent(replyList.get(i).getContent());
                                    replyList.get(i).setReplyToUser(false);
                                }
                            }

                            // sinceID only advances when the page is non-empty, so an empty page
                            // keeps the old cursor.
                            if (replyList.size() > 0) {
                                sinceID = replyList.get(replyList.size() - 1).getId();
                            }

                            if (replyList.size() < Integer.parseInt(limitid)) {
                                isCanLoadMore = false;
                            } else {
                                isCanLoadMore = true;
                            }

                            info.reply_reply = replyList;
                            // REFRESH_TYPE replaces data with the new entry. Otherwise the
                            // existing entry keeps its top reply and only its nested list is
                            // replaced, which also changes listInfo through the shared object.
                            if (requestType == REFRESH_TYPE) {
                                data.clear();
                                data.add(info);
                            } else {
                                if (data.size() > 0) {
                                    data.get(0).reply_reply.clear();
                                    data.get(0).reply_reply.addAll(info.reply_reply);
                                } else {
                                    data.clear();
                                    data.add(info);
                                }
                            }

                            refreshAdapter();
                            loading.clearAnimation();
                            no_data_layout.setVisibility(View.GONE);
                        } else {
                            // A success with null data shows the tips text and hides the spinner,
                            // while no_data_layout stays visible.
                            tips.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            loading.clearAnimation();
                        }

                    } else {
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                        loading.clearAnimation();
                        no_data_layout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Network failure hides the overlay and shows no message.
                    loading.clearAnimation();
                    no_data_layout.setVisibility(View.GONE);
                }
            });
        }
    }

    //加载回复列表
    private void getTopicReplysList(String replyId, String sinceId, String topicid) {
        // Requests the next page with an empty second argument, sinceId as cursor and limitid as
        // size. The result goes straight into listInfo.get(0).reply_reply, bypassing data and
        // refreshAdapter, and onFailure is empty.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            ApiTopic.getReplyList(replyId, "", sinceId, limitid, false,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                            HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                            if (response.success()) {

                                JSONObject replysData = JSON.parseObject(response.getData());
                                List<Reply> replyList = JSON.parseArray(replysData.getString("replys"), Reply.class);
                                for (int i = 0; i < replyList.size(); i++) {
                                    Reply subReply = replyList.get(i);
                                    // Only replies with a non-empty replied_user are considered.
                                    // The prefix is added when the replied nickname differs from
                                    // commentUser, which only the message-page path sets and is
                                    // otherwise the empty string. Unlike getReplys, the
                                    // reply-to-user flag is not set here.
                                    if (subReply.getReplied_user() != null && !subReply.getReplied_user().equals("")) {
                                        User replied_user = JSON.parseObject(subReply.getReplied_user(), User.class);
                                        if (!replied_user.getNickname().equals(commentUser)) {
                                            replyList.get(i).setContent("评论 " + replied_user.getNickname() + " : " + replyList.get(i).getContent());
                                        } else {
                                            replyList.get(i).setContent(replyList.get(i).getContent());
                                        }
                                    }
                                }
                                if (replyList.size() > 0) {
                                    sinceID = replyList.get(replyList.size() - 1).getId();
                                }

                                // Same page-size rule as getReplys: fewer than 20 items turns off
                                // further paging.
                                if (replyList.size() < Integer.parseInt(limitid)) {
                                    isCanLoadMore = false;
                                } else {
                                    isCanLoadMore = true;
                                }
                                // With REFRESH_TYPE, the page replaces the nested list instead of
                                // extending it. With listInfo empty the page is dropped, though
                                // sinceID has already advanced.
                                if (requestType == REFRESH_TYPE && listInfo.size() > 0) {
                                    listInfo.get(0).reply_reply.clear();
                                }
                                if (listInfo.size() > 0) {
                                    listInfo.get(0).reply_reply.addAll(replyList);
                                }

                                adapter.notifyDataSetChanged();
                            }

                        }

                        @Override
                        public void onFailure(HttpException e, String s) {

                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Only a RESULT_OK return from FormerTopicActivity resets the button to white. Any other
        // result keeps the selected color set in its click listener.
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FOMER_TOPIC_RETURNN_CODE:
                    former_topic.setTextColor(mContext.getResources().getColor(R.color.white));
                    break;
            }
        }

    }
}
