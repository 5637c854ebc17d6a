/*
 * Callbacks only. The oo and xx methods carry the reply id, the row position and an isCanClick
 * flag, and OnFollowClick takes the follow type as a string.
 */
package com.norvozo.high.listener;

import com.norvozo.high.model.User;

/**
 * 话题详情列表（TopicDetailsAdapter）中各按钮的点击回调。
 */
public interface ITopicDetailsClickListener {

    void OnItemClick(int position, String topicID);

    void OnFollowClick(String userid, String followType);

    void OnAvatarClick(User user, boolean isMyFollow);

    void OnOoClick(String replyid, int position, boolean isCanClick);

    void OnXxClick(String replyid, int position, boolean isCanClick);

    void OnReportBtnClick(String replyid);
}
