/*
 * Lists message-center entries of several kinds, each with its own row layout. getView reads the
 * message type from the item, inflates the matching layout when no view is recycled, and for most
 * types stores a type-specific holder in the tag. It then binds that holder's views from the item.
 * Reply and topic messages share one layout and holder and differ only in which fields fill it.
 * User messages switch between a level label and an image by sub-type. Avatars and icons load
 * through the shared ImageLoader with rounded, cached options.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvozo.high.R;
import com.norvozo.high.holder.PraiseViewHolder;
import com.norvozo.high.holder.ReplyViewHolder;
import com.norvozo.high.holder.SystemViewHolder;
import com.norvozo.high.holder.UserViewHolder;
import com.norvozo.high.model.MSGDetailsInfo;
import com.norvozo.high.model.MessageType;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class MSGDetailsAdapter extends ArrayAdapter<MSGDetailsInfo> {
	/**
	 * This is the singleton returned by ImageLoader.getInstance().
	 */
	private ImageLoader imageLoader;
	private Context mContext;
	private DisplayImageOptions options;
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

	public MSGDetailsAdapter(Context context, int resource,
			List<MSGDetailsInfo> objects) {
		super(context, resource, objects);
		mContext = context;
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// Every loaded image in this list uses these settings: a place_holder stub while loading,
		// a corner radius of 600, memory and disk caching, and RGB_565 decoding with integer
		// downsampling.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(600))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MSGDetailsInfo info = getItem(position);
		// The type decides both which layout is inflated and how the row is bound, so it is read
		// before any view work. It is compared against MessageType getIndex() values.
		int msg_type = info.getMessage().getType();
		// Each type branch inflates its own layout. Where a holder is created, its class depends
		// on the type (UserViewHolder, PraiseViewHolder, ReplyViewHolder or SystemViewHolder), and
		// the same type check later casts it back from the tag.
		if (convertView == null) {
			if (msg_type == MessageType.MessageTypeFans.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_fans_item, parent, false);
			} else if (msg_type == MessageType.MessageTypeUser.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_user_item, parent, false);
				UserViewHolder holder = new UserViewHolder();
				holder.InitView(holder, convertView);
				convertView.setTag(holder);
			} else if (msg_type == MessageType.MessageTypeMention.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_mention_item, parent,
						false);
			} else if (msg_type == MessageType.MessageTypePraise.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_praize_item, parent,
						false);
				PraiseViewHolder holder = new PraiseViewHolder();
				holder.InitView(holder, convertView);
				convertView.setTag(holder);
			} else if (msg_type == MessageType.MessageTypeReply.getIndex()
					|| msg_type == MessageType.MessageTypeTopic.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_reply_item, parent, false);
				ReplyViewHolder holder = new ReplyViewHolder();
				holder.InitView(holder, convertView);
				convertView.setTag(holder);
			} else if (msg_type == MessageType.MessageTypeSystem.getIndex()) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(
						R.layout.activity_msg_details_system_item, parent,
						false);

				SystemViewHolder holder = new SystemViewHolder();
				holder.InitView(holder, convertView);
				convertView.setTag(holder);
			}

		} else {
			if (msg_type == MessageType.MessageTypeFans.getIndex()) {
				UserViewHolder holder = (UserViewHolder) convertView.getTag();
			} else if (msg_type == MessageType.MessageTypeUser.getIndex()) {
				UserViewHolder holder = (UserViewHolder) convertView.getTag();
			} else if (msg_type == MessageType.MessageTypeMention.getIndex()) {
				UserViewHolder holder = (UserViewHolder) convertView.getTag();
			} else if (msg_type == MessageType.MessageTypePraise.getIndex()) {
				PraiseViewHolder holder = (PraiseViewHolder) convertView
						.getTag();
			} else if (msg_type == MessageType.MessageTypeReply.getIndex()
					|| msg_type == MessageType.MessageTypeTopic.getIndex()) {
				ReplyViewHolder holder = (ReplyViewHolder) convertView.getTag();
			} else if (msg_type == MessageType.MessageTypeSystem.getIndex()) {
				SystemViewHolder holder = (SystemViewHolder) convertView
						.getTag();
			}
		}

		if (msg_type == MessageType.MessageTypeFans.getIndex()) {
			UserViewHolder holder = (UserViewHolder) convertView.getTag();
		} else if (msg_type == MessageType.MessageTypeUser.getIndex()) {
			UserViewHolder holder = (UserViewHolder) convertView.getTag();
			// Sub-type "31" shows the data value as an "Lv" label over the level background and
			// hides the icon. Sub-type "32" shows the grow-up image and clears the background.
			// Both branches set visibility and background explicitly, since a recycled row may
			// still carry the other branch's state.
			if (info.getMessage().getSub_type().equals("31")) {
				// lv
				holder.level_text.setText("Lv" + info.getMessage().getData());
				holder.avatar_layout.setBackgroundResource(R.drawable.ic_level_bg);
				holder.icon.setVisibility(View.GONE);
				holder.level_text.setVisibility(View.VISIBLE);
			} else if (info.getMessage().getSub_type().equals("32")) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.level_text.setVisibility(View.GONE);
				holder.avatar_layout.setBackgroundColor(Color.TRANSPARENT);
				imageLoader.displayImage(info.getUserGrowUp().getImage(),
						holder.icon, options, imageLoadingListener);
			}
			// Title and time are set for every user message, whatever its sub-type.
			holder.msg_content.setText(info.getMessage().getTitle());
			holder.time.setText(info.getMessage().getTime());
		} else if (msg_type == MessageType.MessageTypeMention.getIndex()) {
			UserViewHolder holder = (UserViewHolder) convertView.getTag();
		} else if (msg_type == MessageType.MessageTypePraise.getIndex()) {
			PraiseViewHolder holder = (PraiseViewHolder) convertView.getTag();
			imageLoader.displayImage(info.getUser().getAvatar(), holder.icon,
					options, imageLoadingListener);
			holder.username.setText(info.getUser().getNickname());
			// Praise rows use a fixed message line, and the praised reply's content follows a
			// fixed prefix in my_reply.
			holder.msg_content.setText("High~我赞了你的回答");
			holder.time.setText(info.getMessage().getTime());
			holder.my_reply.setText("我的回复: " + info.getReply().getContent());
		} else if (msg_type == MessageType.MessageTypeReply.getIndex()
				|| msg_type == MessageType.MessageTypeTopic.getIndex()) {
			ReplyViewHolder holder = (ReplyViewHolder) convertView.getTag();
			// Topic messages show the sender. Only when a reply is attached do they also show its
			// content, the time, and the topic text after a fixed prefix; with a null reply, only
			// the avatar and nickname are bound.
			if (msg_type == MessageType.MessageTypeTopic.getIndex()) {
				imageLoader.displayImage(info.getUser().getAvatar(),
						holder.icon, options, imageLoadingListener);
				holder.username.setText(info.getUser().getNickname());

				if (info.getReply() != null) {
					holder.msg_content.setText(info.getReply().getContent());
					holder.time.setText(info.getMessage().getTime());
					holder.my_reply
							.setText("回答问题: " + info.getTopic().getContent());
				}
			} else if (msg_type == MessageType.MessageTypeReply.getIndex()) {
				// The my_reply prefix depends on whether the own reply's top_reply_id is empty: a
				// non-empty id and an empty id each pick a different fixed label. The sender's
				// reply-to-reply content fills msg_content.
				if (!info.getMy_reply().getTop_reply_id().equals("")) {
					holder.my_reply.setText("我的评论: "
							+ info.getMy_reply().getContent());
				} else {
					holder.my_reply.setText("我的回答: "
							+ info.getMy_reply().getContent());
				}
				imageLoader.displayImage(info.getUser().getAvatar(),
						holder.icon, options, imageLoadingListener);
				holder.username.setText(info.getUser().getNickname());
				holder.msg_content.setText(info.getReply_reply().getContent());
				holder.time.setText(info.getMessage().getTime());

			}
		} else if (msg_type == MessageType.MessageTypeSystem.getIndex()) {
			SystemViewHolder holder = (SystemViewHolder) convertView.getTag();
			// System rows use a fixed drawable instead of a loaded avatar.
			holder.icon.setImageResource(R.drawable.btn_system);
			holder.time.setText(info.getMessage().getTime());
			holder.msg_content.setText(info.getMessage().getTitle());
		}
		return convertView;
	}
}
