/*
 * Plain holder for the parts of one message-list row: the message, a UserGrowUp, a user, a topic,
 * a GetTopic and three separate Reply references. Fields start null and are independent, so any
 * subset may be filled. Each setter stores the given object itself, not a copy, so later changes
 * to it show through the getter.
 */
package com.norvozo.high.model;

import com.norvozo.high.net.packbean.GetTopic;
import com.norvozo.high.net.packbean.UserGrowUp;

/**
 * 消息列表的一行，由 MSGDetailsActivity 组装
 */
public class MSGDetailsInfo {

    private Message message;
    private UserGrowUp userGrowUp;
    private User user;
    private Topic topic;
    private Reply reply;
    /**
     * my_reply and reply_reply are distinct fields from reply; setting one leaves the others
     * unchanged.
     */
    private Reply my_reply;
    private Reply reply_reply;
    private GetTopic getTopic;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public UserGrowUp getUserGrowUp() {
        return userGrowUp;
    }

    public void setUserGrowUp(UserGrowUp userGrowUp) {
        this.userGrowUp = userGrowUp;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public Reply getReply() {
        return reply;
    }

    public void setReply(Reply reply) {
        this.reply = reply;
    }

    public Reply getMy_reply() {
        return my_reply;
    }

    public void setMy_reply(Reply my_reply) {
        this.my_reply = my_reply;
    }

    public Reply getReply_reply() {
        return reply_reply;
    }

    public void setReply_reply(Reply reply_reply) {
        this.reply_reply = reply_reply;
    }

    public GetTopic getGetTopic() {
        return getTopic;
    }

    public void setGetTopic(GetTopic getTopic) {
        this.getTopic = getTopic;
    }
}
