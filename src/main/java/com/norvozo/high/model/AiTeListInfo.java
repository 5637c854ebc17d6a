/*
 * A bean of three strings with no defaults, so id, nickname and avatar_url are null until set.
 * Unlike User, it is not Serializable.
 */
package com.norvozo.high.model;

/**
 * 可以 @ 的用户
 */
public class AiTeListInfo {

    private String id;
    private String nickname;
    private String avatar_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }
}
