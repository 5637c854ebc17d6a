/*
 * Renders a channel feed of GetTopic rows: the owner's avatar, name, level and verified mark, the
 * topic text and an optional image, collect buttons, a reply preview with up to three replier
 * avatars, and a strip of badges. getView recycles rows through a ViewHolder and first hides every
 * optional section, then shows only what the current topic has. Taps are wrapped in
 * BtnClickListener objects that keep the topic and position from bind time and forward to the
 * OnButtonClickListener given to the constructor. Avatars and badge images share the rounded
 * options; the topic image uses its own options.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.User;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ChannelAdapter extends ArrayAdapter<GetTopic> {
	private Context mContext;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions imageOptions;
	/**
	 * One listener instance is shared by every image load in every row.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Receives every avatar and collect tap; BtnClickListener calls it directly, so it must be
	 * non-null.
	 */
	private ChannelAdapter.OnButtonClickListener mClickListener; 
	
	/**
	 * These final ints have constant initializers, which makes them constant variables and lets
	 * BtnClickListener use them as switch case labels.
	 */
	private final int REQUEST_AVATAR_BTN_TYPE = 0;
	private final int REQUEST_COLLECT_BTN_ON_TYPE = 1;
	private final int REQUEST_COLLECT_BTN_OFF_TYPE = 2;
	
	private String collectStatus = "off";
	
	/**
	 * Collect callbacks carry the row position and the topic id; the avatar callback carries the
	 * owner and whether the current user follows that owner.
	 */
	public interface OnButtonClickListener{
		public void onAvatarClick(User mUser, boolean isFollow);
		
		public void onCollectOnClick(int position, String topic_id);
		public void onCollectOffClick(int position, String topic_id);
	};
	
	public ChannelAdapter(Context context, int textViewResourceId, List<GetTopic> objects,
			ChannelAdapter.OnButtonClickListener listener) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mClickListener = listener;
		
		if( imageLoader == null ){
			imageLoader = ImageLoader.getInstance();
		}
		// Avatar and badge options show a placeholder while loading and draw the bitmap with a
		// 600-pixel corner radius, so images smaller than that radius come out fully rounded.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.place_holder)
		.cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	    .displayer(new RoundedBitmapDisplayer(600))
	    .build();
		
		// Topic image options use a different placeholder and no rounding; both option sets cache
		// in memory and on disc and decode as RGB_565.
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image_bg)
		.cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	    .build();
		
	};
	
	/**
	 * Caches the row's child views once per inflated row so recycled rows skip findViewById;
	 * InitView fills the holder passed to it.
	 */
	public class ViewHolder{
        public ImageView image;
        public ImageView user_avatar;
        public ImageView vip;
        public TextView level;
        public TextView username;
        public ImageView collect_btn_on;
        public ImageView collect_btn_off;
        public TextView content;
        public TextView replay_content;
        public ImageView user_avatar_1;
        public ImageView user_avatar_2;
        public ImageView user_avatar_3;
        public TextView attend_count;
        public RelativeLayout replay;
        public RelativeLayout no_reply_layout;
        public LinearLayout badge_layout;
        
        public void InitView(ViewHolder holder, View convertView){
        	holder.image = (ImageView)convertView.findViewById(R.id.image);
        	holder.user_avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
        	holder.level = (TextView) convertView.findViewById(R.id.level);
        	holder.username = (TextView) convertView.findViewById(R.id.username);
        	holder.content = (TextView) convertView.findViewById(R.id.content);
        	holder.collect_btn_on = (ImageView) convertView.findViewById(R.id.collect_btn_on);
        	holder.collect_btn_off = (ImageView) convertView.findViewById(R.id.collect_btn_off);
        	holder.replay_content = (TextView) convertView.findViewById(R.id.replay_content);
        	holder.user_avatar_1 = (ImageView) convertView.findViewById(R.id.user_avatar_1);
        	holder.user_avatar_2 = (ImageView) convertView.findViewById(R.id.user_avatar_2);
        	holder.user_avatar_3 = (ImageView) convertView.findViewById(R.id.user_avatar_3);
        	holder.attend_count = (TextView) convertView.findViewById(R.id.attend_count);
        	holder.replay = (RelativeLayout) convertView.findViewById(R.id.replay);
        	holder.vip = (ImageView) convertView.findViewById(R.id.vip);
        	holder.no_reply_layout = (RelativeLayout) convertView.findViewById(R.id.no_reply_layout);
        	holder.badge_layout = (LinearLayout) convertView.findViewById(R.id.badge_layout);
        }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A null convertView means a new row is inflated and tagged with its holder; otherwise the
		// recycled row's holder is reused.
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.fragment_channel_item, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GetTopic topic = getItem(position);
		// getOwner() and getTopic() are dereferenced with no null check, so every topic must carry
		// both.
		imageLoader.displayImage(topic.getOwner().getAvatar(), holder.user_avatar, options, animateFirstListener);
		holder.username.setText(topic.getOwner().getNickname());
		holder.level.setText("Lv"+topic.getOwner().getLevel());
		holder.content.setText(topic.getTopic().getContent());
		
		// The image and verified mark are hidden first so a recycled row never keeps them from an
		// earlier topic.
		holder.image.setVisibility(View.GONE);
		holder.vip.setVisibility(View.GONE);
		// Only the exact string "1" counts as verified; equals is called on getVerified(), so a
		// null there would throw.
		if( topic.getOwner().getVerified().equals("1") ){
			holder.vip.setVisibility(View.VISIBLE);
		}
		
		// A null or empty image string leaves the image hidden and starts no load.
		if( topic.getTopic().getImage()!=null && !topic.getTopic().getImage().equals("") ){
			holder.image.setVisibility(View.VISIBLE);
			DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)holder.image.getLayoutParams();
			// The height is the screen width converted to dp minus 12 dp, converted back to
			// pixels; if the helpers use the usual density conversion, a 1080-pixel screen at
			// density 3 gives 360 − 12 = 348 dp, or 1044 px.
			linearParams.height = ConvertUtils.dip2px(mContext,  ConvertUtils.px2dip(mContext, mDisplay.widthPixels) - 12);
			holder.image.setLayoutParams(linearParams);
			
			imageLoader.displayImage(topic.getTopic().getImage(), holder.image, imageOptions, animateFirstListener);
		}
		
		// A reply count of -20 (the welcome row) hides both collect buttons. Otherwise exactly one
		// of the on/off buttons is visible.
		if( topic.getReply_count() != -20 ){
			if( topic.isIs_favorite() ){
				holder.collect_btn_on.setVisibility(View.VISIBLE);
				holder.collect_btn_off.setVisibility(View.GONE);
			}else{
				holder.collect_btn_on.setVisibility(View.GONE);
				holder.collect_btn_off.setVisibility(View.VISIBLE);;
			}
			
			// New listeners are built on each bind so a recycled row reports its current topic and
			// position.
			holder.collect_btn_on.setOnClickListener(new BtnClickListener(topic, REQUEST_COLLECT_BTN_ON_TYPE, position));
			holder.collect_btn_off.setOnClickListener(new BtnClickListener(topic, REQUEST_COLLECT_BTN_OFF_TYPE, position));
		}else{
			holder.collect_btn_on.setVisibility(View.GONE);
			holder.collect_btn_off.setVisibility(View.GONE);
		}
		//replay
		holder.replay.setVisibility(View.GONE);
		holder.no_reply_layout.setVisibility(View.GONE);
		// Replier avatars come from getUsers() and the preview text from the first entry of
		// getReplys(); the two lists are sized separately.
		int replyUserSize = topic.getUsers().size();
		// Any reply shows the reply area, even on the welcome row; the no-reply panel is shown
		// only when there are no replies and the row is not the welcome row.
		if( topic.getReplys().size() >0 ){
			holder.replay.setVisibility(View.VISIBLE);
			
			// The avatars are made visible and the area gets its own height back first, so each
			// branch below only has to hide the unused ones.
			holder.replay.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.user_avatar_1.setVisibility(View.VISIBLE);
			holder.user_avatar_2.setVisibility(View.VISIBLE);
			holder.user_avatar_3.setVisibility(View.VISIBLE);
			
			// With one or two users, only that many avatars are loaded and the rest are hidden;
			// for example, two users fill avatars 1 and 2 and hide avatar 3.
			if( replyUserSize == 1){
				holder.replay_content.setText(topic.getReplys().get(0).getContent());
				imageLoader.displayImage(topic.getUsers().get(0).getAvatar(), holder.user_avatar_1, options, animateFirstListener);
				
				holder.user_avatar_2.setVisibility(View.GONE);
				holder.user_avatar_3.setVisibility(View.GONE);
			}else if(replyUserSize == 2){
				holder.replay_content.setText(topic.getReplys().get(0).getContent());
				imageLoader.displayImage(topic.getUsers().get(0).getAvatar(), holder.user_avatar_1, options, animateFirstListener);
				imageLoader.displayImage(topic.getUsers().get(1).getAvatar(), holder.user_avatar_2, options, animateFirstListener);
				holder.user_avatar_3.setVisibility(View.GONE);
			}else if(replyUserSize >= 3){
				holder.replay_content.setText(topic.getReplys().get(0).getContent());
				imageLoader.displayImage(topic.getUsers().get(0).getAvatar(), holder.user_avatar_1, options, animateFirstListener);
				imageLoader.displayImage(topic.getUsers().get(1).getAvatar(), holder.user_avatar_2, options, animateFirstListener);
				imageLoader.displayImage(topic.getUsers().get(2).getAvatar(), holder.user_avatar_3, options, animateFirstListener);
			}else{
				// Replies exist but no users are listed: the avatars are hidden, and the reply area
				// height is set to 35 dp.
				holder.replay_content.setText(topic.getReplys().get(0).getContent());
				holder.user_avatar_1.setVisibility(View.GONE);
				holder.user_avatar_2.setVisibility(View.GONE);
				holder.user_avatar_3.setVisibility(View.GONE);
				holder.replay.getLayoutParams().height = ConvertUtils.dip2px(mContext, 35);
			}
			
			// Shows the topic's reply count followed by a fixed text suffix, not the size of the
			// replies list.
			holder.attend_count.setText(topic.getReply_count()+"人次参与回答...");
		}else if( topic.getReply_count() != -20 ){
			holder.no_reply_layout.setVisibility(View.VISIBLE);
		}
		
		// The avatar listener is set on every row; the owner id check that ignores some taps is in
		// BtnClickListener.
		holder.user_avatar.setOnClickListener(new BtnClickListener(topic, REQUEST_AVATAR_BTN_TYPE, position));
		
		// The badge strip is hidden first and shown again only when this topic has badges.
		holder.badge_layout.setVisibility(View.GONE);
		List<Badge> badges = topic.getTopic().getBadge();
		if( badges.size() > 0 ){
			
			holder.badge_layout.setVisibility(View.VISIBLE);
			// Old badge views are removed first, because a recycled row would otherwise keep the
			// badges of an earlier topic.
			holder.badge_layout.removeAllViews();
			for (int i = 0; i < badges.size(); i++) {
				Badge badge = badges.get(i);
				View mView = LayoutInflater.from(mContext).inflate(
						R.layout.badge_common_item, holder.badge_layout, false);
				RelativeLayout badge_relativelayout = (RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
				
				DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
				// Screen width in dp minus 30 dp, back in pixels, is split into three equal cells;
				// at density 3 a 1080-pixel screen gives 330 dp, 990 px, so each cell is 330 px
				// wide.
				int width = ConvertUtils.dip2px(mContext ,  ConvertUtils.px2dip(mContext, mDisplay.widthPixels) - 30);
				
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)badge_relativelayout.getLayoutParams();
				linearParams.width = width/3;
				badge_relativelayout.setLayoutParams(linearParams);
				
				TextView badgeName = (TextView) mView
						.findViewById(R.id.badge_name);
				ImageView badgeImg = (ImageView) mView
						.findViewById(R.id.badge_img);
				badgeName.setText(badge.getName());
				imageLoader.displayImage(badge.getImage(), badgeImg,
						options, animateFirstListener);
				holder.badge_layout.addView(mView);
			}
			
		}
		return convertView;
	}
	

	/**
	 * Keeps the topic, button type and position from bind time, so a tap reports the row as it was
	 * when it was bound.
	 */
	public class BtnClickListener implements View.OnClickListener{
		private int mBtnType;
		private GetTopic mTopic;
		private int position;
		
		public BtnClickListener(GetTopic topic, int btnType, int position) {
			mBtnType = btnType;
			mTopic = topic;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			
			// Dispatches on the button type given at construction; any other type does nothing.
			switch (mBtnType) {
			case REQUEST_AVATAR_BTN_TYPE:{
				// Avatar taps are ignored when the owner id is "-1"; any other owner is passed
				// along with the follow flag read at tap time.
				if( !mTopic.getOwner().getId().equals("-1")  ){
					mClickListener.onAvatarClick(mTopic.getOwner(), mTopic.getOwner().isIs_my_follow());
				}
				break;
			}
			case REQUEST_COLLECT_BTN_ON_TYPE:{
				// Both collect cases pass the position and topic id; the listener decides what on
				// and off mean.
				mClickListener.onCollectOnClick( position, mTopic.getTopic().getId() );
				break;
			}
			case REQUEST_COLLECT_BTN_OFF_TYPE:{
				mClickListener.onCollectOffClick( position, mTopic.getTopic().getId() );
				break;
			}
			default:
				break;
			}
			
		}
		
	}

};
