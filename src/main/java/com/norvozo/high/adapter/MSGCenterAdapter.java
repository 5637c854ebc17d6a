/*
 * Shows the message-center menu. Each row takes an icon resource id and a title from an
 * MSGCenterInfo, and rows alternate between two background colors. Row views are recycled, with a
 * ViewHolder kept in the view tag.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.model.MSGCenterInfo;

import java.util.List;

public class MSGCenterAdapter extends ArrayAdapter<MSGCenterInfo> {

	private Context mContext;

	public MSGCenterAdapter(Context context, int resource,
			List<MSGCenterInfo> objects) {
		super(context, resource, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up once per inflated row and cached in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.activity_msg_center_item,
					parent, false);
			holder = new ViewHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MSGCenterInfo info = getItem(position);
		holder.img.setImageResource(info.imageResouceId);
		holder.textView.setText(info.title);

		// Even positions (0, 2, …) get msg_center_item_color2 and odd ones get
		// msg_center_item_color1. The color is set on every bind because a recycled row may come
		// from the other parity.
		if (position % 2 == 0) {
			holder.msg_center_item.setBackgroundColor(mContext.getResources()
					.getColor(R.color.msg_center_item_color2));
		} else {
			holder.msg_center_item.setBackgroundColor(mContext.getResources()
					.getColor(R.color.msg_center_item_color1));
		}
		return convertView;
	}

	public class ViewHolder {
		public RelativeLayout msg_center_item;
		public ImageView img;
		public TextView textView;

		/**
		 * Fills the fields of the holder argument, not of this, so callers pass the holder itself.
		 */
		public void InitView(ViewHolder holder, View convertView) {
			holder.msg_center_item = (RelativeLayout) convertView
					.findViewById(R.id.msg_center_item);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.textView = (TextView) convertView
					.findViewById(R.id.msg_center_item_title);
		}
	}
}
