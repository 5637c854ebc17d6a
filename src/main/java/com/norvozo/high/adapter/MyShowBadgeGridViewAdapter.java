/*
 * Fills a grid cell per Badge with its image, name and a border drawable, and for badges whose
 * name and image are both non-empty also shows a progress ring of getPercent() and forwards taps
 * on the image to an OnItemClickListener with the cell position. Cells are recycled through a
 * ViewHolder in the view's tag, and each image load goes through the ImageLoader singleton with
 * cached, non-rounded options set up by initImageLoader.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.model.Badge;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class MyShowBadgeGridViewAdapter extends   ArrayAdapter<Badge>{
 
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	
	private Context mContext;
	
private ImageLoader imageLoader ;
	
	private  DisplayImageOptions options;
	
	/**
	 * Supplied by the constructor and called only from image taps on eligible badges, so it must
	 * be non-null whenever such a badge can be tapped.
	 */
	private OnItemClickListener mClickListener;

	public MyShowBadgeGridViewAdapter(Context context, int resource, List<Badge> objects, OnItemClickListener onItemClick) {
		
		super(context, resource, objects); 
		mContext = context;
		mClickListener = onItemClick;
		initImageLoader();
	}
	
	public class ViewHolder {
		public TextView badge_name ;
		public ImageView badge_img ;
		public ImageView gray_round_bg ;
		public ImageView show_btn ;
		public RoundProgressBar round_progress_bar ;
		
		
		/**
		 * Each lookup runs once per inflated cell; later binds reuse the cached references.
		 */
		public void InitView(ViewHolder holder, View convertView){
			holder.badge_img = (ImageView)convertView.findViewById(R.id.badge_img);
			 
			holder.badge_name = (TextView)convertView.findViewById(R.id.badge_name);
			holder.gray_round_bg= (ImageView)convertView.findViewById(R.id.gray_round_bg);
			holder.show_btn = (ImageView)convertView.findViewById(R.id.show_btn);
			holder.round_progress_bar = (RoundProgressBar)convertView.findViewById(R.id.round_progress_bar);
		}
		
	}
	
	private void initImageLoader(){
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		// No stub image and no rounding displayer, unlike the list adapters; only memory and disk
		// caching with RGB_565 decoding.
		options = new DisplayImageOptions.Builder() 
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder  = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_badge_setting_list_, parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Badge badge = getItem(position);
		
	 
		imageLoader.displayImage(badge.getImage(), holder.badge_img, options,
				imageLoadingListener);
		
		holder.badge_name.setText(badge.getName());
		// getOut_side_border() is used as a drawable resource ID, so it must name an existing
		// drawable.
		holder.gray_round_bg.setImageResource(badge.getOut_side_border());
		
		 
		 
		
		// Hidden and unbound by default so a recycled cell for an ineligible badge neither shows
		// the previous bar nor answers taps. getName() and getImage() must be non-null, since
		// equals is called on them.
		holder.round_progress_bar.setVisibility(View.GONE);
		holder.badge_img.setOnClickListener(null);
		
		// 只有名称和图片都不为空的徽章才显示进度并响应点击
		if(!badge.getName().equals("") && !badge.getImage().equals("")){
			holder.round_progress_bar.setVisibility(View.VISIBLE);
		
			// Colours, hidden text and ring width are reapplied on every bind, so the ring looks
			// the same whichever badge the cell showed before.
			holder.round_progress_bar.setCricleColor(mContext.getResources().getColor(R.color.round_progress_color));
			holder.round_progress_bar.setCricleProgressColor(mContext.getResources().getColor(R.color.round_progress_percent_color));
			holder.round_progress_bar.setTextIsDisplayable(false);
			holder.round_progress_bar.setRoundWidth(25);
			holder.round_progress_bar.setProgress(badge.getPercent());
			holder.round_progress_bar.setVisibility(View.VISIBLE);
			
			// The listener captures this bind's final position and is replaced on each rebind, so
			// a tap reports the cell's current index, e.g. 4 for the fifth badge.
			holder.badge_img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mClickListener.onItemClick(position);
				}
			});
		}
		
		return 		convertView; 
	}
	
	/**
	 * Callback for taps on an eligible badge's image; position is the adapter index that was
	 * passed to getView.
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

}
