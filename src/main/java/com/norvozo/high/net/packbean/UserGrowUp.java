package com.norvozo.high.net.packbean;

/**
 * 升级消息（sub_type "32"）的附加数据
 */
public class UserGrowUp {

    /** 等级图片地址 */
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
