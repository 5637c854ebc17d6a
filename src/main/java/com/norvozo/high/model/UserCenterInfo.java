package com.norvozo.high.model;

/**
 * 个人中心列表项
 */
public class UserCenterInfo {
}
