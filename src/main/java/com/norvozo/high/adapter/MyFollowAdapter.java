/*
 * Turns each User in the backing list into a row of activity_my_follow_item, reusing recycled rows
 * through a ViewHolder kept in the view's tag. getView fills nickname, verification reason, VIP
 * mark, level and avatar, tints the row by even or odd position, and rebuilds a strip of
 * badge_item views, one per badge, each a third of the screen width less 30dp. Avatars and badge
 * images both load through the shared ImageLoader singleton with one set of rounded, cached
 * options built in the constructor.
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
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class MyFollowAdapter   extends ArrayAdapter<User> {

	/**
	 * One listener instance serves every avatar and badge image load in this adapter.
	 */
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	
	private Context mContext;
	
 	private ImageLoader imageLoader ;
	private  DisplayImageOptions options;

	public MyFollowAdapter(Context context, int resource, List<User> objects) {
		super(context, resource, objects); 
		this.mContext = context;
		
		
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		// Shows place_holder while loading, caches in memory and on disk, rounds corners with a
		// 600 radius and decodes as RGB_565, which has no alpha; badge images reuse these options,
		// so they are rounded too.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder) // 设置图片下载期间显示的图片
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}
	
	
	public class ViewHolder {
		public ImageView avatar ;
		
		public TextView username ;
		public TextView level ;
		public ImageView vip ; 
		public TextView verified_reason ;
		
		 
		public LinearLayout badge_layout ;
		public RelativeLayout layout_item ;
		/**
		 * Fills the holder passed in rather than this; each findViewById runs once per inflated
		 * row instead of on every bind.
		 */
		public void InitView(ViewHolder holder, View convertView){
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			
			holder.username = (TextView)convertView.findViewById(R.id.username);
			holder.level = (TextView)convertView.findViewById(R.id.level);
			holder.vip = (ImageView)convertView.findViewById(R.id.vip);
			
			holder.verified_reason = (TextView)convertView.findViewById(R.id.verified_reason);
			
			 
			holder.badge_layout = (LinearLayout)convertView.findViewById(R.id.badge_layout);
			
			holder.layout_item = (RelativeLayout)convertView.findViewById(R.id.layout_item);
			
		}
		
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder  = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_my_follow_item, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final User info = getItem(position);

		holder.username.setText(info.getNickname());
		holder.verified_reason.setText(info.getVerified_reason());
		// Reset before the check because a recycled row may still show the mark from an earlier
		// verified user; getVerified() must be non-null or equals throws.
		holder.vip.setVisibility(View.GONE);
		if(info.getVerified().equals("1")){
			holder.vip.setVisibility(View.VISIBLE);
		}
		holder.level.setText("Lv"+info.getLevel());
		
		imageLoader.displayImage(info.getAvatar(), holder.avatar,
				options, imageLoadingListener);
		
		// Positions 0, 2, 4 take the even colour and 1, 3, 5 the base colour, giving striped rows.
		if(position %2 ==0){
			holder.layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.recomment_user_item_bg_even));
		}else{
			holder.layout_item.setBackgroundColor(mContext.getResources().getColor(R.color.recomment_user_item_bg_base));
		}
		
		 
		// Hidden first so a user with no badges does not show a recycled row's old strip; those
		// old children stay in the layout until a later non-empty list clears them. getBadges()
		// must be non-null for size() below.
		holder.badge_layout.setVisibility(View.GONE);
		final List<Badge> badges = info.getBadges();
		
		if(  badges.size() > 0){
			holder.badge_layout.setVisibility(View.VISIBLE);
			// Drops badges added when this row was bound to another user; without it the strip
			// would grow on each reuse.
			holder.badge_layout.removeAllViews();
			for(int i=0; i<badges.size(); i++){
				final Badge badge = badges.get(i);
				View mView = LayoutInflater.from(mContext).inflate(R.layout.badge_item, holder.badge_layout, false);
				
				RelativeLayout badge_relativelayout = (RelativeLayout)mView.findViewById(R.id.badge_relativelayout);
				RoundProgressBar progressBar = (RoundProgressBar)mView.findViewById(R.id.round_progress_bar);
				progressBar.setTextIsDisplayable(false);
				progressBar.setProgress(badge.getPercent());
				
				// Width is computed per badge: screen width in px converted to dp, 30 subtracted,
				// converted back to px; if that yields 661, each badge gets 661/3 = 220 px, the
				// integer division dropping the remainder.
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
						imageLoadingListener);
				
				holder.badge_layout.addView(mView);
			}
		}
 
		return 		convertView; 
	}
	
	
	
	
}
