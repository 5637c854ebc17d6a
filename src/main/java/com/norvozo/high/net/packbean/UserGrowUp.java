/*
 * Carries a single image field for a badge message's extra data.
 */
package com.norvozo.high.net.packbean;

/**
 * 获得勋章消息（sub_type "32"）的附加数据
 */
public class UserGrowUp {

    /** 勋章图片地址 */
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
