/*
 * Collects independent helpers for click debouncing, request-failure handling, a WeChat
 * availability check and rounded-corner bitmaps. The only shared state is the last accepted click
 * time, and a synchronized method guards it.
 */
package com.norvozo.high.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.norvozo.high.HighApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 通用工具
 */
public class CommonUtils {

    /** 服务器对失效的 user_token 返回的 http_code */
    private static final int CODE_TOKEN_DISABLED = 401;

    /** 两次点击的最小间隔（毫秒） */
    private static final long DOUBLE_CLICK_INTERVAL = 500;

    /**
     * This is process-wide, so all callers share one debounce window.
     */
    private static long lastClickTime;

    /**
     * 是否是快速重复点击，是则调用方忽略这次点击
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long interval = time - lastClickTime;
        // A rejected click does not move lastClickTime. With clicks at 1000, 1300 and 1600 ms, the
        // second returns true and the third returns false, because 600 ≥ 500. A negative interval,
        // caused by the clock moving backward, counts as a fresh click.
        if (interval >= 0 && interval < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 处理请求失败：提示服务器返回的信息；user_token 已失效时清除本地用户信息，之后需要重新登录
     */
    public static void dueDisableToast(int httpCode, Context ctx, String message) {
        if (httpCode == CODE_TOKEN_DISABLED) {
            // User info is cleared before the toast, so a 401 still clears it even when the
            // message is empty.
            HighApplication.getInstance().cleanUserInfo();
        }
        if (message != null && !message.equals("")) {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 微信是否已安装并支持 API；否则调用方什么也不做
     */
    public static boolean isWXAppInstalledAndSupported(Context context, IWXAPI api) {
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    /**
     * 把图片切成圆角
     * @param bitmap 原图
     * @param pixels 圆角半径（像素），不小于边长一半时为圆形
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so only the rounded mask drawn next is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // With SRC_IN, the source pixels are kept only where the mask is opaque, which cuts the
        // corners away. The result is a new bitmap, and the original is left untouched.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
