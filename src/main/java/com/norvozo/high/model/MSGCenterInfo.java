/*
 * Two public fields with no accessors; imageResouceId starts at 0 and title at null.
 */
package com.norvozo.high.model;

/**
 * 消息中心菜单的一项
 */
public class MSGCenterInfo {

    public int imageResouceId;

    public String title;
}
