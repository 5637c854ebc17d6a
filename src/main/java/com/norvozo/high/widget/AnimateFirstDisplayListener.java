/*
 * Fades an image in only the first time a given address finishes loading in the process; later
 * loads of that address show without animation.
 */
package com.norvozo.high.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片第一次显示时淡入，之后同一地址的图片直接显示。
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	private static final int FADE_IN_DURATION = 500;
	/**
	 * Static, so every instance shares one record of addresses already faded in.
	 */
	private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// add returns false for an address already in the set, so only its first load animates; a
		// null bitmap or a non-ImageView target skips the fade and leaves the address unrecorded.
		if (loadedImage != null && view instanceof ImageView && displayedImages.add(imageUri)) {
			FadeInBitmapDisplayer.animate((ImageView) view, FADE_IN_DURATION);
		}
	}
}
