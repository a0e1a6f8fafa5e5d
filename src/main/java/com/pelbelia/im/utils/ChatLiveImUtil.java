package com.pelbelia.im.utils;

import com.alibaba.fastjson.JSONObject;
import com.pelbelia.im.bean.ImMessageBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播间的群组消息，交给直播间聊天显示。
 */
public class ChatLiveImUtil {

    /**
     * @param message 发送者 uid 和文字 text
     * @param liveUid 直播间，记在消息的 uid 中
     */
    public static void onNewMessage(JSONObject message, String liveUid) {
        ImMessageBean bean = new ImMessageBean();
        bean.setUid(liveUid);
        bean.setFromUid(message.getString("uid"));
        bean.setType(1);
        bean.setContent(message.getString("text"));
        EventBus.getDefault().post(bean);
    }
}
