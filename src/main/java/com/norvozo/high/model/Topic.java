/*
 * Serializable bean for one topic. image starts empty rather than null, so a topic with no image
 * reads "". badge starts as an empty list, the other strings start null, and oo and xx start at 0.
 * Badge is Serializable too, so serializing a topic writes its badge list with it.
 */
package com.norvozo.high.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树洞内容
 */
public class Topic implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String content;
    /** 图片地址，没有图片时为空字符串 */
    private String image = "";
    private String created_time;
    /**
     * share_url has no default and is null until set.
     */
    private String share_url;
    private int oo;
    private int xx;
    /** 发布者展示的勋章 */
    private List<Badge> badge = new ArrayList<Badge>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public int getOo() {
        return oo;
    }

    public void setOo(int oo) {
        this.oo = oo;
    }

    public int getXx() {
        return xx;
    }

    public void setXx(int xx) {
        this.xx = xx;
    }

    /**
     * Returns the live list, not a copy; changes made through it change the topic.
     */
    public List<Badge> getBadge() {
        return badge;
    }

    public void setBadge(List<Badge> badge) {
        this.badge = badge;
    }
}
