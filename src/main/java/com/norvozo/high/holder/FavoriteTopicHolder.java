/*
 * Caches the child views of a favorite-topic row so an adapter can reach them through fields
 * instead of looking them up on each bind. InitView fills the holder passed in, which need not be
 * this instance, by finding each view by id in the given row view and casting it to the field's
 * type.
 */
package com.norvozo.high.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvozo.high.R;

public class FavoriteTopicHolder {

    /**
     * 进行控件实例化
     *
     */
    public void InitView(FavoriteTopicHolder holder, View view) {

        // Each cast assumes the view at that id has the field's type, else a ClassCastException is
        // thrown; an id absent from the view leaves the field null.
        holder.user_avatar = (ImageView) view.findViewById(R.id.user_avatar);
        holder.username = (TextView) view.findViewById(R.id.username);
        holder.level = (TextView) view.findViewById(R.id.level);
        holder.content = (TextView) view.findViewById(R.id.content);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.replay_content = (TextView) view.findViewById(R.id.replay_content);
        holder.user_avatar_1 = (ImageView)view.findViewById(R.id.user_avatar_1);
        holder.user_avatar_2 = (ImageView)view.findViewById(R.id.user_avatar_2);
        holder.user_avatar_3 = (ImageView)view.findViewById(R.id.user_avatar_3);
        holder.attend_count = (TextView)view.findViewById(R.id.attend_count);
        // The reply field is looked up by the id replay.
        holder.reply = (RelativeLayout)view.findViewById(R.id.replay);
        holder.collect_btn_on = (ImageView)view.findViewById(R.id.collect_btn_on);
        holder.collect_btn_off = (ImageView)view.findViewById(R.id.collect_btn_off);
        holder.vip = (ImageView)view.findViewById(R.id.vip);
        holder.no_reply_layout = (RelativeLayout)view.findViewById(R.id.no_reply_layout);
        holder.badge_layout = (LinearLayout)view.findViewById(R.id.badge_layout);

    }
    public ImageView user_avatar;

    public TextView username;

    public TextView level;

    public TextView content;

    public ImageView image;

    public TextView replay_content;

    public ImageView user_avatar_1,user_avatar_2,user_avatar_3;

    public TextView attend_count;

    public RelativeLayout reply;

    public ImageView collect_btn_on,collect_btn_off;

    public ImageView vip;

    public RelativeLayout no_reply_layout;

    public LinearLayout badge_layout;
}
