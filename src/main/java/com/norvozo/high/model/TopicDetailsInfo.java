package com.norvozo.high.model;

import com.norvozo.high.net.packbean.GetTopic;

import java.util.List;

/**
 * 树洞详情列表的一行：0 树洞本身，1 我的评论，2 别人的评论，3 分组标题
 */
public class TopicDetailsInfo {

    public int type;

    public GetTopic topicinfo;

    public Reply reply;

    /** 分组标题，其他行为空字符串 */
    public String tagText = "";

    /** 评论下的回复 */
    public List<Reply> reply_reply;
}
