/*
 * Callbacks only. Besides the oo, xx and report callbacks keyed by reply id, it reports a reply
 * tap with nickname, id and user id, plus taps on the comment count and load-more.
 */
package com.norvozo.high.listener;

import com.norvozo.high.model.User;

/**
 * 回复详情列表（TopicDetailsReplyAdapter）中各按钮的点击回调。
 */
public interface ITopicDetailsReplyListener {

    void replyReplyClick(String nickName, String id, String userid);

    void onCommentCountClick();

    void onLoadMoreClick();

    void onOoClick(String replyid, int position, boolean isCanClick);

    void onXxClick(String replyid, int position, boolean isCanClick);

    void onReportClick(String replyid);

    void OnAvatarClick(User user, boolean isMyFollow);
}
