/*
 * Plain bean for one short video, filled by fastjson from the server's info items, so its property
 * names must match the JSON keys.
 */
package com.pelbelia.video.bean;

/**
 * 短视频：id、作者 uid、标题和视频地址。
 */
public class VideoBean {

    /**
     * deleteVideo compares this field to find the entry to remove.
     */
    private String id;
    private String uid;
    private String title;
    /**
     * The scroll player plays this; a null value becomes an empty URI.
     */
    private String href;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
