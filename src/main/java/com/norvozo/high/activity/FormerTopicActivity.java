/*
 * Shows one topic passed in as the serializable extra "topic": its owner's avatar, level, verified
 * badge and nickname, plus the topic text and optional image. Tapping the outer layout, the scroll
 * view or the centre layout, or pressing back, closes the screen with RESULT_OK and an empty
 * result intent, using the same slide animations it opened with.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class FormerTopicActivity extends Activity {
    @ViewInject(R.id.user_avatar)
    private ImageView user_avatar;// 用户头像
    @ViewInject(R.id.level)
    private TextView level;// 等级
    @ViewInject(R.id.vip)
    private ImageView vip;// vip
    @ViewInject(R.id.username)
    private TextView username;// 用户名
    @ViewInject(R.id.image)
    private ImageView image;// 图片
    @ViewInject(R.id.content)
    private TextView content;// 文字
    @ViewInject(R.id.linearlayout)
    private LinearLayout linearlayout;
    @ViewInject(R.id.center_layout)
    private RelativeLayout center_layout;
    @ViewInject(R.id.scrollview)
    private ScrollView scrollview;
    private ImageLoader imageLoader;

    /**
     * Avatars get a rounded 600-pixel corner radius and the generic placeholder; topic images are
     * drawn unrounded with their own background stub.
     */
    private DisplayImageOptions options;// 头像
    private DisplayImageOptions imageOptions;// 图片

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.former_topic_slide_up_in, R.anim.former_topic_slide_down_out);
        setContentView(R.layout.activity_former_topic);
        ViewUtils.inject(this);

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.place_holder)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(600))
                .build();
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image_bg)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        Intent intent = getIntent();
        // The topic, its owner and their fields are read without null checks, so the caller must
        // always supply a complete topic.
        GetTopic getTopic = (GetTopic) intent.getSerializableExtra("topic");

        imageLoader.displayImage(getTopic.getOwner().getAvatar(), user_avatar, options, animateFirstListener);
        // Prefixes the raw level, so level 3 reads "Lv3".
        level.setText("Lv" + getTopic.getOwner().getLevel());// 等级显示
        // 认证用户（verified为1）显示vip标识
        if (getTopic.getOwner().getVerified().equals("1")) {
            vip.setVisibility(View.VISIBLE);
        }
        username.setText(getTopic.getOwner().getNickname());
        content.setText(getTopic.getTopic().getContent());
        // The image view is shown only for a non-null, non-empty image URL; otherwise it is set to
        // GONE so the layout collapses the space.
        if (getTopic.getTopic().getImage() != null && !getTopic.getTopic().getImage().equals("")) {
            image.setVisibility(View.VISIBLE);
            imageLoader.displayImage(getTopic.getTopic().getImage(), image, imageOptions, animateFirstListener);
        } else {
            image.setVisibility(View.GONE);
        }
        // The three close listeners are identical: each returns RESULT_OK and plays the slide
        // animation after finishing.
        linearlayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
                // Called after finish() so the animation applies to this activity's exit.
                overridePendingTransition(R.anim.former_topic_slide_up_in, R.anim.former_topic_slide_down_out);
            }
        });
        /**监听空白处scrollview，轻触返回原activity*/
        scrollview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.former_topic_slide_up_in, R.anim.former_topic_slide_down_out);
            }
        });
        /**彩色空白区域轻触返回原activity*/
        center_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.former_topic_slide_up_in, R.anim.former_topic_slide_down_out);
            }
        });
    }

    /**按返回键销毁activity*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event is handled here, and returning true stops the default
        // back handling from finishing the screen a second time; all other keys go to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            overridePendingTransition(R.anim.former_topic_slide_up_in,
                    R.anim.former_topic_slide_down_out);
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
