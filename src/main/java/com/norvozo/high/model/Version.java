/*
 * Plain holder for the three text fields of the latest-version reply; build_number stays a String,
 * so comparing it with an integer versionCode needs a parse first.
 */
package com.norvozo.high.model;

/**
 * common/version 返回的最新版本信息
 */
public class Version {

    /** 最新版本的 versionCode */
    private String build_number;
    /** 更新提示 */
    private String update_remind;
    /** 安装包地址 */
    private String update_url;

    public String getBuild_number() {
        return build_number;
    }

    public void setBuild_number(String build_number) {
        this.build_number = build_number;
    }

    public String getUpdate_remind() {
        return update_remind;
    }

    public void setUpdate_remind(String update_remind) {
        this.update_remind = update_remind;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }
}
