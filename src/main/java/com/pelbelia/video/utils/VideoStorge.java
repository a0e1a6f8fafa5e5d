/*
 * Process-wide singleton holding two key-indexed maps: video lists, and the helper that fetches
 * more pages for each list. Lists are stored by reference, so appending to a list obtained from
 * get() changes what every other user of that key sees. No locking is done.
 */
package com.pelbelia.video.utils;

import com.pelbelia.video.bean.VideoBean;
import com.pelbelia.video.interfaces.VideoScrollDataHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按 key 保存短视频列表和它的数据获取方式，供列表页和播放页共用。
 */
public class VideoStorge {

    private static final VideoStorge sInstance = new VideoStorge();
    private final Map<String, List<VideoBean>> mListMap = new HashMap<>();
    private final Map<String, VideoScrollDataHelper> mHelperMap = new HashMap<>();

    public static VideoStorge getInstance() {
        return sInstance;
    }

    public void put(String key, List<VideoBean> list) {
        mListMap.put(key, list);
    }

    public List<VideoBean> get(String key) {
        return mListMap.get(key);
    }

    /**
     * remove and removeDataHelper are separate, so clearing a key fully needs both calls.
     */
    public void remove(String key) {
        mListMap.remove(key);
    }

    public void putDataHelper(String key, VideoScrollDataHelper helper) {
        mHelperMap.put(key, helper);
    }

    public VideoScrollDataHelper getDataHelper(String key) {
        return mHelperMap.get(key);
    }

    public void removeDataHelper(String key) {
        mHelperMap.remove(key);
    }
}
