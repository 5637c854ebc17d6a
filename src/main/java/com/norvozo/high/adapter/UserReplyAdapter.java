/*
 * Binds each GetTopic in a list of the user's answers to a row: a styled sentence naming the topic
 * owner and quoting the topic, the first reply's text, the topic's oo and xx counts, and that
 * reply's sub-reply count and formatted time. Rows are recycled through a ViewHolder kept in the
 * view tag, and a tap on the sentence reports the topic owner and follow flag to the
 * IOnMenuClickListener.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;
import com.norvozo.high.model.User;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.utils.DateFormatUtils;

import java.util.List;

/**
 * 回答的问题
 */
public class UserReplyAdapter extends ArrayAdapter<GetTopic> {
    public Context mContext;
    /**
     * Called on name taps without a null check, so a null listener makes such a tap throw.
     */
    private IOnMenuClickListener mListener;
    public interface IOnMenuClickListener {
        void onNameClick (User user, boolean isfollw);
        void onOoClick();
        void onXxClick();
    }
    public UserReplyAdapter (Context context, int resource, List<GetTopic> objects, IOnMenuClickListener listener) {
        super(context, resource, objects);
        mContext = context;
        mListener = listener;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView == null)
        {
            convertView = LayoutInflater.from (mContext).inflate (R.layout.activity_user_footprint_item, parent, false);
            holder=new ViewHolder();
            holder.InitView(holder, convertView);
            convertView.setTag(holder);
        }
        else
            holder=(ViewHolder)convertView.getTag();
        // The item needs a non-null owner and topic and a non-empty reply list; get(0) on an empty
        // list throws IndexOutOfBoundsException.
        final GetTopic info=getItem(position);
        //问题
        String content = "我 回答了 "+info.getOwner().getNickname ()+" 的问题 “" + info.getTopic().getContent ()+"”";
        // The counts come from the topic, while the sub-reply count and time come from the first
        // reply.
        int ooCount = info.getTopic().getOo();
        int xxCount = info.getTopic().getXx();
        int reply_count = info.getReplys().get(0).getSubreply_count();
        String time =info.getReplys().get(0).getCreated_time();
        time = DateFormatUtils.newStr(time);
        int nickNameLength=info.getOwner().getNickname().length();
        SpannableString ss=new SpannableString(content);
        // Example with nickname "Bo" (2): indices 0–5 take content style, the nickname takes 6–8,
        // the space at 8 stays unstyled, and 9 to the end takes content style.
        ss.setSpan(new TextAppearanceSpan (getContext(), R.style.content_style), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TextAppearanceSpan(getContext(), R.style.nick_name_style), 6, nickNameLength +6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TextAppearanceSpan(getContext(), R.style.content_style), nickNameLength + 7, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.content.setText(ss, TextView.BufferType.SPANNABLE);
        holder.reply_content.setText(info.getReplys().get(0).getContent());
        holder.oo_count.setText(String.valueOf(ooCount));
        holder.xx_count.setText(String.valueOf(xxCount));
        holder.reply_count.setText(String.valueOf(reply_count));
        holder.time.setText(time);
        // Read at bind time and captured, so a follow change made after binding reaches the
        // listener only once the row is bound again.
        final boolean isMyFollow = info.getOwner().isIs_my_follow();
        // The name tap is wired only when the topic owner's id is not "-1"; otherwise a recycled
        // row drops the previous owner's listener.
        if (! info.getOwner().getId().equals("-1")) {
            holder.content.setOnClickListener(new OnClickListener () {
                @Override
                public void onClick (View v) {
                    mListener.onNameClick (info.getOwner(), isMyFollow);
                }
            });
        } else {
            holder.content.setOnClickListener(null);
            // Android's setOnClickListener marks the view clickable even when given null, so
            // clickable must be cleared after it, in this order.
            holder.content.setClickable(false);
        }
        holder.oo_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

       holder.xx_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }
    /**
     * Caches a row's child views; InitView fills the holder it is given when the row is inflated.
     */
    public class ViewHolder{
        public TextView content;//问题
        public TextView oo_count;//第一个数字
        public TextView xx_count;//第二个数字
        public TextView reply_count;//第三个数字
        public TextView time;//时间
        public ImageView xx_ic;//第二个ic
        public ImageView oo_ic;//第一个ic
        public RelativeLayout oo_layout;//第一个按钮
        public RelativeLayout xx_layout;// 第二个按钮
        public TextView reply_content;
        public void InitView(ViewHolder holder, View convertView) {

            holder.content= (TextView) convertView.findViewById (R.id.content);
            holder.oo_count= (TextView) convertView.findViewById (R.id.oo_count);
            holder.xx_count= (TextView) convertView.findViewById (R.id.xx_count);
            holder.reply_count= (TextView) convertView.findViewById (R.id.reply_count);
            holder.time= (TextView) convertView.findViewById (R.id.time);
            holder.xx_ic = (ImageView) convertView.findViewById (R.id.xx_ic);
            holder.oo_ic = (ImageView) convertView.findViewById (R.id.oo_ic);
            holder.oo_layout = (RelativeLayout) convertView.findViewById (R.id.oo_layout);
            holder.xx_layout = (RelativeLayout) convertView.findViewById (R.id.xx_layout);
            holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);


        }

    }
}
