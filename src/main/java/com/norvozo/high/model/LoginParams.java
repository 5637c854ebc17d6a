/*
 * Serializable bag of login values that travels between screens. Every field is independent:
 * strings start null, straightMen starts false, and setters store values without checks. Nothing
 * here ties a loginType to the fields it needs, or ties sex to straightMen.
 */
package com.norvozo.high.model;

import java.io.Serializable;

/**
 * 登录流程中在页面间传递的参数（不经过服务器解析）
 */
public class LoginParams implements Serializable {

    /**
     * Fixed version id, so a serialized instance stays readable while the field set changes
     * compatibly.
     */
    private static final long serialVersionUID = 1L;

    private String mobile;
    /** 短信验证码 */
    private String code;
    /** "mobile" / "weibo" / "weixin" */
    private String loginType;
    private String avatar;
    private String nickname;
    /**
     * openId, accessToken and expireDate are plain strings that this class never reads itself.
     */
    private String openId;
    private String accessToken;
    /**
     * Kept as text; no parsing or check of the date happens here.
     */
    private String expireDate;
    /** "male" / "male_yes" */
    private String sex;
    /** 是否是直男 */
    private boolean straightMen;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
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

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Defaults to false, so a flow that never calls the setter reads false.
     */
    public boolean isStraightMen() {
        return straightMen;
    }

    public void setStraightMen(boolean straightMen) {
        this.straightMen = straightMen;
    }
}
