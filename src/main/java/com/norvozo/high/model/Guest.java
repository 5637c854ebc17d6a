/*
 * One-field bean; guest_token is null until set, and the class is not Serializable.
 */
package com.norvozo.high.model;

/**
 * 游客登录 guest/login 返回的 guest token
 */
public class Guest {

    private String guest_token;

    public String getGuest_token() {
        return guest_token;
    }

    public void setGuest_token(String guest_token) {
        this.guest_token = guest_token;
    }
}
