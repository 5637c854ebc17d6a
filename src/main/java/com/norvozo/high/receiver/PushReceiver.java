/*
 * Handles push broadcasts. It ignores everything except payload actions, decodes the bytes as
 * UTF-8 JSON and keeps only a purely numeric topic_id. Bad encodings and non-JSON payloads are
 * logged and dropped.
 */
package com.norvozo.high.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import java.io.UnsupportedEncodingException;

/**
 * 接收个推透传消息。消息体是 JSON 文本，如 {"topic_id":"12"}；
 * 其中的话题 id 保存在 receiverTopicId，MainActivity 回到前台时打开该话题详情。
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * A static field shared across the process. It is overwritten by each valid push and keeps its
     * old value when a push is rejected.
     */
    public static String receiverTopicId = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PushManager.ACTION_PAYLOAD.equals(intent.getAction())) {
            return;
        }
        byte[] payload = intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD);
        // A payload action without its byte extra is ignored.
        if (payload == null) {
            return;
        }
        try {
            JSONObject payloadJson = JSON.parseObject(new String(payload, "UTF-8"));
            String topicId = payloadJson == null ? null : payloadJson.getString("topic_id");
            // MainActivity 用 Integer.parseInt 读取，只保存数字 id
            if (topicId != null && topicId.matches("\\d{1,9}")) {
                receiverTopicId = topicId;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("PushReceiver", e.toString());
        } catch (com.alibaba.fastjson.JSONException e) {
            Log.e("PushReceiver", "payload is not JSON: " + e.getMessage());
        }
    }
}
