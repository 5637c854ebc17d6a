/*
 * Caches a published-post row's text, image, three avatar images, attend count and the replay
 * layout. InitView finds each by id in the given row view and stores it on the given holder; each
 * cast requires the view at that id to match the field's type.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class UserPublishViewHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(UserPublishViewHolder holder, View view) {

        holder.content = (TextView)view.findViewById(R.id.content);
        holder.image = (ImageView)view.findViewById(R.id.image);
        holder.replay_content = (TextView)view.findViewById(R.id.replay_content);
        holder.user_avatar_1 = (ImageView)view.findViewById(R.id.user_avatar_1);
        holder.user_avatar_2 = (ImageView)view.findViewById(R.id.user_avatar_2);
        holder.user_avatar_3 = (ImageView)view.findViewById(R.id.user_avatar_3);
        holder.attend_count = (TextView)view.findViewById(R.id.attend_count);
        holder.replay = (RelativeLayout)view.findViewById(R.id.replay);

    }

    public TextView content,replay_content,attend_count;

    public ImageView image,user_avatar_1,user_avatar_2,user_avatar_3;

    public RelativeLayout replay;

}
