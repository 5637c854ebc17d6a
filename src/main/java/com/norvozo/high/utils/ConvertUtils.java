/*
 * Gathers stateless conversions between dp and px, between an image Uri, a Bitmap and a PNG
 * stream, and from Chinese characters to pinyin. converterToPinYin is an instance method, unlike
 * the static helpers.
 */
package com.norvozo.high.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 单位、图片和拼音的转换
 */
public class ConvertUtils {

    /** dp 转 px */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest. For example, 3 dp at density 1.5 gives
        // 4.5 + 0.5, which becomes 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /** px 转 dp */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 5 px gives 3.33 + 0.5, which truncates to 3 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /** 读取 uri 指向的图片，读不到时返回 null */
    public static Bitmap decodeUriAsBitmap(Uri uri, Context context) {
        try {
            // decodeStream also returns null when the data is not a decodable image.
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 图片转成 PNG 数据流 */
    public static InputStream bitmapToInputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * 汉字转成拼音（小写、无声调），其他字符保持不变
     */
    public String converterToPinYin(String chines) {
        StringBuilder pinyinName = new StringBuilder();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char c : chines.toCharArray()) {
            String[] pinyins = null;
            // Characters up to code 128 skip the lookup and are copied unchanged.
            if (c > 128) {
                try {
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            // A character with several readings uses the first one. When pinyin4j gives no
            // reading, or the format throws, the original character is appended.
            if (pinyins != null && pinyins.length > 0) {
                pinyinName.append(pinyins[0]);
            } else {
                pinyinName.append(c);
            }
        }
        return pinyinName.toString();
    }
}
