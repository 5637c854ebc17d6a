/*
 * Binds each TopicDetailsInfo to a reply row with the owner's avatar, verified badge, author
 * label, time, text and like, dislike and comment counts, plus an inline list of its sub-replies.
 * getView reuses recycled rows through the ViewHolder kept in the view's tag. Because a reused row
 * still shows the last item, getView sets every visibility, icon and text again and attaches fresh
 * click listeners that capture the current item and position. reply_reply inflates one styled line
 * per sub-reply into the row's LinearLayout. All taps go to the ITopicDetailsReplyListener given
 * at construction, and the author checks read static fields of TopicDetailsMoreReplyActivity,
 * which must be non-null before rows are bound.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.activity.TopicDetailsMoreReplyActivity;
import com.norvozo.high.listener.ITopicDetailsReplyListener;
import com.norvozo.high.model.Reply;
import com.norvozo.high.model.TopicDetailsInfo;
import com.norvozo.high.utils.DateFormatUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class TopicDetailsReplyAdapter extends ArrayAdapter<TopicDetailsInfo> {
    private Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * One listener instance is shared by every avatar load in every row.
     */
    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
    /**
     * Receives every tap from a row and is called without a null check, so a null listener makes
     * any tap throw.
     */
    private ITopicDetailsReplyListener mListener = null;

    public TopicDetailsReplyAdapter(Context context, int resource, List<TopicDetailsInfo> objects, ITopicDetailsReplyListener listener) {
        super(context, resource, objects);
        mContext = context;
        mListener = listener;
        // The field is still null when the constructor runs, so this always fetches the shared
        // ImageLoader instance.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // Avatar options: RGB_565 bitmaps use 2 bytes per pixel instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.place_holder)// 加载图片过程中显示的图片
                .cacheInMemory(true)// 设置让图片缓存再内存中
                .cacheOnDisc(true)// 设置让图片缓存一份再硬盘中
                .displayer(new RoundedBitmapDisplayer(600))// 设置圆角角度
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片的压缩方式
                .build();// 创建对象
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_topic_details_reply_item, parent, false);
            holder = new ViewHolder();
            // The holder fills its fields from the new view once, and storing it as the tag lets
            // later calls skip the findViewById lookups.
            holder.InitView(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The item's reply, that reply's owner and the owner's verified value must all be
        // non-null, because each is dereferenced here without a check.
        final TopicDetailsInfo info = getItem(position);
        imageLoader.displayImage(info.reply.getOwner ().getAvatar(), holder.user_avatar, options, imageLoadingListener);//头像
        // The badge is hidden first and shown only when verified equals "1", so a recycled row
        // never keeps a badge from an earlier owner.
        holder.vip.setVisibility(View.GONE);
        if (info.reply.getOwner ().getVerified ().equals ("1")) {
            holder.vip.setVisibility(View.VISIBLE);
        }
        holder.username.setText(info.reply.getOwner ().getNickname ());//用户名
        // 将楼主名字与author比较
        if (TopicDetailsMoreReplyActivity.author.equals(info.reply.getOwner ().getNickname ())) {
            holder.master.setVisibility(View.VISIBLE);

        } else {
            holder.master.setVisibility(View.GONE);
        }
        holder.time.setText (DateFormatUtils.newStr (info.reply.getCreated_time()));
        holder.my_reply_text.setText(info.reply.getContent ());
        holder.oo_count.setText(String.valueOf (info.reply.getOo()));
        holder.xx_count.setText(String.valueOf (info.reply.getXx()));
        holder.comment_count.setText(String.valueOf (info.reply.getSubreply_count()));
        // The like icon is set again further down, and that later choice is the one the row shows.
        if (info.reply.isIs_oo ())
            holder.oo_ic.setImageResource(R.drawable.btn_like_selected);
        else
            holder.oo_ic.setImageResource(R.drawable.btn_like);

        if (info.reply.isIs_xx()) {
            holder.xx_ic.setImageResource(R.drawable.btn_dislike_selected);
        } else {
            holder.xx_ic.setImageResource(R.drawable.btn_dislike_normal);
        }

        // The inline sub-reply list is emptied first; the divider and the list are only shown and
        // refilled when this item has at least one sub-reply.
        holder.line.setVisibility(View.GONE);
        holder.list_reply.removeAllViews();
        if (info.reply_reply != null &&  info.reply_reply.size () > 0) {
            holder.line.setVisibility(View.VISIBLE);
            reply_reply (info.reply_reply, holder.list_reply);
        }
        // Overrides the icon chosen above: a liked reply ends up with btn_like_red and an unliked
        // one with btn_like.
        if (info.reply.isIs_oo()) {
            holder.oo_ic.setImageResource(R.drawable.btn_like_red);
        } else {
            holder.oo_ic.setImageResource(R.drawable.btn_like);
        }
        // The boolean is the requested state: true when the reply is not yet liked (add a like),
        // false when it is (remove it). The adapter changes no data, so the icon and count change
        // only after the item changes and getView runs again.
        holder.oo_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.reply.isIs_oo()) {
                    mListener.onOoClick (info.reply.getId (),position,false);
                } else {
                    mListener.onOoClick (info.reply.getId (),position,true);
                }
            }
        });
        // As with the like icon, this overrides the earlier choice, so a disliked reply shows
        // btn_dislike_black.
        if (info.reply.isIs_xx()) {
            holder.xx_ic.setImageResource(R.drawable.btn_dislike_black);
        } else {
            holder.xx_ic.setImageResource(R.drawable.btn_dislike_normal);
        }
        // Same rule as the like button: true asks to add the dislike and false to remove it, using
        // the state read at tap time.
        holder.xx_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.reply.isIs_xx()) {
                    mListener.onXxClick (info.reply.getId (),position,false);
                } else {
                    mListener.onXxClick (info.reply.getId (),position,true);
                }
            }
        });

        // Only the event is passed on, with no reply id or position.
        holder.comment_count_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCommentCountClick ();
            }
        });
        holder.report.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReportClick (info.reply.getId ());

            }
        });

        holder.user_avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An owner id of "-1" makes the avatar inert. For any other id the owner and the
                // follow flag go to the listener, and the flag is read when tapped, not when
                // bound.
                if(!info.reply.getOwner().getId().equals("-1")) {
                    mListener.OnAvatarClick(info.reply.getOwner(), info.reply.getOwner().isIs_my_follow());
                }
            }
        });
        return convertView;
    }
    /**
     * Adds one TextView line per sub-reply to replyView, in list order. Each line is one
     * SpannableString: the nickname, a space, "[题主]" or nothing, then " " for a reply to a user or
     * " : " otherwise, then the content, a space and the time. The span offsets below are derived
     * from these lengths, so changing any separator means changing the offsets too.
     */
    private void reply_reply (final List<Reply> replys , LinearLayout replyView) {
        // Clears the container again so the method stays correct even when the caller has not
        // emptied it first.
        replyView.removeAllViews();
        for (int i = 0; i < replys.size(); i++) {
            final Reply  reply = replys.get (i);
            View mView = LayoutInflater.from (mContext).inflate (R.layout.activity_topic_details__more_reply_item, replyView, false);
            String tizhu= "";
            // The tag marks sub-replies whose owner id equals the static author_id, except owner
            // id "-1". author_id must be non-null because equals is called on it.
            if(TopicDetailsMoreReplyActivity.author_id.equals(reply.getOwner().getId()) && !reply.getOwner().getId().equals("-1")){
                tizhu = "[题主]";
            }
            TextView textView = (TextView) mView.findViewById (R.id.u_reply_text);
            String replyTime =  DateFormatUtils.newStr (reply.getCreated_time());
            int total;
            int replyContentLength;
            // total is the full text length, n+t+r+c+3 with three spaces for a reply to a user and
            // n+t+r+c+5 otherwise. replyContentLength is c+1, or c+3 so that the content span also
            // covers ": ".
            if (reply.isReplyToUser ()) {
               total = reply.getOwner().getNickname ().length() + tizhu.length() + replyTime.length()+2+reply.getContent().length()+1;
                replyContentLength = reply.getContent().length()+1;
            } else {
                total = reply.getOwner().getNickname ().length() + tizhu.length() + replyTime.length()+4+reply.getContent().length()+1;
                replyContentLength = reply.getContent().length()+3;
            }
            int nickNameLength = reply.getOwner().getNickname ().length();
            int tizhu_length = tizhu.length()+1;
            int time_length = replyTime.length();
            SpannableString ss;
            if (reply.isReplyToUser ()) {
                ss = new SpannableString(reply.getOwner().getNickname ()+" "+tizhu+" "+reply.getContent()+" "+replyTime);
            } else {
                ss = new SpannableString(reply.getOwner().getNickname ()+" "+tizhu+" : "+reply.getContent()+" "+replyTime);
            }
            // Example: nickname "Ann" (3), no tag, content "hi" (2) and a 5-char time, replying to
            // a user. That gives 13 chars with nickname 0–3, tag 4–4 (empty), content 5–7 and time
            // 8–13. Without isReplyToUser, total is 15, the content span 5–9 also styles ": ", and
            // time is 10–15.
            ss.setSpan(new TextAppearanceSpan(getContext(), R.style.nick_name_style), 0, nickNameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new TextAppearanceSpan(getContext(), R.style.sub_title_style), nickNameLength + 1, nickNameLength + tizhu_length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new TextAppearanceSpan(getContext(), R.style.content_style), nickNameLength + tizhu_length + 1, nickNameLength + tizhu_length+replyContentLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new TextAppearanceSpan(getContext(), R.style.time_style), nickNameLength + tizhu_length+replyContentLength+1, total, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss, TextView.BufferType.SPANNABLE);
            textView.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Passes the sub-reply owner's nickname, the sub-reply id and the owner id,
                    // all taken from this line's reply.
                    mListener.replyReplyClick(reply.getOwner().getNickname (), reply.getId(), reply.getOwner().getId());
                }
            });
            replyView.addView(mView);
        }
    }
    /**
     * Caches a row's child views so each reused row binds without looking them up again.
     */
    public class ViewHolder {
        public ImageView user_avatar;
        public TextView username;
        public TextView master;
        public ImageView vip;
        public TextView time;
        public TextView oo_count;
        public TextView xx_count;
        public TextView comment_count;
        public ImageView oo_ic;
        public ImageView xx_ic;
        public TextView my_reply_text;
        public ImageView line;
        public LinearLayout list_reply;
        public RelativeLayout oo_layout;
        public RelativeLayout xx_layout;
        public RelativeLayout comment_count_layout;
        public ImageButton report;

        /**
         * Writes into the holder argument rather than this, and callers pass the holder itself; it
         * runs once, when the row is inflated.
         */
        public void InitView(ViewHolder holder, View view) {

            holder.user_avatar = (ImageView) view.findViewById (R.id.user_avatar);
            holder.username = (TextView) view.findViewById (R.id.username);
            holder.master = (TextView) view.findViewById (R.id.master);
            holder.time = (TextView) view.findViewById (R.id.time);
            holder.my_reply_text = (TextView) view.findViewById (R.id.my_reply_text);
            holder.oo_count = (TextView) view.findViewById (R.id.oo_count);
            holder.xx_count = (TextView) view.findViewById (R.id.xx_count);
            holder.comment_count = (TextView) view.findViewById (R.id.comment_count);
            holder.oo_ic = (ImageView) view.findViewById (R.id.oo_ic);
            holder.xx_ic = (ImageView) view.findViewById (R.id.xx_ic);
            holder.list_reply = (LinearLayout) view.findViewById (R.id.list_reply);
            holder.line = (ImageView) view.findViewById (R.id.line);
            holder.oo_layout = (RelativeLayout) view.findViewById (R.id.oo_layout);
            holder.xx_layout = (RelativeLayout) view.findViewById (R.id.xx_layout);
            holder.report = (ImageButton) view.findViewById (R.id.report);
            holder.comment_count_layout = (RelativeLayout) view.findViewById (R.id.comment_count_layout);
            holder.vip = (ImageView) view.findViewById (R.id.vip);
        }
    }
}
