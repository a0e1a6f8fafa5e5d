/*
 * Mutable record of one chat message that travels as an EventBus event. ChatLiveImUtil posts it
 * for live-room text, and in the socket tests SocketManager posts it and keeps these beans in a
 * per-user cache. Fields are set one by one, and nothing is validated.
 */
package com.pelbelia.im.bean;

/**
 * 一条聊天消息。type：1文字 2图片 3语音 4位置；time 为毫秒。
 */
public class ImMessageBean {

    /**
     * For a live-room message, this holds the room id passed to ChatLiveImUtil. That id can be
     * null, as the group-message test expects, so it does not always name a chat partner.
     */
    private String uid;
    /**
     * The sending user; for messages from user 2, the socket tests expect "2" here and "1" in
     * toUid.
     */
    private String fromUid;
    private String toUid;
    private int type;
    private boolean fromSelf;
    private long time;
    private String content;
    private String imagePath;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFromUid() {
        return fromUid;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFromSelf() {
        return fromSelf;
    }

    public void setFromSelf(boolean fromSelf) {
        this.fromSelf = fromSelf;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
