/*
 * Shows recommended users as rows of activity_recomment_user_item with striped backgrounds,
 * avatar, nickname, verification reason, level and a strip of badges each a third of the screen
 * width less 30dp. Rows are reused through a ViewHolder kept in the view's tag. Taps go to the
 * onClickListener supplied at construction: a tap on the row reports its position, and for users
 * not yet followed a visible follow button reports the user's id, the string "unfollow" and the
 * position. Images load through the ImageLoader singleton with rounded, cached options.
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

public class RecommentAdapter extends ArrayAdapter<User> {

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Called from row and follow-button taps, so it must be non-null.
	 */
	private onClickListener mListener;
	
	private Context mContext;
	private String followOrUnfollow;
	
	private ImageLoader imageLoader ;
	private  DisplayImageOptions options;
	
	public RecommentAdapter(Context context, int resource, List<User> objects, onClickListener listener) {
		super(context, resource, objects);
		this.mContext = context;
		this.mListener = listener;
		
		
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		// Rounded, cached RGB_565 options with the place_holder stub, applied here to both avatars
		// and badge images.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder) // 设置图片下载期间显示的图片
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder  = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_recomment_user_item, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Even positions take the even colour and odd ones the base colour; reapplied on every
		// bind because rows are recycled.
		if(position %2 ==0){
			holder.item.setBackgroundColor(mContext.getResources().getColor(R.color.recomment_user_item_bg_even));
		}else{
			holder.item.setBackgroundColor(mContext.getResources().getColor(R.color.recomment_user_item_bg_base));
		}
		
		// A new listener is set on each bind so a recycled row reports its current position rather
		// than the one it was first created for.
		holder.item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onItemClick(position);
			}
		});
		
		final User info = getItem(position);
		
		imageLoader.displayImage(info.getAvatar(), holder.avatar,
				options, animateFirstListener);
		
		 

		holder.username.setText(info.getNickname());
		holder.verified_reason.setText(info.getVerified_reason()); 
		holder.level.setText("Lv "+info.getLevel());
		 
		// Hidden first so a recycled row does not show the button for a user already followed;
		// isIs_my_follow() returning false makes it visible with the add-follow image.
		holder.follow_btn.setVisibility(View.GONE);
		if(!info.isIs_my_follow()){
			holder.follow_btn.setVisibility(View.VISIBLE);
			holder.follow_btn.setImageResource(R.drawable.btn_add_follow);
			
			holder.follow_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					// The second argument is the literal "unfollow" on every tap; info and
					// position are captured from this bind.
					mListener.onFollowBtnClick(info.getId(), "unfollow",position );
				}
			});
			
		}
		
		final List<Badge> badges = info.getBadges();
		// Hidden by default so a recycled row's old badges are not shown for a user without any;
		// getBadges() must be non-null for size() below.
		holder.badge_layout.setVisibility(View.GONE);
		
		if(  badges.size() > 0){
			holder.badge_layout.setVisibility(View.VISIBLE);
			// Removes badges from the row's previous user so they do not pile up across reuses.
			holder.badge_layout.removeAllViews();
			for(int i=0; i<badges.size(); i++){
				final Badge badge = badges.get(i);
				View mView = LayoutInflater.from(mContext).inflate(R.layout.badge_item, holder.badge_layout, false);
				
				RelativeLayout badge_relativelayout = (RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
				RoundProgressBar progressBar = (RoundProgressBar)mView.findViewById(R.id.round_progress_bar);
				progressBar.setTextIsDisplayable(false);
				progressBar.setProgress(badge.getPercent());
				
				// Width per badge: screen px to dp, minus 30, back to px, then width/3; a result
				// of 900 px gives 300 px per badge, and 901 also gives 300 since the division
				// truncates.
				DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
				 
				// 每个徽章占屏幕宽度(减去30dp)的三分之一
	            int width = ConvertUtils.dip2px(mContext, ConvertUtils.px2dip(mContext, mDisplay.widthPixels)-30);
	            
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) badge_relativelayout.getLayoutParams();  
				linearParams.width = width/3; 
				badge_relativelayout.setLayoutParams(linearParams);
				
				 
				 
				TextView badgeName =  (TextView)mView.findViewById(R.id.badge_name);
				ImageView badgeImg =  (ImageView)mView.findViewById(R.id.badge_img);
				
				badgeName.setText(badge.getName());
				imageLoader.displayImage(badge.getImage(), badgeImg, options,
						animateFirstListener);
				
				holder.badge_layout.addView(mView);
			}
		}

		return convertView;
	}
	

	// 用户数据
	public class ViewHolder {
		 
		
		public RelativeLayout item ;
		public ImageView avatar ;
		public ImageView vip ;
		
		public TextView username ;
		public TextView level ;
		public TextView verified_reason ;
		
		
		public LinearLayout badge_layout ;
		
		public ImageButton follow_btn ;
		 
		
		/**
		 * Writes into the holder passed in; ids are looked up once per inflated row.
		 */
		public void InitView(ViewHolder holder, View convertView){
			holder.item = (RelativeLayout)convertView.findViewById(R.id.item);
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.vip = (ImageView)convertView.findViewById(R.id.vip);
			holder.level = (TextView)convertView.findViewById(R.id.level);
			holder.username = (TextView)convertView.findViewById(R.id.username);
			holder.verified_reason = (TextView)convertView.findViewById(R.id.verified_reason);
			
			holder.badge_layout = (LinearLayout)convertView.findViewById(R.id.badge_layout);
			
			holder.follow_btn = (ImageButton) convertView.findViewById(R.id.follow_btn);
		}
		
	}
	
	/**
	 * Receives follow-button taps with user id, follow flag string and position, and whole-row
	 * taps with the position alone.
	 */
	public interface onClickListener {
		public void onFollowBtnClick(String userId, String isFollow, int position);
		public void onItemClick(int position);
	}

}
