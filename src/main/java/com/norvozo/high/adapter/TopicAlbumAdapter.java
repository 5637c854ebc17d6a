/*
 * Turns a list of TopicAlbumInfo items into rows of item_topic_album showing cover, title and
 * topic count. getView inflates a row only when no recycled view is passed in. It stores the row's
 * three child views in a ViewHolder set as the row's tag, and on reuse reads that holder back
 * instead of searching the views again. Covers load through the ImageLoader singleton, using one
 * options object and one listener shared by all rows.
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
import com.norvozo.high.model.TopicAlbumInfo;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 话题专辑列表：每行显示专辑封面、标题与话题数。
 */
public class TopicAlbumAdapter extends ArrayAdapter<TopicAlbumInfo> {

	private Context mContext;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

	public TopicAlbumAdapter(Context context, int resource, List<TopicAlbumInfo> objects) {
		super(context, resource, objects);
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		// Stub drawable until the cover arrives, memory and disc caching, RGB_565 at 2 bytes per
		// pixel instead of 4 for ARGB_8888, and IN_SAMPLE_INT for whole-number downscaling on
		// decode.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image_bg)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_topic_album, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.album_image);
			holder.title = (TextView) convertView.findViewById(R.id.album_title);
			holder.count = (TextView) convertView.findViewById(R.id.album_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TopicAlbumInfo info = getItem(position);
		holder.title.setText(info.getTitle());
		// For example, a topic_count of 12 shows as "12个话题".
		holder.count.setText(info.getTopic_count() + "个话题");
		imageLoader.displayImage(info.getImage(), holder.image, imageOptions, imageLoadingListener);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
		TextView count;
	}
}
