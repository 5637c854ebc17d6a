/*
 * Holds one topic row as a Serializable bean, so a whole entry with its owner, reply count,
 * favorite flag, participants and replies can be passed as one object.
 */
package com.norvozo.high.net.packbean;

import com.norvozo.high.model.Reply;
import com.norvozo.high.model.Topic;
import com.norvozo.high.model.User;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表中的一条树洞：内容、发布者和最近的回复
 */
public class GetTopic implements Serializable {

    /**
     * Keeping this fixed lets instances serialized earlier still deserialize after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    private Topic topic;
    private User owner;
    /** -20 标记未登录时的欢迎记录 */
    private int reply_count;
    private boolean is_favorite;
    /** 参与回答的用户 */
    private List<User> users = new ArrayList<User>();
    /**
     * Both lists start empty, so an instance that is never given lists returns empty lists, not
     * null. A setter can still store null.
     */
    private List<Reply> replys = new ArrayList<Reply>();

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public int getReply_count() {
        return reply_count;
    }

    public void setReply_count(int reply_count) {
        this.reply_count = reply_count;
    }

    /**
     * The getter name doubles the "is" prefix because it is derived from the field name
     * is_favorite.
     */
    public boolean isIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Reply> getReplys() {
        return replys;
    }

    public void setReplys(List<Reply> replys) {
        this.replys = replys;
    }
}
