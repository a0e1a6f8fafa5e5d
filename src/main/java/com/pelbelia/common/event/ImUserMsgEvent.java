/*
 * Mutable carrier for one chat partner's latest message summary and unread count. The socket tests
 * receive it through EventBus and read the uid, the last message text and the unread count.
 */
package com.pelbelia.common.event;

/**
 * 聊天列表中一个用户的最新消息和未读数量。
 */
public class ImUserMsgEvent {

    private String uid;
    /**
     * For non-text messages, the socket tests expect a placeholder here, such as [图片] for an
     * image, rather than the payload.
     */
    private String lastMessage;
    private String lastTime;
    private long lastTimeStamp;
    /**
     * The tests expect this to grow by one per incoming message from the same user and to restart
     * at 1 after clearUnreadCount.
     */
    private int unReadCount;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
