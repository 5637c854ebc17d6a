package com.norvozo.high.model;

/**
 * 消息类型，index 与服务器消息的 type 一致
 */
public enum MessageType {

    /** 新粉丝 */
    MessageTypeFans(1),
    /** 提到我 */
    MessageTypeMention(2),
    /** 个人成长 */
    MessageTypeUser(3),
    /** 回复了我的树洞 */
    MessageTypeTopic(4),
    /** 回复了我的评论 */
    MessageTypeReply(5),
    /** 赞我的 */
    MessageTypePraise(6),
    /** 系统消息 */
    MessageTypeSystem(7),
    /** 新回答：MessageTypeTopic 和 MessageTypeReply 两类 */
    MessageTypeALLREPLY(8);

    private final int index;

    MessageType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
