/*
 * Caches the views of a reply row for an adapter: names, time, reply text, like, dislike and reply
 * counts, action layouts and icons. InitView looks each one up by id in the passed row view and
 * stores it on the passed holder, which may be an instance other than this.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class TopicUserReplyViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(TopicUserReplyViewHolder holder, View view) {

        holder.username = (TextView)view.findViewById(R.id.username);
        // outsizetizhu is bound from the id of the same name and cast to TextView.
        holder.outsizetizhu = (TextView) view.findViewById(R.id.outsizetizhu);
        holder.reply_time = (TextView)view.findViewById(R.id.reply_time);
        holder.user_avatar = (ImageView)view.findViewById(R.id.user_avatar);
        holder.my_reply_text = (TextView)view.findViewById(R.id.my_reply_text);
        holder.dislikeCount = (TextView)view.findViewById(R.id.dislikeCount);
        holder.likeCount = (TextView)view.findViewById(R.id.likeCount);
        holder.reply_count = (TextView)view.findViewById(R.id.reply_count);
        holder.top_layout = (RelativeLayout)view.findViewById(R.id.top_layout);
        holder.u_reply_text = (TextView)view.findViewById(R.id.u_reply_text);
        holder.more = (TextView)view.findViewById(R.id.more);
        holder.reply_view = (RelativeLayout)view.findViewById(R.id.reply_view);
        holder.oo_layout = (RelativeLayout)view.findViewById(R.id.oo_layout);
        holder.xx_layout = (RelativeLayout)view.findViewById(R.id.xx_layout);
        // Each cast requires the layout's view at that id to be of the field's type, else a
        // ClassCastException is thrown; report_btn must be an ImageButton, and an id the view
        // lacks leaves its field null.
        holder.report_btn = (ImageButton)view.findViewById(R.id.report_btn);
        holder.oo_ic = (ImageView)view.findViewById(R.id.oo_ic);
        holder.xx_ic = (ImageView)view.findViewById(R.id.xx_ic);
        holder.vip = (ImageView)view.findViewById(R.id.vip);

    }

    public TextView username,outsizetizhu,reply_time,my_reply_text;

    public TextView dislikeCount,likeCount,reply_count,u_reply_text,more;

    public ImageView user_avatar,oo_ic,xx_ic,vip;

    public ImageButton report_btn;

    public RelativeLayout top_layout,reply_view,oo_layout,xx_layout;
}
