/*
 * Binds each GetTopic in a user's published list to a row: the topic text, an optional image sized
 * from the screen width, and a reply preview with the first reply's text, up to three replier
 * avatars and a participation count. getView reuses recycled rows through a UserPublishViewHolder
 * stored in the view tag. It also resets every view that an earlier item may have hidden or
 * resized. Avatars and topic images use separate ImageLoader option sets, both cached in memory
 * and on disk.
 */
package com.norvozo.high.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.holder.UserPublishViewHolder;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 用户－－发布的内容
 */
public class UserPublishedAdapter extends ArrayAdapter<GetTopic> {
    public Context mContext;
    private ImageLoader imageLoader;
    /**
     * Rounded options for replier avatars; imageOptions below are for the topic image, with no
     * rounding and a different stub.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions imageOptions;
    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
    public UserPublishedAdapter(Context context, int resource, List<GetTopic> objects) {
        super(context, resource, objects);
        mContext = context;
        // The field is still null at construction, so this always fetches the shared ImageLoader
        // instance.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.place_holder)// 加载图片过程中显示的图片
                .cacheInMemory(true)// 设置让图片缓存再内存中
                .cacheOnDisc(true)// 设置让图片缓存一份再硬盘中
                .displayer(
                        new RoundedBitmapDisplayer(
                                600))// 设置圆角角度
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片的压缩方式
                .build();// 创建对象
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image_bg)// 加载图片过程中显示的图片
                .cacheInMemory(true)// 设置让图片缓存再内存中
                .cacheOnDisc(true)// 设置让图片缓存一份再硬盘中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(
                        ImageScaleType.IN_SAMPLE_INT)// 设置图片的压缩方式
                .build();// 创建对象
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UserPublishViewHolder holder=null;
        if(convertView == null)
        {
            convertView = LayoutInflater.from (mContext).inflate (R.layout.activity_user_published_item, parent, false);
            holder=new UserPublishViewHolder();
            holder.InitView(holder, convertView);
            convertView.setTag(holder);
        }
        else
            holder=(UserPublishViewHolder)convertView.getTag();
        GetTopic info=getItem(position);
        holder.content.setText (info.getTopic().getContent ());
        // Hidden first so a recycled row shows no image from an earlier topic; a null or empty
        // image URL keeps it hidden.
        holder.image.setVisibility(View.GONE);
        if (info.getTopic().getImage () != null && !info.getTopic().getImage ().equals ("")) {
            holder.image.setVisibility(View.VISIBLE);
            DisplayMetrics mDisplay = HighApplication.getInstance().getDeviceDisplayMetrics();
            // The cast requires the image's parent to be a RelativeLayout; any other parent type
            // throws ClassCastException.
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)holder.image.getLayoutParams(); //取控件当前的布局参数
            // Converts the width to dp, subtracts 12 and converts back. For example, if the
            // converters scale by a density of 3, a 1080 px screen gives 360 dp, then 348 dp, then
            // 1044 px.
            linearParams.height = ConvertUtils.dip2px(mContext,ConvertUtils.px2dip(mContext, mDisplay.widthPixels) - 12);// 控件的高设成屏幕宽度减12dp
            holder.image.setLayoutParams(linearParams);
            imageLoader.displayImage(
                    info.getTopic().getImage(),
                    holder.image, imageOptions,
                    imageLoadingListener);
        }
        holder.replay.setVisibility(View.GONE);
        // getUsers and getReplys must be non-null, since both sizes are read even when no reply
        // block ends up shown.
        int replyUserSize = info.getUsers().size();
        int replySize = info.getReplys().size();
        // With no replies the block stays GONE and attend_count keeps whatever text the recycled
        // row last had.
        if(replySize > 0 ){
            holder.replay.setVisibility(View.VISIBLE);
            // Set visible again, and the block's own height restored, because an earlier item in
            // this recycled row may have left them INVISIBLE or shrunk.
            holder.replay.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.user_avatar_1.setVisibility(View.VISIBLE);
            holder.user_avatar_2.setVisibility(View.VISIBLE);
            holder.user_avatar_3.setVisibility(View.VISIBLE);
            // Avatars fill from the first slot and unused slots become INVISIBLE, not GONE, so
            // they keep their space and the filled avatars stay in place. Every branch shows the
            // first reply's content.
            if(replyUserSize == 1){
                holder.replay_content.setText(info.getReplys().get(0).getContent());
                imageLoader.displayImage(
                        info.getUsers().get (0).getAvatar (),
                        holder.user_avatar_1, options,
                        imageLoadingListener); // 设置图片URL
                holder.user_avatar_2.setVisibility(View.INVISIBLE);
                holder.user_avatar_3.setVisibility(View.INVISIBLE);
            }else if(replyUserSize == 2){
                holder.replay_content.setText(info.getReplys().get(0).getContent());
                imageLoader.displayImage(
                        info.getUsers().get (0).getAvatar (),
                        holder.user_avatar_1, options,
                        imageLoadingListener); // 设置图片URL

                imageLoader.displayImage(
                        info.getUsers().get (1).getAvatar (),
                        holder.user_avatar_2, options,
                        imageLoadingListener); // 设置图片URL
                holder.user_avatar_3.setVisibility(View.INVISIBLE);
            }else if(replyUserSize >= 3){
                holder.replay_content.setText(info.getReplys().get(0).getContent());
                imageLoader.displayImage(
                        info.getUsers().get (0).getAvatar (),
                        holder.user_avatar_1, options,
                        imageLoadingListener); // 设置图片URL

                imageLoader.displayImage(
                        info.getUsers().get (1).getAvatar (),
                        holder.user_avatar_2, options,
                        imageLoadingListener); // 设置图片URL

                imageLoader.displayImage(
                        info.getUsers().get (2).getAvatar (),
                        holder.user_avatar_3, options,
                        imageLoadingListener); // 设置图片URL
            } else {
                // There are replies but no users, so no avatar shows and the reply block is shrunk
                // to 35 dp.
                holder.replay_content.setText(info.getReplys().get(0).getContent());
                holder.user_avatar_1.setVisibility(View.INVISIBLE);
                holder.user_avatar_2.setVisibility(View.INVISIBLE);
                holder.user_avatar_3.setVisibility(View.INVISIBLE);
                holder.replay.getLayoutParams().height = ConvertUtils.dip2px(mContext,35);
            }
            // Appends a fixed suffix to the reply count, so a count of 12 shows as "12人次参与回答...".
            holder.attend_count.setText (info.getReply_count ()+"人次参与回答...");
        }
        return convertView;
    }
    public class ViewHolder{
        public void InitView(ViewHolder holder, View convertView) {

        }
    }
}
