/*
 * Hook that fetches page p of one video list and reports through the callback.
 */
package com.pelbelia.video.interfaces;

import com.pelbelia.common.http.HttpCallback;

/**
 * 短视频列表按页获取数据的方式。
 */
public interface VideoScrollDataHelper {

    void loadData(int p, HttpCallback callback);
}
