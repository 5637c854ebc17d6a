/*
 * Caches a row's icon button, time, message text, avatar layout and level text. InitView looks
 * each up by id in the given view and stores it on the given holder; icon must be an ImageButton
 * in the layout.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class UserViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(UserViewHolder holder, View view) {

        holder.icon = (ImageButton)view.findViewById(R.id.icon);
        holder.time = (TextView)view.findViewById(R.id.time);
        holder.msg_content = (TextView)view.findViewById(R.id.msg_content);
        holder.avatar_layout = (RelativeLayout)view.findViewById(R.id.avatar_layout);
        holder.level_text = (TextView)view.findViewById(R.id.level_text);

    }

    public ImageButton icon;

    public TextView time;

    public TextView msg_content;

    public RelativeLayout avatar_layout;

    public TextView level_text;
}
