/*
 * Serializable reply bean that nests replies: subreplys holds child Reply objects and owner holds
 * a User, so serializing one reply also writes its owner and whole subtree. top_reply_id and
 * reply_id start as empty strings rather than null, subreplys starts as an empty list, and the
 * other strings start null. Counters and flags are plain fields with no logic linking them.
 */
package com.norvozo.high.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树洞的评论或评论的回复
 */
public class Reply implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String content;
    private String created_time;
    private User owner;
    /** 所属顶层评论 id，顶层评论为空字符串 */
    private String top_reply_id = "";
    /** 被回复的评论 id */
    private String reply_id = "";
    /** 被回复用户的 JSON 文本 */
    private String replied_user;
    /**
     * The oo and xx counts are separate from the is_oo and is_xx flags; setting a flag does not
     * change a count.
     */
    private int oo;
    private int xx;
    private boolean is_oo;
    private boolean is_xx;
    /**
     * Not tied to subreplys; a count of 5 can sit beside a list holding 2.
     */
    private int subreply_count;
    private List<Reply> subreplys = new ArrayList<Reply>();
    /** 客户端标记：内容前加了“评论 某某 :” */
    private boolean replyToUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getTop_reply_id() {
        return top_reply_id;
    }

    public void setTop_reply_id(String top_reply_id) {
        this.top_reply_id = top_reply_id;
    }

    public String getReply_id() {
        return reply_id;
    }

    public void setReply_id(String reply_id) {
        this.reply_id = reply_id;
    }

    /**
     * Raw JSON text that this class does not parse.
     */
    public String getReplied_user() {
        return replied_user;
    }

    public void setReplied_user(String replied_user) {
        this.replied_user = replied_user;
    }

    public int getOo() {
        return oo;
    }

    public void setOo(int oo) {
        this.oo = oo;
    }

    public int getXx() {
        return xx;
    }

    public void setXx(int xx) {
        this.xx = xx;
    }

    public boolean isIs_oo() {
        return is_oo;
    }

    public void setIs_oo(boolean is_oo) {
        this.is_oo = is_oo;
    }

    public boolean isIs_xx() {
        return is_xx;
    }

    public void setIs_xx(boolean is_xx) {
        this.is_xx = is_xx;
    }

    public int getSubreply_count() {
        return subreply_count;
    }

    public void setSubreply_count(int subreply_count) {
        this.subreply_count = subreply_count;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this reply. It is empty rather
     * than null unless setSubreplys stored null.
     */
    public List<Reply> getSubreplys() {
        return subreplys;
    }

    public void setSubreplys(List<Reply> subreplys) {
        this.subreplys = subreplys;
    }

    public boolean isReplyToUser() {
        return replyToUser;
    }

    public void setReplyToUser(boolean replyToUser) {
        this.replyToUser = replyToUser;
    }
}
