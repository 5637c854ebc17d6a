/*
 * Serializable bean for one badge. The four string fields start empty, is_show starts false, and
 * percent and out_side_border start at 0; setters store values without checks.
 */
package com.norvozo.high.model;

import java.io.Serializable;

/**
 * 勋章。new Badge() 作为空位使用，所以 id、name、image 默认为空字符串
 */
public class Badge implements Serializable {

    /**
     * Fixed version id, so serialized Badge objects stay readable while field changes remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    private String image = "";
    private String description = "";
    /** 是否展示在个人主页 */
    private boolean is_show;
    /** 获得进度 0-100 */
    private int percent;
    /** 客户端设置的外框 drawable id */
    private int out_side_border;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIs_show() {
        return is_show;
    }

    public void setIs_show(boolean is_show) {
        this.is_show = is_show;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * No range check is done here, so the 0-100 bound is not enforced and 150 would be stored as
     * given.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getOut_side_border() {
        return out_side_border;
    }

    /**
     * 0 is the default, and no Android resource has id 0, so 0 means no border was set.
     */
    public void setOut_side_border(int out_side_border) {
        this.out_side_border = out_side_border;
    }
}
