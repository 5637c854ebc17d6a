/*
 * Three public view fields for a system message row, set by InitView from the ids icon, time and
 * msg_content. Until InitView runs, and for any id the layout lacks, a field is null.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.R;

/**
 * InitView fills the holder argument from the system message row's views.
 */
public class SystemViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(SystemViewHolder holder, View view) {

        holder.icon = (ImageView)view.findViewById(R.id.icon);
        holder.time = (TextView)view.findViewById(R.id.time);
        holder.msg_content = (TextView)view.findViewById(R.id.msg_content);

    }

    public ImageView icon;

    public TextView time;

    public TextView msg_content;
}
