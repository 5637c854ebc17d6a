/*
 * Binds each Badge in a list to a grid cell showing its image, name, border, circular progress and
 * a show/hide toggle button. getView reuses cells through a ViewHolder and resets every view on
 * each bind so that recycled cells never keep an earlier badge's state. Taps on the toggle button
 * or the badge image are passed back by list position through OnButtonClickListener. The toggle
 * button is shown only while the static BadgeActivity.isCanEdit flag is true at bind time.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.activity.BadgeActivity;
import com.norvozo.high.model.Badge;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class BadgeGridViewAdapter extends ArrayAdapter<Badge> {
	private Context mContext;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * One listener instance is shared by every image load this adapter starts.
	 */
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	/**
	 * Both click handlers call this listener directly, so the constructor must receive a non-null
	 * one for taps to work.
	 */
	private OnButtonClickListener mClicklistener = null;
	
	public BadgeGridViewAdapter(Context context, int textViewResourceId,
			List<Badge> objects, OnButtonClickListener listener) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mClicklistener = listener;
		this.initImageLoader();
	}
	
	private void initImageLoader(){
		if( imageLoader == null ){
			imageLoader = ImageLoader.getInstance();
		}
		// Images are cached in memory and on disc, decoded as RGB_565 at 2 bytes per pixel and
		// reduced by an integer sample factor while decoding; no placeholder is set, so a recycled
		// cell can show its old image until the new one loads.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		// A null convertView means no recycled cell is available, so a new one is inflated and its
		// holder is stored as the tag; otherwise the holder stored earlier is read back.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.my_badge_setting_list_, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		  
		Badge badge = getItem(position);
		
		imageLoader.displayImage(badge.getImage(), holder.badge_img, options, imageLoadingListener);
		holder.badge_name.setText(badge.getName());
		holder.gray_round_bg.setImageResource(badge.getOut_side_border());
		// The button is hidden first and shown only when editing is allowed, because a recycled
		// cell may still be visible from an earlier bind.
		holder.show_btn.setVisibility(View.GONE);
		if( BadgeActivity.isCanEdit ){
			holder.show_btn.setVisibility(View.VISIBLE);
		}
		// Listeners are set again on every bind so that a recycled cell reports its current
		// position; position is final so the anonymous classes can capture it.
		holder.show_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClicklistener.onShowBtnClick(position);
			}
		});
		
		holder.badge_img.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClicklistener.onBadgeClick(position);
			}
		});
		
		// The progress ring is fully configured on every bind, and the badge's percent becomes its
		// progress.
		holder.round_progress_bar.setCricleColor(mContext.getResources().getColor(R.color.round_progress_color));
		holder.round_progress_bar.setCricleProgressColor(mContext.getResources().getColor(R.color.round_progress_percent_color));
		holder.round_progress_bar.setTextIsDisplayable(false);
		holder.round_progress_bar.setRoundWidth(25);
		holder.round_progress_bar.setProgress(badge.getPercent());
		holder.round_progress_bar.setVisibility(View.VISIBLE);
		// The toggle icon follows the badge's show flag and is set on every bind, so each recycled
		// button gets the correct image.
		if( badge.isIs_show() ){
			holder.show_btn.setImageResource(R.drawable.show);
		}else{
			holder.show_btn.setImageResource(R.drawable.show_normal);
		}
		
		return convertView;
	}

	public interface OnButtonClickListener {
		public void onShowBtnClick(int position);    
		public void onBadgeClick(int position);
	}

	public class ViewHolder{
		public ImageView badge_img;
        public TextView badge_name;
        public ImageView gray_round_bg;
        public ImageButton show_btn;
        public RoundProgressBar round_progress_bar;
        
        /**
         * Called as holder.InitView(holder, view), so it fills the same holder it is called on,
         * caching each lookup so recycled cells skip findViewById.
         */
        public void InitView(ViewHolder holder, View convertView){
        	holder.badge_img = (ImageView)convertView.findViewById(R.id.badge_img);
        	holder.badge_name = (TextView) convertView.findViewById(R.id.badge_name);
        	holder.gray_round_bg = (ImageView) convertView.findViewById(R.id.gray_round_bg);
        	holder.show_btn = (ImageButton) convertView.findViewById(R.id.show_btn);
        	holder.round_progress_bar = (RoundProgressBar) convertView.findViewById(R.id.round_progress_bar);
        }
	}
	
};
