/*
 * Plain bean for one video category, holding its id and its display name.
 */
package com.pelbelia.video.bean;

/**
 * 短视频分类。
 */
public class VideoClassBean {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
