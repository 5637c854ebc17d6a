/*
 * Caches the views of a topic row, including avatar, name, level, text, image, time, follow and
 * vip icons and a badge container. InitView finds each by id in the passed row view and stores it
 * on the passed holder.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class TopicViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(TopicViewHolder holder, View view) {

        holder.user_avatar = (ImageView)view.findViewById(R.id.user_avatar);
        holder.username = (TextView)view.findViewById(R.id.username);
        holder.level = (TextView)view.findViewById(R.id.level);
        holder.content = (TextView)view.findViewById(R.id.content);
        holder.image = (ImageView)view.findViewById(R.id.image);
        holder.time = (TextView)view.findViewById(R.id.time);
        // follow_btn is cast to ImageView, so the view at that id must be an ImageView or a
        // subclass of it.
        holder.follow_btn = (ImageView)view.findViewById(R.id.follow_btn);
        holder.vip = (ImageView)view.findViewById(R.id.vip);
        holder.badge_layout = (LinearLayout)view.findViewById(R.id.badge_layout);
    }

    public ImageView user_avatar;

    public TextView username;

    public TextView level;

    public TextView content;

    public ImageView image;

    public TextView time;

    public ImageView follow_btn,vip;

    public LinearLayout badge_layout;
}
