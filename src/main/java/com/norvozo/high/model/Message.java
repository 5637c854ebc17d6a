/*
 * Bean for one message-center message. type is an int to be compared with MessageType indexes, and
 * data stays raw text that callers must parse.
 */
package com.norvozo.high.model;

/**
 * 消息中心的一条消息
 */
public class Message {

    private String id;
    /** MessageType 的 index */
    private int type;
    /** 个人成长消息："31" 升级（data 为新等级），"32" 获得勋章（data 为 UserGrowUp） */
    private String sub_type = "";
    private String title;
    private String time;
    /** 附加数据，对象时为其 JSON 文本 */
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Defaults to 0, which matches no MessageType, since their indexes run from 1 to 8.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returned exactly as set; it is null until set, unlike sub_type, which starts empty.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
