/*
 * Serializable user bean. id, nickname and verified start as empty strings; avatar, level and
 * verified_reason start null; is_my_follow starts false and badges starts as an empty list.
 * Serializing a user also writes its Badge list, since Badge is Serializable too.
 */
package com.norvozo.high.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息，作为 "user" 在 Intent 中传递
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** "-1" 表示不能点击头像的用户 */
    private String id = "";
    private String nickname = "";
    private String avatar;
    private String level;
    /** "1" 表示认证用户 */
    private String verified = "";
    private String verified_reason;
    private boolean is_my_follow;
    private List<Badge> badges = new ArrayList<Badge>();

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getVerified_reason() {
        return verified_reason;
    }

    public void setVerified_reason(String verified_reason) {
        this.verified_reason = verified_reason;
    }

    /**
     * A plain flag with no link to any follow list; it changes only through the setter.
     */
    public boolean isIs_my_follow() {
        return is_my_follow;
    }

    public void setIs_my_follow(boolean is_my_follow) {
        this.is_my_follow = is_my_follow;
    }

    /**
     * Returns the live list, not a copy. It is empty rather than null unless setBadges stored
     * null.
     */
    public List<Badge> getBadges() {
        return badges;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }
}
