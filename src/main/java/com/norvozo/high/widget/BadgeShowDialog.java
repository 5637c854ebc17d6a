/*
 * Shows a badge in a dialog-styled activity. The caller passes an image address and a description
 * as intent extras. The description fills the text view, the image is loaded asynchronously into
 * the image view, and tapping the confirm text closes the screen. The loader and its display
 * options are prepared in initImageLoader, which has to run before displayImage is called.
 */
package com.norvozo.high.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 徽章展示Dialog
 */
public class BadgeShowDialog extends Activity{

	@ViewInject(R.id.singleOk)
	private TextView singleOk;
	@ViewInject(R.id.tips)
	private TextView tips;
	@ViewInject(R.id.badge_img)
	private ImageView badge_img;
	//系统默认异步载入类
	private ImageLoader imageLoader;
	//系统默认配置类
	private DisplayImageOptions options;
	
	//图片载入监听
	private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HighApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_dialog_badge);
		// Injection has to follow setContentView, because the annotated fields are looked up in
		// the inflated layout; before this call singleOk, tips and badge_img are still null.
		ViewUtils.inject(this);
		Intent intent = getIntent();
		String badgeImg = intent.getStringExtra("badge_img");
		String badgeDescription = intent.getStringExtra("badge_description");
		// Must come before displayImage below, which reads both imageLoader and options.
		initImageLoader();
		//初始化数据
		tips.setText(badgeDescription);
		imageLoader.displayImage(badgeImg, badge_img, options, imageLoadingListener);
		//点击知道啦
		singleOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BadgeShowDialog.this.finish();
			}
		});
		
	}
	/**
	 * 初始化异步加载类
	 */
	private void initImageLoader(){
		//声明
		if(imageLoader==null){
			// The shared loader instance is fetched only once, but the options are rebuilt on
			// every call. RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT
			// lets the decoder subsample by a whole-number factor; both keep the badge bitmap's
			// memory use down.
			imageLoader = ImageLoader.getInstance();
		}
		//参数配置
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)//设置图片下载缓存到内存
				.cacheOnDisc(true)//设置下载的图片是否缓存到SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
	}
}
