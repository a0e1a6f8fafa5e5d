/*
 * Immutable EventBus message naming the id of a video to remove.
 */
package com.pelbelia.video.event;

public class VideoDeleteEvent {

    private final String mVideoId;

    public VideoDeleteEvent(String videoId) {
        mVideoId = videoId;
    }

    public String getVideoId() {
        return mVideoId;
    }
}
