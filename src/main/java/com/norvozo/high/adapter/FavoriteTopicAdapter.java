/*
 * Binds the rows of a favorite-topics list. Each row shows the topic owner's avatar, nickname,
 * level and verified mark, the topic text and an optional image, a favorite toggle, a preview of
 * the first reply with up to three reply-user avatars, and a strip of badges. getView reuses a
 * FavoriteTopicHolder kept in the row's tag and resets every optional view before filling it,
 * because rows are recycled. Avatar and favorite clicks go to the OnButtonClickListener given to
 * the constructor, with the row position or topic id. Images load asynchronously through the
 * shared ImageLoader, using rounded options for avatars and plain options for content and badges.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.holder.FavoriteTopicHolder;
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

public class FavoriteTopicAdapter extends ArrayAdapter<GetTopic> {

	private ImageLoader imageLoader;
	/**
	 * One listener instance is shared by every image request this adapter makes.
	 */
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	private Context mContext;
	/**
	 * options is for avatars: a place_holder stub and a corner radius of 600. imageOptions is for
	 * the topic image and badge icons: a default_image_bg stub and no rounding. Both cache in
	 * memory and on disk and decode as RGB_565, downsampled by an integer factor, which lowers
	 * memory per bitmap.
	 */
	private DisplayImageOptions options, imageOptions;

	/**
	 * Receives click callbacks and is set only through the constructor.
	 */
	private OnButtonClickListener mListener = null;

	/**
	 * The adapter only reports clicks here and never changes an item's favorite flag itself, so
	 * the host must update the item and refresh the list for the toggle to change.
	 */
	public interface OnButtonClickListener {
		public void onCollectOnClick(int position, String topic_id);

		public void onCollectOffClick(int position, String topic_id);

		/**
		 * is_my_follow is read from the owner's own flag when the click happens.
		 */
		public void onAvatarClick(User user,boolean is_my_follow);
	}

	public FavoriteTopicAdapter(Context context, int resource,
			List<GetTopic> objects, OnButtonClickListener listener) {
		super(context, resource, objects);
		mContext = context;
		mListener = listener;
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(600)).build();

		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image_bg).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated and its views cached in a new holder only when no recycled view is
		// passed in. Otherwise the holder saved as the tag is reused.
		FavoriteTopicHolder holder = null;
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.activity_favorite_topic_item,
					parent, false);
			holder = new FavoriteTopicHolder();
			holder.InitView(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (FavoriteTopicHolder) convertView.getTag();
		}
		// Declared final so the click listeners below capture this row's item. The listeners are
		// reattached on every bind, so a recycled row reports the current position and topic id,
		// not those of the item it showed before.
		final GetTopic info = getItem(position);
		imageLoader.displayImage(info.getOwner().getAvatar(),
				holder.user_avatar, options, imageLoadingListener);
		holder.username.setText(info.getOwner().getNickname());
		holder.level.setText("Lv" + info.getOwner().getLevel());
		holder.content.setText(info.getTopic().getContent());
		
		// Hidden first so a recycled row that showed an image does not keep it when this topic has
		// none. A null image and an empty string both count as no image.
		holder.image.setVisibility(View.GONE);
		if (info.getTopic().getImage() != null
				&& !info.getTopic().getImage().equals("")) {
			holder.image.setVisibility(View.VISIBLE);

			DisplayMetrics mDisplay = HighApplication.getInstance()
					.getDeviceDisplayMetrics();
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.image
					.getLayoutParams();
			// The height follows the screen width: the width in pixels goes through px2dip, has 12
			// subtracted, and comes back through dip2px. This makes the image roughly as tall as
			// the screen is wide, less a 12 dp margin.
			linearParams.height = ConvertUtils.dip2px(mContext,
					ConvertUtils.px2dip(mContext, mDisplay.widthPixels) - 12);
			holder.image.setLayoutParams(linearParams);

			imageLoader.displayImage(info.getTopic().getImage(), holder.image,
					imageOptions, imageLoadingListener);
		}
		holder.user_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onAvatarClick(info.getOwner(), info.getOwner().isIs_my_follow());
			}
		});
		
		// The vip mark shows only when verified equals the string "1". It is reset to GONE first
		// for recycled rows.
		holder.vip.setVisibility(View.GONE);
		if (info.getOwner().getVerified().equals("1")) {
			holder.vip.setVisibility(View.VISIBLE);
		}

		// Exactly one of the two favorite buttons is visible: the on button when the topic is
		// favorited, the off button otherwise.
		if (info.isIs_favorite()) {
			holder.collect_btn_on.setVisibility(View.VISIBLE);
			holder.collect_btn_off.setVisibility(View.GONE);
		} else {
			holder.collect_btn_on.setVisibility(View.GONE);
			holder.collect_btn_off.setVisibility(View.VISIBLE);
		}

		holder.collect_btn_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onCollectOnClick(position, info.getTopic().getId());
			}
		});
		holder.collect_btn_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onCollectOffClick(position, info.getTopic().getId());
			}
		});

		// Both reply areas start hidden. The reply block appears when there is at least one reply,
		// and the no-reply layout appears otherwise. The preview text is always the first reply,
		// but the avatars come from getUsers(), which is counted separately from the replies.
		holder.reply.setVisibility(View.GONE);
		holder.no_reply_layout.setVisibility(View.GONE);
		int replyUserSize = info.getUsers().size();
		if (info.getReplys().size() > 0) {
			holder.reply.setVisibility(View.VISIBLE);
			// The slots are made visible and the block's own height restored first, because a
			// recycled row may have hidden them or shrunk it.
			holder.reply.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.user_avatar_1.setVisibility(View.VISIBLE);
			holder.user_avatar_2.setVisibility(View.VISIBLE);
			holder.user_avatar_3.setVisibility(View.VISIBLE);

			// Unused slots are set INVISIBLE rather than GONE, so they keep their space and the
			// filled avatars stay in place. For example, 2 users fill slots 1 and 2 and blank slot
			// 3, while 5 users fill only the first three slots.
			if (replyUserSize == 1) {
				holder.replay_content.setText(info.getReplys().get(0)
						.getContent());
				imageLoader.displayImage(info.getUsers().get(0).getAvatar(),
						holder.user_avatar_1, options, imageLoadingListener);
				holder.user_avatar_2.setVisibility(View.INVISIBLE);
				holder.user_avatar_3.setVisibility(View.INVISIBLE);
			} else if (replyUserSize == 2) {
				holder.replay_content.setText(info.getReplys().get(0)
						.getContent());
				imageLoader.displayImage(info.getUsers().get(0).getAvatar(),
						holder.user_avatar_1, options, imageLoadingListener);
				imageLoader.displayImage(info.getUsers().get(1).getAvatar(),
						holder.user_avatar_2, options, imageLoadingListener);
				holder.user_avatar_3.setVisibility(View.INVISIBLE);
			} else if (replyUserSize >= 3) {
				holder.replay_content.setText(info.getReplys().get(0)
						.getContent());
				imageLoader.displayImage(info.getUsers().get(0).getAvatar(),
						holder.user_avatar_1, options, imageLoadingListener);
				imageLoader.displayImage(info.getUsers().get(1).getAvatar(),
						holder.user_avatar_2, options, imageLoadingListener);
				imageLoader.displayImage(info.getUsers().get(2).getAvatar(),
						holder.user_avatar_3, options, imageLoadingListener);
			} else {
				// With replies but no users, no avatar shows and the reply block is collapsed to a
				// fixed 35 dp.
				holder.replay_content.setText(info.getReplys().get(0)
						.getContent());
				holder.user_avatar_1.setVisibility(View.INVISIBLE);
				holder.user_avatar_2.setVisibility(View.INVISIBLE);
				holder.user_avatar_3.setVisibility(View.INVISIBLE);
				holder.reply.getLayoutParams().height = ConvertUtils.dip2px(
						mContext, 35);
			}
			// The count comes from getReply_count(), not from the size of the replies list,
			// followed by a fixed text suffix.
			holder.attend_count.setText(info.getReply_count() + "人参与了谈论...");
		} else {
			holder.no_reply_layout.setVisibility(View.VISIBLE);
		}

		holder.badge_layout.setVisibility(View.GONE);
		List<Badge> badges = info.getTopic().getBadge();
		if (badges.size() > 0) {
			holder.badge_layout.setVisibility(View.VISIBLE);
			// Cleared before refilling because badge views are added fresh, never reused. Without
			// this, a recycled row would pile up badges from earlier topics.
			holder.badge_layout.removeAllViews();
			for (int i = 0; i < badges.size(); i++) {
				Badge badge = badges.get(i);
				View mView = LayoutInflater.from(mContext).inflate(
						R.layout.badge_common_item, holder.badge_layout, false);
				RelativeLayout badge_relativelayout = (RelativeLayout) mView
						.findViewById(R.id.badge_relativelayout);

				DisplayMetrics mDisplay = HighApplication.getInstance()
						.getDeviceDisplayMetrics();
				// This is the screen width less 30 dp, passed through the same px2dip and dip2px
				// pair, then split into thirds so three badges fit across. Integer division drops
				// the remainder: 1000 px gives 333 px per badge.
				int width = ConvertUtils.dip2px(
						mContext,
						ConvertUtils.px2dip(mContext, mDisplay.widthPixels) - 30);
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) badge_relativelayout
						.getLayoutParams();
				linearParams.width = width / 3;
				badge_relativelayout.setLayoutParams(linearParams);

				TextView badgeName = (TextView) mView
						.findViewById(R.id.badge_name);
				ImageView badgeImg = (ImageView) mView
						.findViewById(R.id.badge_img);
				badgeName.setText(badge.getName());

				imageLoader.displayImage(badge.getImage(), badgeImg,
						imageOptions, imageLoadingListener);
				holder.badge_layout.addView(mView);
			}
		}
		return convertView;
	}
}
