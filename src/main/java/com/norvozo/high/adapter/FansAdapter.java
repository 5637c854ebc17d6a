/*
 * Shows a list of users with avatar, nickname, level, verified mark and reason, a follow button,
 * alternating row backgrounds and a strip of badge cells with progress rings. getView recycles
 * rows through a ViewHolder, resets the optional views and rebuilds the badge strip each time.
 * Each bind creates new onClickListener objects holding the user, position and a follow string,
 * and these forward taps to the FansOnClickListener given to the constructor. The follow string is
 * set in a shared field during binding and copied into each listener.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.model.Badge;
import com.norvozo.high.model.User;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class FansAdapter extends ArrayAdapter<User> {
	private Context mContext;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Overwritten for every row in getView before being passed to that row's listeners; each
	 * listener stores its own copy, so binding later rows does not change listeners that already
	 * exist.
	 */
	private String followOrUnfollow = "follow";
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	private FansOnClickListener mListener;
	
	/**
	 * Button type tags read by onClickListener; the follow button is 0 and the avatar is 1.
	 */
	private static final int AVATAR_BTN_TYPE = 1; 
	private static final int FOLLOW_BTN_TYPE = 0; 
	
	/**
	 * FollowClick receives the user id, the follow string captured at bind and the row position;
	 * AvatarClick receives the whole user and the same string.
	 */
	public interface FansOnClickListener{
		public void FollowClick(String recommend_user_id, String followOrUnfollow, int position);
		public void AvatarClick(User userInfo, String followOrUnfollow);
	};
	
	public FansAdapter(Context context, int textViewResourceId, List<User> objects,
			FansOnClickListener listener) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mListener = listener;
		
		if( imageLoader == null ){
			imageLoader = ImageLoader.getInstance();
		}
		// Avatars and badge images both use these options: a placeholder while loading, memory and
		// disc caching, RGB_565 decoding and a 600-pixel corner radius.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.place_holder)
		.cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	    .displayer(new RoundedBitmapDisplayer(600))
	    .build();
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.activity_fans_item, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null convertView means a new row is inflated and tagged with its holder; otherwise the
		// recycled row's holder is reused.
		User info = getItem(position);
		holder.username.setText(info.getNickname());
		holder.vip.setVisibility(View.GONE);
		// Only the exact string "1" shows the verified mark; the mark is hidden first so recycled
		// rows are reset.
		if( info.getVerified().equals("1") ){
			holder.vip.setVisibility(View.VISIBLE);
		}
		holder.level.setText("Lv "+info.getLevel());
		imageLoader.displayImage(info.getAvatar(), holder.avatar, options, imageLoadingListener);
		holder.verified_reason.setText(info.getVerified_reason());
		
		// A user already followed hides the button and gets "follow"; any other user shows the
		// add-follow icon and gets "unfollow".
		if( info.isIs_my_follow() ){
			holder.follow_btn.setVisibility(View.GONE);
			followOrUnfollow = "follow";
		}else{
			holder.follow_btn.setVisibility(View.VISIBLE);
			holder.follow_btn.setImageResource(R.drawable.btn_add_follow);
			followOrUnfollow = "unfollow";
		}
		
		// Both listeners are rebuilt on each bind so a recycled row reports its current user and
		// position.
		holder.follow_btn.setOnClickListener(new onClickListener(FOLLOW_BTN_TYPE, info, position, followOrUnfollow));
		holder.avatar.setOnClickListener(new onClickListener(AVATAR_BTN_TYPE, info, position, followOrUnfollow));

		// Row parity chooses the background; for example, positions 0, 2 and 4 use the even color
		// and 1 and 3 use the base color.
		if( position%2 == 0 ){
			holder.layout_item
					.setBackgroundColor(mContext
							.getResources()
							.getColor(
									R.color.recomment_user_item_bg_even));
		}else{
			holder.layout_item
			.setBackgroundColor(mContext
					.getResources()
					.getColor(
							R.color.recomment_user_item_bg_base));
		}
		
		// The strip is hidden first, then cleared and refilled only when the user has badges, so a
		// recycled row never shows another user's badges.
		holder.badge_layout.setVisibility(View.GONE);
		List<Badge> badges = info.getBadges();
		if( badges.size() > 0 ){
			
			holder.badge_layout.setVisibility(View.VISIBLE);
			holder.badge_layout.removeAllViews();
			for (int i = 0; i < badges.size(); i++) {
				Badge badge = badges.get(i);
				View mView = LayoutInflater.from(mContext).inflate(
						R.layout.badge_item, holder.badge_layout, false);
				RelativeLayout badge_relativelayout = (RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
				// Each badge cell shows its percent on the ring with the text turned off.
				RoundProgressBar progressBar = (RoundProgressBar) mView
						.findViewById(R.id.round_progress_bar);
				progressBar.setTextIsDisplayable(false);
				progressBar.setProgress(badge.getPercent());
				
				DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
				// Screen width in dp minus 30 dp, back in pixels, is split into thirds; at density
				// 3 a 1080-pixel screen gives 990 px, so each cell is 330 px wide.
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
						options, imageLoadingListener);
				holder.badge_layout.addView(mView);
			}
			
		}
		
		return convertView;
	}
	
	/**
	 * Holds one tap's type, user, position and follow string, all fixed when the row was bound.
	 */
	public class onClickListener implements View.OnClickListener{
		private int mType = 0;
		private int position;
		private String followOrUnfollow; 
		private User mInfo;
		
		public onClickListener(int type, User info, int position, String followOrUnfollow) {
			mType = type;
			this.position = position;
			this.followOrUnfollow = followOrUnfollow;
			this.mInfo = info;
		}
		
		@Override
		public void onClick(View v) {
			// Dispatches on the type given at construction; any other type is ignored.
			switch (mType) {
			case FOLLOW_BTN_TYPE:{
				mListener.FollowClick(mInfo.getId(), followOrUnfollow,position); 
				break;
			}
			case AVATAR_BTN_TYPE:{
				mListener.AvatarClick(mInfo, followOrUnfollow);
				break;
			}
			default:
				break;
			}
		}
	}
	
	public class ViewHolder{
        public ImageView avatar;
        public TextView username;
        public TextView level;
        public ImageButton follow_btn;
        public TextView verified_reason;
        public ImageView vip;
        public LinearLayout badge_layout;
        public RelativeLayout layout_item;
        
        /**
         * Fills the holder passed in (called on itself), caching each child view once per inflated
         * row.
         */
        public void InitView(ViewHolder holder, View convertView){
        	holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
        	holder.username = (TextView) convertView.findViewById(R.id.username);
        	holder.level = (TextView) convertView.findViewById(R.id.level);
        	holder.follow_btn = (ImageButton) convertView.findViewById(R.id.follow_btn);
        	holder.vip = (ImageView) convertView.findViewById(R.id.vip);
        	holder.verified_reason = (TextView) convertView.findViewById(R.id.verified_reason);
        	holder.badge_layout = (LinearLayout) convertView.findViewById(R.id.badge_layout);
        	holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
        }
	}
	
};
