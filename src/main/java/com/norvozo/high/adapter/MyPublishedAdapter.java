/*
 * Binds each GetTopic in the list to an activity_my_published_item row, reusing recycled rows
 * through a MyPublishViewHolder stored in the row's tag, and fills in the topic's text, reply
 * count and formatted creation time.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvozo.high.R;
import com.norvozo.high.holder.MyPublishViewHolder;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.utils.DateFormatUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class MyPublishedAdapter   extends ArrayAdapter<GetTopic>{
	
	
	/**
	 * Round-cornered options with the place_holder loading stub, memory and disk caching and
	 * RGB_565 decoding.
	 */
	private DisplayImageOptions options;
	/**
	 * Square variant: same caching and RGB_565 decoding but no rounding displayer, and
	 * default_image_bg as the loading stub.
	 */
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	
	public Context mContext;
	
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

	public MyPublishedAdapter(Context context, int resource, List<GetTopic> objects) {
		super(context, resource, objects);
	    mContext = context;
	    
	    if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.place_holder)
				// 设置图片下载期间显示的图片
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_bg)
				// 设置图片下载期间显示的图片
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		

   	}	 
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyPublishViewHolder holder  = null;
		// A null convertView means there is no row to reuse, so one is inflated and its holder
		// built once and attached with setTag; later calls recover it with getTag.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_my_published_item, parent, false);
			holder = new MyPublishViewHolder();
			holder.InitView(holder, convertView);

			convertView.setTag(holder);
		} else {
			holder = (MyPublishViewHolder) convertView.getTag();
		}
		
		final GetTopic  baseItem = getItem(position);
		
		// getTopic() must return non-null, since both content and created_time are read from it.
		holder.content.setText(baseItem.getTopic().getContent());
		// String.valueOf turns a numeric count into text; setText given an int would look it up as
		// a string resource ID instead of showing the number.
		holder.comment_count.setText(String.valueOf(baseItem.getReply_count()));
		holder.time.setText(DateFormatUtils.newStr(baseItem.getTopic().getCreated_time()));

		return 		convertView; 
	}

	 
	 
  

}
