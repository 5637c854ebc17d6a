/*
 * Renders a topic detail list in which each TopicDetailsInfo row carries a type field that picks
 * one of four layouts: the topic itself, the current user's reply, another user's reply, or a
 * single line of tag text. getView inflates a view and tags it with a holder for its type on first
 * use, or takes the holder back from a recycled view, then binds the row's data and attaches click
 * handlers. Each user action (follow, avatar, like, dislike, report, item tap) is passed to the
 * ITopicDetailsClickListener given to the constructor, and the adapter itself never changes the
 * data. Binding the topic row writes two fields, the follow state string and the topic id, which
 * click handlers read later. Avatars and pictures load asynchronously through the shared
 * ImageLoader, using the two option sets built in the constructor.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.activity.TopicDetailsActivity;
import com.norvozo.high.holder.TopicMyReplyViewHolder;
import com.norvozo.high.holder.TopicUserReplyViewHolder;
import com.norvozo.high.holder.TopicViewHolder;
import com.norvozo.high.listener.ITopicDetailsClickListener;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.TopicDetailsInfo;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.utils.DateFormatUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class TopicDetailsAdapter extends ArrayAdapter<TopicDetailsInfo> {
	/**
	 * These values are what TopicDetailsInfo.type is expected to hold. ListView uses them as
	 * indexes into its recycle bins, so they must stay between 0 and getViewTypeCount() minus 1.
	 */
	public static final int ITEM_TOPIC_TYPE = 0;
	public static final int ITEM_MY_ANSWER_TYPE = 1;
	public static final int ITEM_USER_REPLY_TYPE = 2;
	public static final int ITEM_TAG_TYPE = 3;
	public Context mContext;
	/**
	 * This is the same list object handed to the ArrayAdapter superclass, so getItemViewType and
	 * getItem read the same rows.
	 */
	private List<TopicDetailsInfo> mList;
	private ImageLoader imageLoader;
	/**
	 * Avatar options, the set with the rounded displayer.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for the topic picture and badge images: the same caching as the avatar set, with no
	 * rounding.
	 */
	private DisplayImageOptions imageOptions;
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	private ITopicDetailsClickListener mClickListener = null;
	/**
	 * Written each time the topic row is bound and read only when the follow button is clicked.
	 * The click therefore sends the value from the most recent topic-row bind, not a value
	 * captured for that row.
	 */
	private String followOrUnfollow;
	/**
	 * Set from the topic row at bind time. Reply rows read it only when tapped, so until a topic
	 * row has been bound they pass this initial value.
	 */
	private String topicid="";
	
	@SuppressWarnings("deprecation")
	public TopicDetailsAdapter(Context context, int resource,
			List<TopicDetailsInfo> objects, ITopicDetailsClickListener listener) {
		super(context, resource, objects);
		mContext = context;
		mList = objects;
		mClickListener=listener;
		// The field has no initializer, so this branch runs on every construction and takes the
		// ImageLoader singleton.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// A stub drawable shows until the load finishes. Results are cached in memory and on disk.
		// RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT subsamples large
		// images by an integer factor while decoding. The displayer rounds corners with a radius
		// of 600.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(600)).build();
		// Differs from the avatar set only in its stub drawable and in having no rounding
		// displayer.
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_bg)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of type constants above. A row whose type falls outside 0 to 3
		// breaks view recycling.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ListView only passes back a convertView that was created for the same view type, so the
		// tag cast in the else branch always matches the holder class made for that type here.
		final int type = getItemViewType(position);
		TopicViewHolder topicViewHolder = null;
		TopicMyReplyViewHolder myReplyViewHolder = null;
		TopicUserReplyViewHolder userReplyViewHolder = null;
		TagViewHolder tagViewHolder = null;
		// Declared final so the anonymous click listeners below can read this row's data when
		// clicked.
		final TopicDetailsInfo info=getItem(position);
		// 当view再遇到需要获取数据时 先判断缓存是否存在
		if (convertView == null) {
			// 根据不同类型的view 加载不同的xml资源文件
			switch (type) {
			case ITEM_TOPIC_TYPE:
				// 通过LayoutInflater 来加载一个xml的布局文件作为一个View对象
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_topic_details_mian_item, parent,
						false);
				// InitView looks up the child views and stores them in the holder. setTag keeps
				// the holder on the view, so a reused view skips the lookups.
				topicViewHolder = new TopicViewHolder();
				topicViewHolder.InitView(topicViewHolder, convertView);
				convertView.setTag(topicViewHolder);
				break;
			case ITEM_MY_ANSWER_TYPE:
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_topic_details__myreply_item, parent,
						false);
				myReplyViewHolder = new TopicMyReplyViewHolder();
				myReplyViewHolder.InitView(myReplyViewHolder, convertView);
				convertView.setTag(myReplyViewHolder);
				break;
			case ITEM_USER_REPLY_TYPE:
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_topic_details_userreply_item, parent,
						false);
				userReplyViewHolder = new TopicUserReplyViewHolder();
				userReplyViewHolder.InitView(userReplyViewHolder, convertView);
				convertView.setTag(userReplyViewHolder);
				break;
			case ITEM_TAG_TYPE:
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_topic_details_tag_item, parent,
						false);
				tagViewHolder = new TagViewHolder();
				tagViewHolder.InitView(tagViewHolder, convertView);
				convertView.setTag(tagViewHolder);
			default:
				break;
			}
		} else {
			switch (type) {
			case ITEM_TOPIC_TYPE:
				topicViewHolder = (TopicViewHolder) convertView.getTag();
				break;
			case ITEM_MY_ANSWER_TYPE:
				myReplyViewHolder = (TopicMyReplyViewHolder) convertView
						.getTag();
				break;
			case ITEM_USER_REPLY_TYPE:
				userReplyViewHolder = (TopicUserReplyViewHolder) convertView
						.getTag();
				break;
			case ITEM_TAG_TYPE:
				tagViewHolder = (TagViewHolder) convertView.getTag();
			default:
				break;
			}
		}	
		
		switch (type) {
		case ITEM_TOPIC_TYPE:
			
			imageLoader.displayImage(info.topicinfo.getOwner().getAvatar(),
			topicViewHolder.user_avatar, options, imageLoadingListener);
			
			topicViewHolder.username.setText(info.topicinfo.getOwner().getNickname());
			// The time, follow button and verified badge are reset to GONE on every bind before
			// the conditions below turn them back on, because a recycled view keeps whatever
			// visibility its previous row left.
			topicViewHolder.time.setVisibility(View.GONE);
			topicViewHolder.content.setText(info.topicinfo.getTopic().getContent());
			topicViewHolder.level.setText("Lv"+info.topicinfo.getOwner().getLevel());
			final String imageStr=info.topicinfo.getTopic().getImage();
			topicViewHolder.follow_btn.setVisibility(View.GONE);
			topicViewHolder.vip.setVisibility(View.GONE);
			
			// Only the exact string "1" shows the badge; any other value leaves it hidden.
			if(info.topicinfo.getOwner().getVerified().equals("1")){
				topicViewHolder.vip.setVisibility(View.VISIBLE);
			}
			// Show the follow button unless the owner id is "-1" or the owner is the current user
			if(!info.topicinfo.getOwner().getId().equals("-1")){	
				// The owner is matched to the current user by nickname, not by id.
				if(!info.topicinfo.getOwner().getNickname().equals(HighApplication.getInstance().getCurrentNickName())){
					topicViewHolder.follow_btn.setVisibility(View.VISIBLE);
					// The icon shows whether the owner is already followed. The field records the
					// string that the click handler will send.
					if(info.topicinfo.getOwner().isIs_my_follow()){
						topicViewHolder.follow_btn.setImageResource(R.drawable.ic_subscribe);
						followOrUnfollow="follow";
					}else{
						topicViewHolder.follow_btn.setImageResource(R.drawable.btn_add_follow);
						followOrUnfollow="unfollow";
					}
				}
			}
			
			// An empty image string hides the picture. Any other value resizes the view and starts
			// a load.
			if (imageStr.equals("")) {
				topicViewHolder.image.setVisibility(View.GONE);
			} else {	
				topicViewHolder.image.setVisibility(View.VISIBLE);
				DisplayMetrics mDisplay=HighApplication.getInstance().getDeviceDisplayMetrics();
				LayoutParams linearParams = (LayoutParams) topicViewHolder.image.getLayoutParams();  
				// The height follows the screen width: widthPixels is converted to dp, 12 dp are
				// taken off, and the result is converted back to pixels, so the margin is removed
				// in density-independent units. The width is left to the layout.
				linearParams.height=ConvertUtils.dip2px(mContext, ConvertUtils.px2dip(mContext, mDisplay.widthPixels)-12);
				topicViewHolder.image.setLayoutParams(linearParams);
				imageLoader.displayImage(info.topicinfo.getTopic().getImage(),
						topicViewHolder.image, imageOptions,imageLoadingListener);
			}
			
			  topicid=info.topicinfo.getTopic().getId();
			 // Owner values are copied into finals at bind time. The avatar click passes
			 // isMyFollow as captured here, so a follow change made later reaches that click only
			 // after the row is bound again.
			 final String followedUserID=info.topicinfo.getOwner().getId();
			 final String avatar=info.topicinfo.getOwner().getAvatar();
			 final String nickname=info.topicinfo.getOwner().getNickname();
			 final String level=info.topicinfo.getOwner().getLevel();
			 final boolean isMyFollow=info.topicinfo.getOwner().isIs_my_follow();
			
			topicViewHolder.follow_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// followOrUnfollow is read when the click happens, not when this listener is
					// created.
					mClickListener.OnFollowClick(followedUserID,followOrUnfollow);
				}
			});
			
			topicViewHolder.user_avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An owner id of "-1" gets no avatar action, matching the rule that hides the
					// follow button.
					if(!info.topicinfo.getOwner().getId().equals("-1")){	
						mClickListener.OnAvatarClick(info.topicinfo.getOwner(),isMyFollow);
					}
				}
			});
			
			//get badge data
            topicViewHolder.badge_layout.setVisibility(View.GONE);
			// The badge layout was hidden just above and is shown again only when this list is
			// non-empty.
			List<Badge> badges=info.topicinfo.getTopic().getBadge();
			if(badges.size()>0){
				topicViewHolder.badge_layout.setVisibility(View.VISIBLE);
				// Clearing first is required because a recycled row still holds the badges from
				// its previous bind, and the loop would add more after them.
				topicViewHolder.badge_layout.removeAllViews();
				for(int i=0;i<badges.size();i++){
					final Badge badge=badges.get(i);
					// Inflated against the badge layout so it gets matching layout params, but not
					// attached. addView at the end of the loop attaches it.
					View mView = LayoutInflater.from(mContext).inflate(R.layout.badge_common_item,topicViewHolder.badge_layout,false);
					
					RelativeLayout badge_relativelayout=(RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
					DisplayMetrics mDisplay=HighApplication.getInstance().getDeviceDisplayMetrics();
					// Each badge gets a third of the screen width less 30 dp, in pixels. For
					// example, if the converted width is 1000 px, each badge is 333 px wide, and
					// integer division drops the remaining pixel.
					int width=ConvertUtils.dip2px(mContext, ConvertUtils.px2dip(mContext, mDisplay.widthPixels)-30);
					LayoutParams linearParams = (LayoutParams) badge_relativelayout.getLayoutParams();  
					
					linearParams.width=width/3;
					badge_relativelayout.setLayoutParams(linearParams);				
					TextView badgeName=(TextView)mView.findViewById(R.id.badge_name);
					ImageView badgeImg=(ImageView)mView.findViewById(R.id.badge_img);			
					badgeName.setText(badge.getName());
					
					imageLoader.displayImage(badge.getImage(),
							badgeImg, imageOptions,imageLoadingListener);
					
					topicViewHolder.badge_layout.addView(mView);					
				}
			}
			
			break;
		case ITEM_MY_ANSWER_TYPE:
			
			// The current user's reply row binds avatar, name, verified badge, time, text and
			// counts, then builds a one-line preview of the first sub-reply.
			imageLoader.displayImage(info.reply.getOwner().getAvatar(),myReplyViewHolder.user_avatar, options,
					imageLoadingListener);
			myReplyViewHolder.reply_username.setText(info.reply.getOwner().getNickname());
			myReplyViewHolder.vip.setVisibility(View.GONE);
			if(info.reply.getOwner().getVerified().equals("1")){
				myReplyViewHolder.vip.setVisibility(View.VISIBLE);
			}
			myReplyViewHolder.reply_time.setText(DateFormatUtils.newStr(info.reply.getCreated_time()));		
				  myReplyViewHolder.user_reply_text.setText(info.reply.getContent());
			myReplyViewHolder.likeCount.setText(String.valueOf(info.reply.getOo()));
			myReplyViewHolder.dislikeCount.setText(String.valueOf(info.reply.getXx()));
			myReplyViewHolder.reply_count.setText(String.valueOf(info.reply.getSubreply_count()));
			// The preview and the "more" line are reset to GONE for recycled views. The block
			// below shows them only when there is at least one sub-reply.
			myReplyViewHolder.reply_view.setVisibility(View.GONE);
			myReplyViewHolder.more.setVisibility(View.GONE);
			if(info.reply.getSubreplys()!=null&&info.reply.getSubreplys().size()>0){
				myReplyViewHolder.reply_view.setVisibility(View.VISIBLE);
				// Only element 0 of the sub-replies is shown.
				String replayNickName=info.reply.getSubreplys().get(0).getOwner().getNickname();
				String replyUserId=info.reply.getSubreplys().get(0).getOwner().getId();
				String replyContent=": "+info.reply.getSubreplys().get(0).getContent()+" ";
				String replyUser=replayNickName+" ";
				String replyTime=DateFormatUtils.newStr(info.reply.getSubreplys().get(0).getCreated_time());
				String tizhu="";
				String content="";
				// The author marker is added only when the first sub-reply's author id equals the
				// static TopicDetailsActivity.author_id and the outer reply's owner id is not
				// "-1". The line is built as name, optional marker, ": content ", then time.
				if(TopicDetailsActivity.author_id.equals(replyUserId)&&!info.reply.getOwner().getId().equals("-1")){
				   tizhu=" [题主] ";
			    content=replyUser+tizhu+replyContent+replyTime;
			    }else{
			    	 content=replyUser+replyContent+replyTime;
			    }
				// Span offsets come from these lengths. With nickname "Ann", replyUser is "Ann "
				// (4 chars) and the marker " [题主] " is 6 chars, so content "hi" gives name 0–4,
				// marker 4–10, ": hi " 10–15 and time from 15 to the end. Without the marker,
				// tizhuLength is 0 and the content span starts at 4.
				int replyContentLength=replyContent.length();
				int replyUserLength=replyUser.length();
				int replyTimeLength=replyTime.length();
				int tizhuLength=tizhu.length();
				
				int allLength=content.length();	
				
                SpannableString spanStr=new SpannableString(content);
               
                spanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.white_color_title_style)  , 0, replyUserLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(TopicDetailsActivity.author_id.equals(replyUserId)){
                	// When no marker was added, this range runs from replyUserLength to
                	// replyUserLength, so the span covers no characters.
                	spanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.sub_title_style)  , replyUserLength ,replyUserLength+tizhuLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                spanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.white_color_title_style)  , replyUserLength+tizhuLength, replyUserLength+tizhuLength+replyContentLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	      
                spanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.gray_color_time_style), replyUserLength+tizhuLength+replyContentLength, allLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // BufferType.SPANNABLE keeps the styled spans when the text is set.
                myReplyViewHolder.u_reply_text.setText(spanStr,TextView.BufferType.SPANNABLE); 
                // Only the first sub-reply is shown, so the link counts the rest: a subreply count
                // of 5 gives a count of 4 in the text.
                if(info.reply.getSubreply_count()>1){
                	myReplyViewHolder.more.setVisibility(View.VISIBLE);
                	myReplyViewHolder.more.setText("更多"+(info.reply.getSubreply_count()-1)+"条评论...");
                }
			}
			
			// Sends the row position and the topicid field as it stands when tapped.
			myReplyViewHolder.top_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mClickListener.OnItemClick(position, topicid);
				}
			});
			// The like icon mirrors the reply's current liked flag.
			if(info.reply.isIs_oo()){
				myReplyViewHolder.oo_ic.setImageResource(R.drawable.btn_like_red);
			}else{
				myReplyViewHolder.oo_ic.setImageResource(R.drawable.btn_like_white);
			}
			myReplyViewHolder.oo_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The boolean is the requested new state: true to like when not yet liked,
					// false to remove an existing like. The flag is read at click time from the
					// same model object.
					if(info.reply.isIs_oo()){
						mClickListener.OnOoClick(info.reply.getId(),position,false);
					}else{
						mClickListener.OnOoClick(info.reply.getId(),position,true);
					}
				}
			});
			
			// Dislike follows the same pattern as like: the icon mirrors the flag, and the click
			// sends the opposite state.
			if(info.reply.isIs_xx()){
				myReplyViewHolder.xx_ic.setImageResource(R.drawable.btn_dislike_black);
			}else{
				myReplyViewHolder.xx_ic.setImageResource(R.drawable.btn_dislike_white);
			}
			myReplyViewHolder.xx_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(info.reply.isIs_xx()){
						mClickListener.OnXxClick(info.reply.getId(),position,false);
					}else{
						mClickListener.OnXxClick(info.reply.getId(),position,true);
					}
				}
			});
		
			myReplyViewHolder.user_avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!info.reply.getOwner().getId().equals("-1")){	
						mClickListener.OnAvatarClick(info.reply.getOwner(),info.reply.getOwner().isIs_my_follow());
					}
				}
			});
			myReplyViewHolder.top_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mClickListener.OnItemClick(position, topicid);
				}
			});
			myReplyViewHolder.report_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Report passes only the reply id.
					mClickListener.OnReportBtnClick(info.reply.getId());
				}
			});

			break;
		// Another user's reply binds the same fields as the current user's reply. It differs in
		// text styles and icons, and it adds an author marker for the reply itself.
		case ITEM_USER_REPLY_TYPE:
			
			imageLoader.displayImage(info.reply.getOwner().getAvatar(),
					userReplyViewHolder.user_avatar, options,
					imageLoadingListener);
			
			userReplyViewHolder.username.setText(info.reply.getOwner().getNickname());
			userReplyViewHolder.vip.setVisibility(View.GONE);
			if(info.reply.getOwner().getVerified().equals("1")){
				userReplyViewHolder.vip.setVisibility(View.VISIBLE);
			}
			
			// The outer marker appears only when the static author id is set, matches this reply's
			// owner, and that owner id is not "-1".
			if(TopicDetailsActivity.author_id==null){
				userReplyViewHolder.outsizetizhu.setVisibility(View.GONE);
			}else{
				if(TopicDetailsActivity.author_id.equals(info.reply.getOwner().getId())&&!info.reply.getOwner().getId().equals("-1"))
					userReplyViewHolder.outsizetizhu.setVisibility(View.VISIBLE);
				else
					userReplyViewHolder.outsizetizhu.setVisibility(View.GONE);
			}
			
			userReplyViewHolder.reply_time.setText(DateFormatUtils.newStr(info.reply.getCreated_time()));
				userReplyViewHolder.my_reply_text.setText(info.reply.getContent());
			userReplyViewHolder.likeCount.setText(String.valueOf(info.reply.getOo()));
			userReplyViewHolder.dislikeCount.setText(String.valueOf(info.reply.getXx()));
			userReplyViewHolder.reply_count.setText(String.valueOf(info.reply.getSubreply_count()));
			userReplyViewHolder.reply_view.setVisibility(View.GONE);
			userReplyViewHolder.more.setVisibility(View.GONE);
			if(info.reply.getSubreplys()!=null&&info.reply.getSubreplys().size()>0){
				userReplyViewHolder.reply_view.setVisibility(View.VISIBLE);
				String userReplayNickName=info.reply.getSubreplys().get(0).getOwner().getNickname();
				String replyUserId=info.reply.getSubreplys().get(0).getOwner().getId();
				String userReplyContent=": "+info.reply.getSubreplys().get(0).getContent()+" ";
				String userReplyUser=userReplayNickName+" ";
				String userReplyTime=DateFormatUtils.newStr(info.reply.getSubreplys().get(0).getCreated_time());
				String userTizhu="";
				String userContent="";
				// Unlike the current user's row, this check tests the sub-reply author's id
				// against "-1". The same test guards the marker span below.
				if(TopicDetailsActivity.author_id.equals(replyUserId)&&!replyUserId.equals("-1")){
					userTizhu=" [题主] ";
					userContent=userReplyUser+userTizhu+userReplyContent+userReplyTime;
				}else{
					userContent=userReplyUser+userReplyContent+userReplyTime;
				}
				
				int userReplyContentLength=userReplyContent.length();
				int userReplyUserLength=userReplyUser.length();
				int userReplyTimeLength=userReplyTime.length();
				int userTizhuLength=userTizhu.length();
				
				int userAllLength=userContent.length();	
				
				SpannableString userSpanStr=new SpannableString(userContent);
				// These styles (nick_name, content, time) differ from the white and gray styles in
				// the current user's row. The offset arithmetic is the same.
				userSpanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.nick_name_style)  , 0, userReplyUserLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(TopicDetailsActivity.author_id.equals(replyUserId)&&!replyUserId.equals("-1")){
					userSpanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.sub_title_style)  , userReplyUserLength ,userReplyUserLength+userTizhuLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}               	     
				userSpanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.content_style)  , userReplyUserLength+userTizhuLength, userReplyUserLength+userTizhuLength+userReplyContentLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	      
				userSpanStr.setSpan(new TextAppearanceSpan(getContext(),R.style.time_style), userReplyUserLength+userTizhuLength+userReplyContentLength, userAllLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				userReplyViewHolder.u_reply_text.setText(userSpanStr,TextView.BufferType.SPANNABLE); 
				if(info.reply.getSubreply_count()>1){
					userReplyViewHolder.more.setVisibility(View.VISIBLE);
					userReplyViewHolder.more.setText("更多"+(info.reply.getSubreply_count()-1)+"条评论...");
				}
			}
			userReplyViewHolder.user_avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if(!info.reply.getOwner().getId().equals("-1")){	
						mClickListener.OnAvatarClick(info.reply.getOwner(),info.reply.getOwner().isIs_my_follow());
					}
				}
			});
			// Uses different like and dislike drawables than the current user's row.
			if(info.reply.isIs_oo()){
				userReplyViewHolder.oo_ic.setImageResource(R.drawable.btn_like_selected);
			}else{
				userReplyViewHolder.oo_ic.setImageResource(R.drawable.btn_like);
			}
			userReplyViewHolder.oo_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(info.reply.isIs_oo()){
						mClickListener.OnOoClick(info.reply.getId(),position,false);
					}else{
						mClickListener.OnOoClick(info.reply.getId(),position,true);
					}
				}
			});
			
			if(info.reply.isIs_xx()){
				userReplyViewHolder.xx_ic.setImageResource(R.drawable.btn_dislike_black);
			}else{
				userReplyViewHolder.xx_ic.setImageResource(R.drawable.btn_dislike_normal);
			}
			userReplyViewHolder.xx_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(info.reply.isIs_xx()){
						mClickListener.OnXxClick(info.reply.getId(),position,false);
					}else{
						mClickListener.OnXxClick(info.reply.getId(),position,true);
					}
				}
			});
			
			userReplyViewHolder.top_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mClickListener.OnItemClick(position, topicid);
				}
			});
			userReplyViewHolder.report_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mClickListener.OnReportBtnClick(info.reply.getId());
				}
			});
			break;
		case  ITEM_TAG_TYPE:
			// Only an exact match on this fixed string changes the layout. It replaces the layout
			// params with wrap-content, adds a 35 dp top margin, centres the view horizontally and
			// makes the background transparent.
			if(info.tagText.equals("这里还是一张白纸呢")){
				LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, ConvertUtils.dip2px(mContext, 35), 0, 0);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL); 	
				tagViewHolder.tag_layout.setLayoutParams(params);
				tagViewHolder.tag_layout.setBackgroundResource(R.color.transparent);
				tagViewHolder.tag.setText(info.tagText);
			}else{
				// For any other tag text, only the text is set.
				tagViewHolder.tag.setText(info.tagText);
			}

			break;
		}
		// The returned view keeps its holder in the tag, ready for reuse by a later row of the
		// same type.
		return convertView;
	}
	
	/**
	 * Holder for tag rows. InitView fills in the fields of the holder it is given from the
	 * inflated view, and it runs once per newly inflated view.
	 */
	public class TagViewHolder {
		public TextView tag;
		public RelativeLayout tag_layout;
		public void InitView(TagViewHolder holder, View convertView){
			holder.tag = (TextView) convertView
					.findViewById(R.id.tag);
			holder.tag_layout = (RelativeLayout) convertView
					.findViewById(R.id.tag_layout);
		}
		
	}

}
