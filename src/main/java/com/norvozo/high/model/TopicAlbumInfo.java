/*
 * Bean for one album. topic_count defaults to 0, which TopicAlbumAdapter shows as "0个话题", and id,
 * title and image stay null until set.
 */
package com.norvozo.high.model;

/**
 * 树洞专辑
 */
public class TopicAlbumInfo {

    private String id;
    private String title;
    /** 专辑封面地址 */
    private String image;
    /** 专辑内话题数 */
    private int topic_count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * TopicAlbumAdapter passes this cover address as is to the image loader.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getTopic_count() {
        return topic_count;
    }

    public void setTopic_count(int topic_count) {
        this.topic_count = topic_count;
    }
}
