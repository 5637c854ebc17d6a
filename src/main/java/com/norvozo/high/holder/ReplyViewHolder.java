/*
 * Five public view fields for one reply message row, set by InitView from the ids icon, username,
 * msg_content, time and my_reply. Each is null before InitView runs, and stays null if the layout
 * has no view with that id.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.R;

/**
 * InitView fills the holder argument from the message row's views.
 */
public class ReplyViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(ReplyViewHolder holder, View view) {

        holder.icon = (ImageView)view.findViewById(R.id.icon);
        holder.username = (TextView)view.findViewById(R.id.username);
        holder.msg_content = (TextView)view.findViewById(R.id.msg_content);
        holder.time = (TextView)view.findViewById(R.id.time);
        holder.my_reply = (TextView)view.findViewById(R.id.my_reply);

    }

    public ImageView icon;

    public TextView username;

    public TextView msg_content;

    public TextView time;

    public TextView my_reply;
}
