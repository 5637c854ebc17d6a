/*
 * Holds a row's content, comment count and time text views; InitView finds them by id in the given
 * view and stores them on the given holder.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.TextView;

import com.norvozo.high.R;

public class MyPublishViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(MyPublishViewHolder holder, View view) {

        holder.content = (TextView)view.findViewById(R.id.content);
        holder.comment_count = (TextView)view.findViewById(R.id.comment_count);
        holder.time = (TextView)view.findViewById(R.id.time);

    }

    public TextView content,time,comment_count;

}
