/*
 * Bean for the logged-in user's account data, with twelve String fields that are all null until
 * set. Numeric values such as level and the two experience values are kept as text, so a caller
 * needing numbers must parse them, and Integer.parseInt on an unset value throws. Unlike User, it
 * is not Serializable, and nothing here stores, checks or clears user_token.
 */
package com.norvozo.high.model;

/**
 * 登录用户的个人信息，登录、注册和 user/myinfo 返回，保存到 LocalStorage
 */
public class Self {

    private String user_token;
    private String user_name;
    private String id;
    private String phone_number;
    private String email;
    private String level;
    /**
     * level_exp and next_level_exp are text, for example "120" and "200". Compared as strings,
     * "1000" would sort before "200", so parse them before comparing.
     */
    private String level_exp;
    private String next_level_exp;
    private String avatar;
    private String nickname;
    /**
     * verified is a plain string with no default, unlike in User, where it starts empty.
     */
    private String verified;
    private String verified_reason;

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel_exp() {
        return level_exp;
    }

    public void setLevel_exp(String level_exp) {
        this.level_exp = level_exp;
    }

    public String getNext_level_exp() {
        return next_level_exp;
    }

    public void setNext_level_exp(String next_level_exp) {
        this.next_level_exp = next_level_exp;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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
}
