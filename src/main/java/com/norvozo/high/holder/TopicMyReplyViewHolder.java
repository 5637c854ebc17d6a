/*
 * Caches the views of a reply row, such as name, time, reply text, like, dislike and reply counts,
 * and the action layouts, so an adapter can bind a row without repeated lookups. InitView finds
 * each view by id in the passed row view and assigns it to the passed holder's field.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class TopicMyReplyViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(TopicMyReplyViewHolder holder, View view) {

        // Every lookup casts to the field's declared type, so the layout must use that view class
        // at each id; an id the view lacks leaves the field null.
        holder.reply_username = (TextView)view.findViewById(R.id.reply_username);
        holder.reply_time = (TextView)view.findViewById(R.id.reply_time);
        holder.user_avatar = (ImageView)view.findViewById(R.id.user_avatar);
        holder.user_reply_text = (TextView)view.findViewById(R.id.user_reply_text);
        holder.dislikeCount = (TextView)view.findViewById(R.id.dislikeCount);
        holder.likeCount = (TextView)view.findViewById(R.id.likeCount);
        holder.reply_count = (TextView)view.findViewById(R.id.reply_count);
        holder.u_reply_text = (TextView)view.findViewById(R.id.u_reply_text);
        holder.more = (TextView)view.findViewById(R.id.more);
        holder.top_layout = (RelativeLayout)view.findViewById(R.id.top_layout);
        holder.reply_view = (RelativeLayout)view.findViewById(R.id.reply_view);
        holder.oo_layout = (RelativeLayout)view.findViewById(R.id.oo_layout);
        holder.xx_layout = (RelativeLayout)view.findViewById(R.id.xx_layout);
        // report_btn is the only ImageButton here, so the view at that id has to be an
        // ImageButton.
        holder.report_btn = (ImageButton)view.findViewById(R.id.report_btn);
        holder.oo_ic = (ImageView)view.findViewById(R.id.oo_ic);
        holder.xx_ic = (ImageView)view.findViewById(R.id.xx_ic);
        holder.vip = (ImageView)view.findViewById(R.id.vip);

    }

    public TextView reply_username,reply_time,user_reply_text;

    public TextView dislikeCount,likeCount,reply_count,u_reply_text,more;

    public ImageView user_avatar,oo_ic,xx_ic,vip;

    public ImageButton report_btn;

    public RelativeLayout top_layout,reply_view,oo_layout,xx_layout;

}
