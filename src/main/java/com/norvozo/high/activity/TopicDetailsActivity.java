/*
 * Shows one topic and its replies in a pull-to-refresh list, and lets a logged-in user reply,
 * follow the author, favorite, share, report and mark replies. getTopicDetails loads the topic
 * into data as the head row, then starts either getTopicReplysList or getOwnReplyList; each
 * rebuilds data from its response, and refreshAdapter copies data into listInfo, which backs the
 * adapter. requestType decides the merge: REFRESH_TYPE replaces listInfo, LOADMORE_TYPE appends to
 * it, and every reply page switches it to LOADMORE_TYPE so later pages append. sinceid and
 * ownReplySinceId are paging cursors. New replies and visits to user pages come back through
 * onActivityResult, and returnParams hands returnTopic back to the caller when the screen closes.
 */
package com.norvozo.high.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.TopicDetailsAdapter;
import com.norvozo.high.listener.ITopicDetailsClickListener;
import com.norvozo.high.model.Reply;
import com.norvozo.high.model.TopicDetailsInfo;
import com.norvozo.high.model.User;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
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
 * 话题详情与回复
 */
public class TopicDetailsActivity extends SwipeFinishActivity implements
		XPullCommonListView.IXListViewListener {

	@ViewInject(R.id.header_title)
	private TextView header_title;
	@ViewInject(R.id.menu_setting)
	private ImageButton menu_setting;
	@ViewInject(R.id.list_view)
	private XPullCommonListView listView;
	@ViewInject(R.id.menu_bar)
	private LinearLayout menu_bar;
	/**
	 * outside_close is the pop-up menu layer; menu_setting toggles it and onMenuClick hides it
	 * after a handled click.
	 */
	@ViewInject(R.id.outside_close)
	private RelativeLayout outside_close;
	@ViewInject(R.id.edittext)
	private EditText edittext;
	@ViewInject(R.id.reply_layout)
	private RelativeLayout reply_layout;
	@ViewInject(R.id.collect_btn)
	private Button collect_btn;
	@ViewInject(R.id.desc_btn)
	private Button desc_btn;
	@ViewInject(R.id.report_btn)
	private Button report_btn;
	@ViewInject(R.id.share_btn)
	private ImageButton share_btn;
	@ViewInject(R.id.no_data_layout)//无数据时显示
	private RelativeLayout no_data_layout;
	/**无数据时显示 进度条**/
	@ViewInject(R.id.loading)
	private ImageView loading;
	/**无数据时提示**/
	@ViewInject(R.id.tips)
	private TextView tips;

	private Context mContext;
	private Handler mHandler;
	private TopicDetailsAdapter adapter;
	/**
	 * Request codes for startActivityForResult, read back in onActivityResult.
	 */
	private static final int ADD_TOPIC_REPLY_TYPE = 0;
	private static final int VISIT_USER_BACK_TYPE = 1;
	/**
	 * Values of requestType only. They are never compared with the request codes, so sharing the
	 * value 0 with ADD_TOPIC_REPLY_TYPE does not matter.
	 */
	private static final int REFRESH_TYPE = 0;
	private static final int LOADMORE_TYPE = 1;
	/**
	 * Last topic the server returned; null until the first successful getTopicDetails. Share, the
	 * follow sync in onActivityResult and changeTopicInfo read it.
	 */
	private GetTopic currentTopicInfo = null;
	
	/**
	 * 本次请求得到的新数据
	 * 由 GetTopic 和 Reply 组合成的列表
	 */
	private List<TopicDetailsInfo> data;
	 /**列表显示的数据*/
	private List<TopicDetailsInfo> listInfo;
	 /**当前请求的类型*/
	private int requestType = REFRESH_TYPE;//初始请求类型：刷新类型
	/**
	 * Passed as the reply id of getTopicReplysList when loading more; it is not assigned anywhere
	 * in this class.
	 */
	private String replyid = "";
	private String topicid = "";
	/**
	 * 最新回复列表最后一条记录的id，作为加载更多的标示
	 */
	private String sinceid = "";
	/**
	 *  题主回复列表最后一条记录的id，作为加载更多的标示
	 */
	private String ownReplySinceId = "";
	/**请求的limit数*/
	private String limitid = "20";
	/**最新回复显示的title*/
	private String neweastReplyText = "最新回答";
	/**最热回复显示的title*/
	private String hotReplyText = "最热回答";
	/**题主回复显示的title*/
	private String ownReplyText = "题主回答";
	/**是否能加载更多*/
	private boolean isCanLoadMore = false;
	/**是否点击的是题主回复按钮*/
	private boolean isClickOwnReplyTitle = false;
	/**头像点开的用户id*/
	private String visitedUserId = "";
	
	/**
	 * 最新回复的列表是否倒序排列
	 * 初始为false
	 */
	private boolean isDesc = false;
	
	/**
	 * Builds the screen, wires every listener, shows the spinner, and starts the first load with
	 * both toggles off, matching the initial values of isClickOwnReplyTitle and isDesc.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HighApplication.getInstance().addActivity(this);
		// 从右向左滑动显示
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		setContentView(R.layout.activity_topic_details);
		ViewUtils.inject(this);
		mHandler = new Handler();
		mContext = this;
		// The topic id comes from the launching intent under "topicID"; every request here uses
		// it.
		topicid = getIntent().getStringExtra("topicID");
		header_title.setText("只看题主");
		
		// Both branches reset requestType so the reload replaces the list instead of appending to
		// it.
		header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**切换是否只看题主回复，并重新刷新*/
				if (isClickOwnReplyTitle) {
					isClickOwnReplyTitle = false;
					header_title.setTextColor(getResources().getColor(
							R.color.recomment_title_color_normal));
					requestType = REFRESH_TYPE;
					getTopicDetails(isClickOwnReplyTitle,isDesc);
				} else {
					isClickOwnReplyTitle = true;
					header_title.setTextColor(getResources().getColor(
							R.color.recomment_title_color_selected));
					requestType = REFRESH_TYPE;
					getTopicDetails(isClickOwnReplyTitle,isDesc);
				}
			}
		});
		// Logged-out users go to login instead of opening the menu; otherwise the menu layer
		// toggles between GONE and VISIBLE.
		menu_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!HighApplication.getInstance().isLogin()) {//是否登录
					startActivity(new Intent(mContext, LoginOptionsActivity.class));
				}else{
					menu_bar.requestFocus();
					if(outside_close.getVisibility()==View.GONE){
						outside_close.setVisibility(View.VISIBLE);
					}else{
						outside_close.setVisibility(View.GONE);
					}
				}
			}
		});
		// listInfo is the adapter's backing list and must be the same instance for the whole
		// screen, because refreshAdapter only mutates it and never replaces it.
		listInfo = new ArrayList<TopicDetailsInfo>();
		data = new ArrayList<TopicDetailsInfo>();
		adapter = new TopicDetailsAdapter(this, R.id.list_view, listInfo,new ITopicDetailsClickListener() {
			@Override
			public void OnItemClick(int position,String topicID) {

				// isFastDoubleClick drops rapid repeat taps. Every callback checks it first and
				// then checks login.
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						// position indexes listInfo directly, so the row is expected to carry a
						// reply, which is not the case for the topic or tag rows.
						TopicDetailsInfo info = listInfo.get(position);
						Intent intent = new Intent(TopicDetailsActivity.this,
								TopicDetailsMoreReplyActivity.class);
						intent.putExtra("replyId", info.reply.getId());
						// author and author_id are static and shared by every instance of this
						// screen; onResume sets them back to this screen's topic.
						intent.putExtra("subMaster",author); // 楼主nickname
						intent.putExtra("subMaster_id", author_id); // 楼主ID
						intent.putExtra("toNickName", info.reply.getOwner().getNickname()); // 用户nickname
						intent.putExtra("topicId", topicID);
						startActivity(intent);
					}
				}
			}

			@Override
			public void OnFollowClick(String userid,String followType) {
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						// followType is the author's current state: "follow" means already
						// followed, so the tap unfollows, and "unfollow" triggers follow. Any
						// other value does nothing.
						if (followType.equals("follow")) {
							unFollowUser(userid);
						} else if (followType.equals("unfollow")) {
							followUser(userid);
						}
					}
				}
			}

			@Override
			public void OnAvatarClick(User user,boolean isMyFollow) {
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						// Remembered so the result of the user page can be matched to the reply
						// rows of that user in onActivityResult.
						visitedUserId = user.getId();
						Intent uIntent = new Intent(mContext,UserPublishedActivity.class);
						uIntent.putExtra("user",user);
						uIntent.putExtra("isMyFollow",isMyFollow);
						startActivityForResult(uIntent,VISIT_USER_BACK_TYPE);
					}
				}
			}

			@Override
			public void OnOoClick(String replyid, int position,boolean isCanClick) {
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						// When isCanClick is false the tap is ignored. The counter changes only
						// after the server confirms, in onOOBtnChange.
						if (isCanClick) {
							onOoReply(replyid, topicid, position);
						} 
					}
				}
			}

			@Override
			public void OnXxClick(String replyid, int position,boolean isCanClick) {
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						if (isCanClick) {
							onXxReply(replyid, topicid, position);
						}
					}
				}
			}

			@Override
			public void OnReportBtnClick(String replyid) {
				if (!CommonUtils.isFastDoubleClick()) {
					if (!HighApplication.getInstance().isLogin()) {
						startActivity(new Intent(mContext, LoginOptionsActivity.class));
					} else {
						// Replies are reported with type "reply" and topics with type "topic" (see
						// onMenuClick); both open the same dialog activity.
						Intent intent = new Intent(mContext, ReportDialog.class);
						intent.putExtra("reportType", "reply");
						intent.putExtra("reportId", replyid);
						startActivity(intent);
					}
				}
			}
		});
		
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		no_data_layout.setVisibility(View.VISIBLE);
		// The linear interpolator gives the spinner a constant rotation speed instead of easing in
		// and out.
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tween_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		loading.setVisibility(View.VISIBLE);
		tips.setVisibility(View.GONE);
		loading.startAnimation(operatingAnim);
		getTopicDetails(false,false);
	}
	
	/**
	 * Click handler for the menu and toolbar views. A branch that returns early (login redirect,
	 * no network) leaves the menu layer as it was; every other branch falls through to hide it.
	 */
	public void onMenuClick(View view) {
		if (!CommonUtils.isFastDoubleClick()) {
			switch (view.getId()) {
			case R.id.reply_layout:
				if (!HighApplication.getInstance().isLogin()) {
					startActivity(new Intent(mContext, LoginOptionsActivity.class));
					return;
				} else {
					addReply();
				}
				break;
			case R.id.outside_close:
				break;
			case R.id.logo:
				returnParams();
				finish();
				break;
			case R.id.share_btn:{
				// Sharing needs the network and a loaded topic, because the share URL and content
				// come from currentTopicInfo.
				if (!HighApplication.getInstance().isNetWorkConnected()) {
					Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
					return;
				}else{
					if (currentTopicInfo == null) {
						Toast.makeText(mContext, "内容加载失败，请重试~",Toast.LENGTH_SHORT).show();
						break;
					}
					Intent shareIntent = new Intent(mContext,ShareActivity.class);
					shareIntent.putExtra("url",currentTopicInfo.getTopic().getShare_url());
					shareIntent.putExtra("content",currentTopicInfo.getTopic().getContent());
					startActivity(shareIntent);
				}
				break;
		     }
			case R.id.collect_btn:{
				if (!HighApplication.getInstance().isLogin()) {
					startActivity(new Intent(mContext, LoginOptionsActivity.class));
					return;
				} else {
					// The button's selected state stands for "favorited", so it decides between
					// remove and add.
					if (collect_btn.isSelected()) {
						removeFavoriteTopic(topicid);
					}else{
						addFavoriteTopic(topicid);
					}
				}
				break;
		     }
			case R.id.desc_btn:{
				// Changing the order throws away the pages already loaded: the list is rebuilt
				// from the start with the new isDesc.
				requestType = REFRESH_TYPE;
				if (desc_btn.isSelected()) {
					desc_btn.setSelected(false);
					/**取消倒序排列 */
					isDesc = false;
				}else{
					desc_btn.setSelected(true);
					/**设置为倒序排列*/
					isDesc = true;
				}
				//重新请求
				getTopicDetails(isClickOwnReplyTitle,isDesc);
				break;
		     }
			case R.id.report_btn:{
				if (!HighApplication.getInstance().isLogin()) {
					startActivity(new Intent(mContext, LoginOptionsActivity.class));
					return;
				}else{
					report_btn.setPressed(true);
					Intent intent = new Intent(mContext, ReportDialog.class);
					intent.putExtra("reportType", "topic");
					intent.putExtra("reportId", topicid);
					startActivity(intent);
				}
				break;
		      }
			}
			outside_close.setVisibility(View.GONE);
		}
	}

	/** 返回话题信息*/
	private void returnParams() {
		// returnTopic may still be null if the favorite state never changed and no reply was
		// posted, so the caller receives RESULT_OK with a null "topic".
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("topic",returnTopic);
		it.putExtras(bundle);
		setResult(RESULT_OK,it);
	}

	/**
	 * Copy of the topic handed back to the caller. changeTopicInfo and refreshCurrentTopic fill
	 * it.
	 */
	private GetTopic returnTopic = null;
	/**更改收藏话题的状态并且把新状态的话题在返回时返回*/
	public void changeTopicInfo(boolean isFavorite) {
		// On the first call this points returnTopic at the same object as currentTopicInfo, so
		// later flag changes show through both. If the topic never loaded, nothing is recorded.
		if (returnTopic == null) {
			if (currentTopicInfo != null) {
				currentTopicInfo.setIs_favorite(isFavorite);
				returnTopic = currentTopicInfo;
			}
		} else {
			returnTopic.setIs_favorite(isFavorite);
		}
	}

	/**
	 * Row 0 of listInfo must be the topic row; its owner and content are passed to the reply
	 * editor. An empty list means the topic has not loaded yet.
	 */
	private void addReply() {
		if (listInfo.size() <= 0) {
			Toast.makeText(mContext, "内容加载失败~", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(mContext, AddNewReplyActivity.class);
			intent.putExtra("topicId", topicid);
			/** 话题主人的名字 */
			intent.putExtra("toUserName", listInfo.get(0).topicinfo.getOwner().getNickname()); 
			/** 因为是话题回复，所以话题内容赋值给intent*/
			intent.putExtra("topicContent",listInfo.get(0).topicinfo.getTopic().getContent());
			/** 话题回复，评论ID，回复ID赋值为空*/
			intent.putExtra("commentId", "");
			intent.putExtra("toReplyId", "");
			startActivityForResult(intent, ADD_TOPIC_REPLY_TYPE);
		}
	}

	/**
	 * An empty data is a no-op, so a page with no rows leaves the list unchanged. With
	 * isReplyJust, data is inserted at insertPosition instead of being appended at the end.
	 */
	private void refreshAdapter(boolean isReplyJust) {
		if (data.size() > 0) {
			if (requestType == REFRESH_TYPE) {
				listInfo.clear();
				listInfo.addAll(data);
			} else {
				if (isReplyJust) {//插入到正确的位置，就是“最新回答”的下面一个位置
					listInfo.addAll(insertPosition(listInfo),data);
				} else {
					listInfo.addAll(data);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 *  给回复成功的新回复可以显示在“最新回答” 标签的下一个位置
	 * @param lInfo
	 * @return  “最新回答” 标签的下一个位置
	 */
	private int insertPosition(List<TopicDetailsInfo> lInfo) {
		// Scans listInfo, not the argument, for the first tag row whose text is the newest-replies
		// title and returns the index after it, or 1 (just below the topic) if there is none.
		// Example: [topic, hot tag, reply, newest tag, reply] gives 3 + 1 = 4.
		int position = 1;
		/**遍历是为了确定插入的位置*/
		for (int i = 0; i < listInfo.size(); i++) {
			TopicDetailsInfo dinfo = listInfo.get(i);
			if (dinfo.tagText.equals(neweastReplyText)) {
				position = i + 1;
				break;
			}else{
				position = 1;
			}
		}
		return position;
	}

	private void getTopicDetails(boolean isOwnReply,boolean isdesc) {
		/**判断网络是否可用*/
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			// Without a network connection the spinner overlay is removed and the pull indicators
			// stop, so the screen does not stay stuck loading.
			loading.clearAnimation();
			no_data_layout.setVisibility(View.GONE);
			onLoad();
			Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		} else {
			ApiTopic.getTopic(topicid, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> objectResponseInfo) {
					HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
					if (response.success()) {
						GetTopic getTopic = JSON.parseObject(response.getData(),GetTopic.class);
						if (getTopic != null) {
							// Refreshes the favorite button and the static author fields from the
							// server copy on every load.
							currentTopicInfo = getTopic;
							if (currentTopicInfo.isIs_favorite()) {
								collect_btn.setSelected(true);
							} else {
								collect_btn.setSelected(false);
							}
							author = currentTopicInfo.getOwner().getNickname();
							author_id = currentTopicInfo.getOwner().getId();
							TopicDetailsInfo info = new TopicDetailsInfo();
							info.type = TopicDetailsAdapter.ITEM_TOPIC_TYPE;
							info.topicinfo = getTopic;
							// data now holds only the topic row. The reply request started next is
							// asynchronous, so its rows reach the list later through its own
							// refreshAdapter call.
							data.clear();
							data.add(info);
							if (isOwnReply) {
								getOwnReplyList(topicid, "",getTopic.getOwner().getId(), limitid);
							} else {
								/**获取回复，刷新adapter列表*/
								getTopicReplysList("", "", isdesc);
							}
							// With REFRESH_TYPE this replaces listInfo with the single topic row.
							// The pending reply callback then switches to LOADMORE_TYPE and
							// appends below it.
							refreshAdapter(false);
							onLoad();
							loading.clearAnimation();
							no_data_layout.setVisibility(View.GONE);
						} else {
							// A successful response with no topic keeps the overlay visible but
							// swaps the spinner for the tips text.
							tips.setVisibility(View.VISIBLE);
							loading.setVisibility(View.GONE);
							loading.clearAnimation();
						}
					} else {
						CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
						onLoad();
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					// A failed request hides the overlay and spinner, so the list is left empty
					// with no tips text shown.
					loading.clearAnimation();
					no_data_layout.setVisibility(View.GONE);
					onLoad();
				}
			});
		}
	}

	/**
	 * 获取所有回复信息的接口
	 * @param replyId : 加载最新回复，传""
	 * @param sinceId ：第一个请求，传""
	 * @param isDesc ：判断排序，正序/倒序
	 */
	private void getTopicReplysList(String replyId, String sinceId,boolean isDesc) {
		// Builds one page in data: an optional hot tag and the hot replies, then an optional
		// newest tag and the newest replies. The tags appear only when is_tops is 1.
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		} else {
			ApiTopic.getReplyList(replyId, topicid, sinceId, limitid,isDesc, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> objectResponseInfo) {
					HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
					if (response.success()) {
						JSONObject replysData = JSON.parseObject(response.getData());
						/**判断是否显示标签   0:表示不显示 1.表示显示*/
						int isTops = replysData.getInteger("is_tops");
						/**最热回复列表*/
						List<Reply> topReplyList = JSON.parseArray(replysData.getString("tops"), Reply.class);
						// data is cleared here and not before the request, so the topic row added
						// by getTopicDetails stays in data until this response arrives.
						data.clear();
						if (topReplyList.size() > 0) {
							if (isTops == 1) {
								/**插入最热回答的tag标签*/
								TopicDetailsInfo tagInfo = new TopicDetailsInfo();
								tagInfo.type = TopicDetailsAdapter.ITEM_TAG_TYPE;
								tagInfo.tagText = hotReplyText;
								data.add(tagInfo);
							}
							for (Reply topReply : topReplyList) {
								TopicDetailsInfo topReplyInfo = new TopicDetailsInfo();
								// Replies written by the logged-in user get a separate row type so
								// the adapter can show them as the user's own answers.
								if (topReply.getOwner().getId().equals(HighApplication.getInstance().getCurrentUserId())) {
									//判断是否是自己
									topReplyInfo.type = TopicDetailsAdapter.ITEM_MY_ANSWER_TYPE;
								} else {
									topReplyInfo.type = TopicDetailsAdapter.ITEM_USER_REPLY_TYPE;
								}
								topReplyInfo.reply = topReply;
								data.add(topReplyInfo);
							}
						}
						List<Reply> newestReplyList = JSON.parseArray(replysData.getString("replys"),Reply.class);
						if (newestReplyList != null && newestReplyList.size() > 0) {
							if (isTops == 1) {
								/**插入最新回答的tag标签*/
								TopicDetailsInfo tagInfo = new TopicDetailsInfo();
								tagInfo.type = TopicDetailsAdapter.ITEM_TAG_TYPE;
								tagInfo.tagText = neweastReplyText;
								data.add(tagInfo);
							}
							for (Reply newestReply : newestReplyList) {
								TopicDetailsInfo newestReplyInfo = new TopicDetailsInfo();
								if (newestReply.getOwner().getId().equals(HighApplication.getInstance().getCurrentUserId())) {
									newestReplyInfo.type = TopicDetailsAdapter.ITEM_MY_ANSWER_TYPE;
								} else {
									newestReplyInfo.type = TopicDetailsAdapter.ITEM_USER_REPLY_TYPE;
								}
								newestReplyInfo.reply = newestReply;
								data.add(newestReplyInfo);
							}
							// The id of the last newest reply becomes the cursor for the next
							// page; hot replies never move it.
							sinceid = newestReplyList.get(newestReplyList.size() - 1).getId();
						}
						// A full page means more may exist. Example: with limitid "20", 20 replies
						// enable loading more and 7 disable it.
						if (newestReplyList.size() < Integer.parseInt(limitid)) {//返回数量小于limit时不能再加载更多
							isCanLoadMore = false;
						}else{
							isCanLoadMore = true;
						}
						// A first page with no replies of either kind gets a placeholder tag row.
						// onActivityResult looks for that row at index 1 and replaces it with the
						// first reply.
						if (topReplyList.size() <= 0 && newestReplyList.size() <= 0) {
							//没有回复  插入提示信息
							TopicDetailsInfo tagInfo = new TopicDetailsInfo();
							tagInfo.type = TopicDetailsAdapter.ITEM_TAG_TYPE;
							tagInfo.tagText = "这里还是一张白纸呢";
							data.add(tagInfo);
						}
						// From here on, until the next refresh, refreshAdapter appends, so this
						// page goes below the topic row and later pages go below this one.
						requestType = LOADMORE_TYPE;
						refreshAdapter(false);
					} else {
						CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
					}
				}
				
				@Override
				public void onFailure(HttpException e, String s) {
					Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}

	/**
	 * 获取题主自己的回复
	 * @param topicId :话题id
	 * @param since_id ：加载更多的标记
	 * @param owner_user_id : 话题主人的id
	 * @param limit : 请求数量
	 */
	private void getOwnReplyList(String topicId, String since_id,String owner_user_id, String limit) {
		// Called with an empty since_id for the first page and ownReplySinceId for later pages.
		// Failures are ignored, so the toggle stays highlighted and the list stays as it was.
		ApiTopic.getOwnReplyList(topicId, since_id, owner_user_id, limit,new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
				if (response.success()) {
					List<Reply> ownReplyList = JSON.parseArray(response.getData(),Reply.class);
					if (ownReplyList.size() > 0) {
						data.clear();
						// The owner-replies tag is added only when the list is being rebuilt. When
						// loading more, the rows are appended under the tag that is already there.
						if (requestType != LOADMORE_TYPE) {
							// 添加题主回答标签
							TopicDetailsInfo tagInfo = new TopicDetailsInfo();
							tagInfo.type = TopicDetailsAdapter.ITEM_TAG_TYPE;
							tagInfo.tagText = ownReplyText;
							data.add(tagInfo);
						}
						for (Reply reply : ownReplyList) {
							TopicDetailsInfo topReplyInfo = new TopicDetailsInfo();
							// 判断是否是自己的回复
							if (reply.getOwner().getId().equals(HighApplication.getInstance().getCurrentUserId())) {
								topReplyInfo.type = TopicDetailsAdapter.ITEM_MY_ANSWER_TYPE;
							} else {
								topReplyInfo.type = TopicDetailsAdapter.ITEM_USER_REPLY_TYPE;
							}
							topReplyInfo.reply = reply;
							data.add(topReplyInfo);
						}
						// Cursor for the next owner-replies page; it is kept separate from sinceid
						// so switching views does not mix the two paging positions.
						ownReplySinceId = ownReplyList.get(ownReplyList.size() - 1).getId();
						if (ownReplyList.size() < Integer.parseInt(limitid)) {
							isCanLoadMore = false;
						} else {
							isCanLoadMore = true;
						}
						// Same hand-off as in getTopicReplysList: after the first page everything
						// appends.
						requestType = LOADMORE_TYPE;
						refreshAdapter(false);
					} else {
						// On an empty page the toggle is switched back off visually. data,
						// ownReplySinceId and isCanLoadMore are left as they were. On the first page
						// the list holds only the header, so the full replies are loaded again.
						isClickOwnReplyTitle = false;
						header_title.setTextColor(getResources().getColor( R.color.recomment_title_color_normal));
						if (requestType != LOADMORE_TYPE) {
							getTopicReplysList("", "", isDesc);
						}
						// 提示用户
						Toast.makeText(mContext, "题主还没有回答哦~", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, response.getMessage(),Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(HttpException e, String s) {
				
			}
		});
	}

	/** 关注该用户 */
	private void followUser(String userid) {
		// On success only the topic row's author follow flag changes. Reply rows by the same user
		// are updated only through onActivityResult.
		ApiSelf.followUser(userid, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> objectResponseInfo) {
						HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
						if (response.success()) {
							onFollowBtnChange(true);
							Toast.makeText(mContext, response.getMessage(),Toast.LENGTH_SHORT).show();
						} else {
							CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
						}
					}
					
					@Override
					public void onFailure(HttpException e, String s) {
						
					}
				});
	}

	/**取消关注该用户 */
	private void unFollowUser(String userid) {
		ApiSelf.unfollowUser(userid, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> objectResponseInfo) {
						HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
						if (response.success()) {
							onFollowBtnChange(false);
							Toast.makeText(mContext, response.getMessage(),Toast.LENGTH_SHORT).show();
						} else {
							CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
						}
					}
					
					@Override
					public void onFailure(HttpException e, String s) {
						
					}
				});
	}

	/**加收藏 */
	private void addFavoriteTopic(String topidId) {
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		}else{
			// The button state flips before the request is sent. changeTopicInfo runs only when
			// the server reports success; otherwise the button flips back.
			collect_btn.setSelected(true);
			ApiSelf.addFavoriteTopic(topidId, new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> objectResponseInfo) {
							HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
							if (response.success()) {
								changeTopicInfo(true);
							} else {
								collect_btn.setSelected(false);
								CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
							}
						}
						
						@Override
						public void onFailure(HttpException e, String s) {
							collect_btn.setSelected(false);
						}
					});
		}
	}

	/**去除收藏 */
	private void removeFavoriteTopic(String topidId) {
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		}else{
			// The button state flips before the request is sent. changeTopicInfo runs only when
			// the server reports success; otherwise the button flips back.
			collect_btn.setSelected(false);
			ApiSelf.removeFavoriteTopic(topidId, new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> objectResponseInfo) {
							HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
							if (response.success()) {
								changeTopicInfo(false);
							} else {
								collect_btn.setSelected(true);
								CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
							}
						}
						
						@Override
						public void onFailure(HttpException e, String s) {
							collect_btn.setSelected(true);
						}
					});
		}
	}

	/**刷新关注状态 */
	private void onFollowBtnChange(boolean isMyFollow) {
		// Row 0 is assumed to be the topic row, since every rebuild puts the topic first.
		if (listInfo.size() > 0) {
			listInfo.get(0).topicinfo.getOwner().setIs_my_follow(isMyFollow);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 点击OO后修改OO的显示图标及OO数量
	 * @param position
	 */
	private void onOOBtnChange(int position) {
		// Local update after the server accepts: marks the reply and adds one to its count, for
		// example oo 5 becomes 6, then redraws.
		listInfo.get(position).reply.setIs_oo(true);
		listInfo.get(position).reply.setOo(listInfo.get(position).reply.getOo() + 1);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 点击XX后修改XX的显示图标及XX数量
	 * @param position
	 */
	private void onXXBtnChange(int position) {
		listInfo.get(position).reply.setIs_xx(true);
		listInfo.get(position).reply.setXx(listInfo.get(position).reply.getXx() + 1);
		adapter.notifyDataSetChanged();
	}

	/**
	 * position is final because the callback uses it after the request returns. It refers to the
	 * row that was tapped; if listInfo is rebuilt while the request is pending, the counter lands
	 * on whatever row now sits at that index.
	 */
	private void onOoReply(String replyid, String topicid, final int position) {
		ApiTopic.ooReply(replyid, topicid, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
				if (response.success()) {
					onOOBtnChange(position);
				} else {
					CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {

			}
		});
	}

	private void onXxReply(String replyid, String topicid, final int position) {
		ApiTopic.xxReply(replyid, topicid, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
				if (response.success()) {
					onXXBtnChange(position);
				} else {
					CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent dataIntent) {
		// Only successful results are handled. A cancelled reply editor or user page changes
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_TOPIC_REPLY_TYPE:
				/**回复成功 --- 进行数据刷新*/
				Reply mReply = (Reply) dataIntent.getSerializableExtra("replyKey");
				// With one row or fewer (the topic alone or nothing), the new reply is neither
				// shown nor followed by a topic refresh.
				if (listInfo.size() > 1) {
					// Row 1 holds the placeholder when the topic had no replies, so the first
					// reply takes its place instead of being inserted after it.
					if (listInfo.get(1).tagText.equals("这里还是一张白纸呢")) {
						// 第一次回复
						TopicDetailsInfo info = new TopicDetailsInfo();
						info.reply = mReply;
						if (mReply.getOwner().getId().equals(HighApplication.getInstance().getCurrentUserId())) {
							info.type = TopicDetailsAdapter.ITEM_MY_ANSWER_TYPE;
						} else {
							info.type = TopicDetailsAdapter.ITEM_USER_REPLY_TYPE;
						}
						listInfo.set(1, info);
						adapter.notifyDataSetChanged();
					} else {
						TopicDetailsInfo info = new TopicDetailsInfo();
						info.reply = mReply;
						if (mReply.getOwner().getId().equals(HighApplication.getInstance().getCurrentUserId())) {
							info.type = TopicDetailsAdapter.ITEM_MY_ANSWER_TYPE;
						} else {
							info.type = TopicDetailsAdapter.ITEM_USER_REPLY_TYPE;
						}
						// Reuses the load-more path with isReplyJust so the single new reply is
						// inserted just under the newest-replies tag, or under the topic if that
						// tag is absent.
						data.clear();
						data.add(info);
						requestType = LOADMORE_TYPE;
						refreshAdapter(true);
					}
					// Fetches the topic again so the caller gets up-to-date data through
					// returnTopic.
					refreshCurrentTopic();
				}
				break;
			case VISIT_USER_BACK_TYPE:
				String follow_type = dataIntent.getStringExtra("followtype");
				for (TopicDetailsInfo info : listInfo) {
					// Rows for the topic or for tags have no reply and are skipped. Every reply by
					// the visited user gets the follow state returned from the user page.
					if (info.reply != null && info.reply.getOwner().getId().equals(visitedUserId)) {
						info.reply.getOwner().setIs_my_follow(follow_type.equals("follow"));
					}
				}
				// The topic row is updated only when the visited user is the topic's author.
				if (!visitedUserId.equals(currentTopicInfo.getOwner().getId())) {
					break;
				}
				if (follow_type.equals("unfollow")) {
					onFollowBtnChange(false);
				} else {
					if (follow_type.equals("follow")) {
						onFollowBtnChange(true);
					}
				}
				break;
			}
		}

	}

	/**在回复完之后 刷新当前的topic*/
	private void refreshCurrentTopic() {
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			Toast.makeText(mContext, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		} else {
			ApiTopic.getTopic(topicid, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> objectResponseInfo) {
					HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
					if (response.success()) {
						// Replaces returnTopic with a fresh object, so it no longer shares state
						// with currentTopicInfo; a later changeTopicInfo edits only this copy.
						returnTopic = JSON.parseObject(response.getData(),GetTopic.class);
					} else {
						CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hands returnTopic to the caller before finishing. Every other key returns false, so
		// it is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnParams();
			this.finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Until the topic has loaded, the static fields keep whatever value was last set.
		if (currentTopicInfo != null) {
			author = currentTopicInfo.getOwner().getNickname();
			author_id = currentTopicInfo.getOwner().getId();
		}
	}

	@Override
	public void onRefresh() {
		// A pull-down restarts from the first page in the current view and order.
		requestType = REFRESH_TYPE;
		getTopicDetails(isClickOwnReplyTitle,isDesc);//刷新的话，需要排序标记
	}

	@Override
	public void onLoadMore() {
		// Nothing happens while the list is empty. When no more pages exist, the indicator stops
		// at once.
		if (listInfo.size() > 0) {
			if (isCanLoadMore) {
				if (isClickOwnReplyTitle) {
					// The owner id is read from the topic row at index 0 rather than from
					// currentTopicInfo.
					getOwnReplyList(topicid, ownReplySinceId,listInfo.get(0).topicinfo.getOwner().getId(), limitid);
				} else {
					getTopicReplysList(replyid, sinceid,isDesc);
				}
				requestType = LOADMORE_TYPE;
				// The indicators stop 2000 ms after the request starts, whether or not the
				// response has arrived by then.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onLoad();
					}
				}, 2000);
			} else {
				onLoad();
			}
		}
	}

	/**
	 * Stops both the pull-down and the load-more indicators and sets the last-refresh label.
	 * Success, failure and offline paths all call it.
	 */
	public void onLoad() {//加上刚刚
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("刚刚");
	}

	/**楼主*/
	public static String author = null;
	/**楼主id*/
	public static String author_id = null;
}
