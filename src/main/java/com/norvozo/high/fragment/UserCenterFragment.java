/*
 * Builds the user centre screen. It shows the nickname, avatar and level cached in
 * HighApplication, then fills in follower and following counts and the displayed badges from
 * network calls, and opens a separate activity for each linked section. getMyInfo hands the
 * fetched profile to HighApplication but does not redraw anything. Redrawing goes through
 * displayUserInfo, which is public, reachable through the static userCenterFragment field, and can
 * be given a Self directly. Badge selection runs through BadgeActivity and comes back to
 * onActivityResult, which reloads the badge row.
 */
package com.norvozo.high.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norvozo.high.activity.BadgeActivity;
import com.norvozo.high.activity.FansActivity;
import com.norvozo.high.activity.FavoriteTopicActivity;
import com.norvozo.high.activity.MSGCenterActivity;
import com.norvozo.high.activity.MyFollowActivity;
import com.norvozo.high.activity.MyPublishedActivity;
import com.norvozo.high.activity.UpdateProfileActivity;
import com.norvozo.high.activity.UserReplyActivity;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.Self;
import com.norvozo.high.model.UserCenterInfo;
import com.norvozo.high.net.ApiBadge;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.ApiUser;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.LogoutDialog;
import com.norvozo.high.widget.RoundProgressBar;
import com.norvozo.high.widget.XPullCommonListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class UserCenterFragment extends Fragment implements XPullCommonListView.IXListViewListener {

	/**
	 * Request code for BadgeActivity. onActivityResult reloads badges only for this code together
	 * with RESULT_OK.
	 */
	public static final int REQUEST_BADGE_CHOOSE_CODE = 88;
	private Context mContext;
	private View mView;
	private TextView fansNum, followNum;
	public TextView username,level;

	public ImageView userAvatar,avatar_big;
	public ImageView vip;
	/**
	 * Points at the most recently created instance, giving other classes access to its public
	 * members such as displayUserInfo and the public views.
	 */
	public static UserCenterFragment userCenterFragment = null;
	private ImageLoader imageLoader;
	private LinearLayout badge_layout;
	/**
	 * options draws images rounded and is used for the small avatar and the badge images.
	 * notRoundOptions leaves the big avatar unrounded. Both cache in memory and on disc and decode
	 * as RGB_565.
	 */
	private DisplayImageOptions options,notRoundOptions;
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	private List<UserCenterInfo> userCenterInfoList = null;
	private List<UserCenterInfo> data = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		mContext = this.getActivity();
		mView = inflater.inflate(R.layout.fragment_user_center, container,
				false);
		userCenterFragment = this;
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// ImageLoader初始化头像显示参数
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		notRoundOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Only passes the result to HighApplication.storageSelfInfo, and its callback may run
		// after displayUserInfo below has already read the cached values.
		getMyInfo();

		// 我的粉丝点击跳转UPPC
		RelativeLayout fansLayout = (RelativeLayout) mView.findViewById(R.id.fans_layout);
		// 我的关注点击跳转UPPC
		RelativeLayout myFollowLayout = (RelativeLayout) mView.findViewById(R.id.my_followed_layout);
		// 我的问答点击跳转UPPC
		RelativeLayout myQuestionLayout = (RelativeLayout) mView.findViewById(R.id.my_question_layout);
		RelativeLayout myFavariteTopic = (RelativeLayout) mView.findViewById(R.id.my_collect_layout);
		// 退出登录layout
		RelativeLayout logOutLayout = (RelativeLayout) mView.findViewById(R.id.logout_layout);
		RelativeLayout myAnswerLayout = (RelativeLayout) mView.findViewById(R.id.my_answer_layout);

		fansNum = (TextView) mView.findViewById(R.id.fans_num);
		followNum = (TextView) mView.findViewById(R.id.follow_num);
		userAvatar = (ImageView) mView.findViewById(R.id.user_avatar);
		username = (TextView) mView.findViewById(R.id.username);
		level = (TextView) mView.findViewById(R.id.level);
		vip = (ImageView) mView.findViewById(R.id.vip);
		avatar_big = (ImageView) mView.findViewById(R.id.avatar_big);
		badge_layout = (LinearLayout) mView.findViewById(R.id.badge_layout);
		badge_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(mContext, BadgeActivity.class),REQUEST_BADGE_CHOOSE_CODE);
			}});
		// The VIP mark stays hidden unless the cached verification flag equals "1" exactly.
		vip.setVisibility(View.GONE);
		if (HighApplication.getInstance().getSelfVerified().equals("1")) {
			vip.setVisibility(View.VISIBLE);
		}
		// Passing false makes displayUserInfo read from HighApplication, so null is acceptable for
		// self here.
		displayUserInfo(false, null);
		String userid = HighApplication.getInstance().getCurrentUserId();
		// 获取粉丝数量
		getFollowersCount(userid);
		// 获取关注数量
		getFollowingCount(userid);

		userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each navigation click is skipped when CommonUtils.isFastDoubleClick returns
				// true.
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(mContext,
							UpdateProfileActivity.class));
				}
			}
		});

		fansLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(getActivity(),
							FansActivity.class));

				}
			}
		});

		myFollowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(getActivity(),
							MyFollowActivity.class));

				}
			}
		});
		
		myFavariteTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(getActivity(),
							FavoriteTopicActivity.class));

				}
			}
		});

		myQuestionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					Intent uIntent = new Intent(mContext, MyPublishedActivity.class);
					startActivity(uIntent);
				}
			}
		});

		myAnswerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					Intent intent = new Intent(getActivity(),UserReplyActivity.class);
					intent.putExtra("topTitle", "我的回答");
					startActivity(intent);
				}
			}
		});

		ImageButton msgBtn = (ImageButton) mView.findViewById(R.id.btn_to_msg);
		msgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(getActivity(), MSGCenterActivity.class));
				}
			}
		});

		logOutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					startActivity(new Intent(mContext, LogoutDialog.class));
				}
			}
		});
		return mView;
	}

	/**
	 * When msgFromUpdateProfileActivity is true, the values come from self, which must then be
	 * non-null; otherwise they come from HighApplication. The same avatar URL goes to both image
	 * views with different options, and the level gets a "Lv " prefix, so level "3" shows "Lv 3".
	 * If UpdateProfileActivity.instance is non-null, that activity is finished.
	 */
	public void displayUserInfo(boolean msgFromUpdateProfileActivity,
			Self self) {
		String currentAvatarPath;
		String currentUserName;
		String currentLevel;

		if (!msgFromUpdateProfileActivity) {
			currentAvatarPath = HighApplication.getInstance().getAvatarUrl();
			currentUserName = HighApplication.getInstance().getCurrentNickName();
			currentLevel = HighApplication.getInstance().getCurrentLevel();
		} else {
			currentAvatarPath = self.getAvatar();
			currentUserName = self.getNickname();
			currentLevel = self.getLevel();
		}
		imageLoader.displayImage(currentAvatarPath, avatar_big,notRoundOptions, imageLoadingListener);
		imageLoader.displayImage(currentAvatarPath, userAvatar,options, imageLoadingListener);
		username.setText(currentUserName);
		level.setText("Lv " + currentLevel);
		//如果头像编辑页面未被销毁，则关闭页面
		if(UpdateProfileActivity.instance != null){
			UpdateProfileActivity.instance.finish();
		}
		// Badges are reloaded on every redraw, so a profile update also refreshes the badge row.
		getShowBadge(HighApplication.getInstance().getCurrentUserId());
	}
	
	/**
	 * Expects data to be an object whose show_box field is an array of badges. onFailure leaves
	 * the row untouched.
	 */
	private void getShowBadge(String userid){
		ApiBadge.getShowBadges(userid, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
				if(response.success()){
					JSONObject badgeData = JSON.parseObject(response.getData());
					List<Badge> badgeList = JSON.parseArray(badgeData.getString("show_box"),Badge.class);

					int showCount = badgeList.size();
					// Clearing first keeps repeated calls, such as one after a profile update and
					// one after a badge choice, from stacking duplicate badge views.
					badge_layout.removeAllViews();
					// With no badges, the row shows a centred prompt instead, and the click
					// listener on badge_layout still opens BadgeActivity.
					if(showCount <= 0){
						TextView textView = new TextView(mContext);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL;
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(mContext.getResources().getColor(R.color.recomment_user_text_color));
						textView.setTextSize(16);
						textView.setText("点击此处展示勋章");
						textView.setLayoutParams(params);
						badge_layout.addView(textView);
					}else{
						for (int i = 0; i < showCount; i++){
							Badge badge = badgeList.get(i);
							// This local mView shadows the fragment's root view field. Each badge
							// gets its own inflated item.
							View mView = LayoutInflater.from(mContext).inflate(R.layout.badge_item, badge_layout,false);
							RelativeLayout badge_relativelayout = (RelativeLayout) mView.findViewById(R.id.badge_relativelayout);
							RoundProgressBar progressBar = (RoundProgressBar) mView.findViewById(R.id.round_progress_bar);

							progressBar.setTextIsDisplayable(false);
							// The ring shows the badge's percent with its numeric label hidden.
							progressBar.setProgress(badge.getPercent());

							DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
							// The screen width goes through px2dip, loses 30, and comes back
							// through dip2px. Each badge then takes a third of the result: if that
							// result is 990, each badge is 330 wide.
							int width = ConvertUtils.dip2px(mContext,ConvertUtils.px2dip(mContext, mDisplay.widthPixels)-30);
							RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) badge_relativelayout.getLayoutParams();
						    linearParams.width = width/3;
						    badge_relativelayout.setLayoutParams(linearParams);

							TextView badgeName = (TextView) mView.findViewById(R.id.badge_name);
							ImageView badgeImg = (ImageView) mView.findViewById(R.id.badge_img);

							badgeName.setText(badge.getName());
							imageLoader.displayImage(badge.getImage(), badgeImg,options, imageLoadingListener);
							badge_layout.addView(mView);
						}
					}
					
				}else{
					CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
				}
				
			}

			@Override
			public void onFailure(HttpException e, String s) {
			}});
	}

	/**
	 * Checks connectivity first and, when offline, only shows a toast. On success, the data
	 * payload is parsed as a string and shown unchanged in fansNum. A failed request leaves the
	 * previous text in place.
	 */
	private void getFollowersCount(String userid) {
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			// 网络不可用提示
			Toast.makeText(mContext, R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			ApiUser.getFollowersCount(userid,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							HighResponse response = JSON.parseObject(
									objectResponseInfo.result,
									HighResponse.class);
							if(response.success()){
								String count = JSON.parseObject(response.getData(),String.class);
								fansNum.setText(count);
							}else{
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
	 * Same flow as getFollowersCount, but the result is written into followNum.
	 */
	private void getFollowingCount(String userid) {
		if (!HighApplication.getInstance().isNetWorkConnected()) {
			// 网络不可用提示
			Toast.makeText(mContext, R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			ApiUser.getFollowingCount(userid,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							HighResponse response = JSON.parseObject(
									objectResponseInfo.result,
									HighResponse.class);
							if(response.success()){
								String count = JSON.parseObject(response.getData(),String.class);
								followNum.setText(count);
							}else{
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
	 * Passes the parsed Self to HighApplication.storageSelfInfo, and nothing on screen changes
	 * here. onFailure ignores errors.
	 */
	private void getMyInfo() {
		ApiSelf.getMyInfo(new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> objectResponseInfo) {
				HighResponse response = JSON.parseObject(
						objectResponseInfo.result, HighResponse.class);
				if (response.success()) {
					Self self = JSON.parseObject(response.getData(),
							Self.class);

					HighApplication.getInstance().storageSelfInfo(self);

				} else {
					CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
				}

			}

			@Override
			public void onFailure(HttpException e, String s) {

			}
		});
	}

	/**
	 * Required by IXListViewListener, but this screen does no refreshing or paging through it, so
	 * both handlers are empty.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * Results with other request codes, or without RESULT_OK, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity aty = getActivity();
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case REQUEST_BADGE_CHOOSE_CODE:
				getShowBadge(HighApplication.getInstance().getCurrentUserId());
				break;
			default:
				break;			
			}
		}
	}

}
