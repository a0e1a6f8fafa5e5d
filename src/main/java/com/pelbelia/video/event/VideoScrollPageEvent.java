/*
 * Immutable EventBus message saying that the list under a storage key now holds pages up to the
 * given number.
 */
package com.pelbelia.video.event;

public class VideoScrollPageEvent {

    private final String mKey;
    private final int mPage;

    public VideoScrollPageEvent(String key, int page) {
        mKey = key;
        mPage = page;
    }

    public String getKey() {
        return mKey;
    }

    public int getPage() {
        return mPage;
    }
}
