/*
 * Full-screen player for one list in VideoStorge. It plays the item at mPosition and moves one
 * item on a vertical swipe. When the last item is shown, it asks that key's VideoScrollDataHelper
 * for the next page, appends the page to the shared list in place and announces it with
 * VideoScrollPageEvent. Deleting keeps mPosition on the same item or on the one that takes its
 * slot. release() stops playback and makes late page replies be ignored.
 */
package com.pelbelia.video.views;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.pelbelia.common.http.HttpCallback;
import com.pelbelia.common.views.AbsViewHolder;
import com.pelbelia.main.R;
import com.pelbelia.video.bean.VideoBean;
import com.pelbelia.video.event.VideoScrollPageEvent;
import com.pelbelia.video.interfaces.VideoScrollDataHelper;
import com.pelbelia.video.utils.VideoStorge;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 播放 VideoStorge 中 videoKey 对应列表的短视频，上下滑动切换；到最后一个时加载下一页。
 */
public class VideoScrollViewHolder extends AbsViewHolder {

    private VideoView mVideoView;
    private TextView mTitle;
    private final String mVideoKey;
    /**
     * This is the index of the playing item in the shared list; only show() sets it, after a
     * bounds check.
     */
    private int mPosition;
    /**
     * This is the last page already appended; the next request asks for mPage + 1.
     */
    private int mPage;
    private float mDownY;
    /**
     * This is true while a page request is outstanding, so repeated shows of the last item send
     * only one request.
     */
    private boolean mLoading;
    private boolean mReleased;

    public VideoScrollViewHolder(Context context, ViewGroup parentView, int position, String videoKey, int page) {
        super(context, parentView);
        mVideoKey = videoKey;
        mPage = page;
        // This must run after mVideoKey is set, because show() looks up the list by that key.
        show(position);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_video_scroll;
    }

    @Override
    public void init() {
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mTitle = (TextView) findViewById(R.id.video_title);
        final int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A swipe is judged only from the down and up points, and a move no longer than
                // the touch slop is ignored. Example: down at y 400 and up at y 100 is a 300-pixel
                // upward move, which shows mPosition + 1.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownY = e.getY();
                } else if (e.getAction() == MotionEvent.ACTION_UP && Math.abs(mDownY - e.getY()) > touchSlop) {
                    // 上滑看下一个，下滑看上一个
                    show(mDownY > e.getY() ? mPosition + 1 : mPosition - 1);
                }
                // Consuming ACTION_DOWN is what makes Android deliver the later ACTION_UP to this
                // listener.
                return true;
            }
        });
    }

    private void show(int position) {
        List<VideoBean> list = VideoStorge.getInstance().get(mVideoKey);
        // Out-of-range targets are ignored, so swiping past either end leaves the current video
        // playing.
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        mPosition = position;
        VideoBean bean = list.get(position);
        mTitle.setText(bean.getTitle());
        mVideoView.setVideoURI(Uri.parse(bean.getHref() == null ? "" : bean.getHref()));
        mVideoView.start();
        // Example: with 3 items, showing index 2 starts loading the next page.
        if (position == list.size() - 1) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        VideoScrollDataHelper helper = VideoStorge.getInstance().getDataHelper(mVideoKey);
        if (helper == null || mLoading) {
            return;
        }
        mLoading = true;
        helper.loadData(mPage + 1, new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                // The flag is cleared before the checks, so an error or an empty page still allows
                // a later retry.
                mLoading = false;
                List<VideoBean> list = VideoStorge.getInstance().get(mVideoKey);
                if (mReleased || code != 0 || info.length == 0 || list == null) {
                    return;
                }
                // Arrays.toString wraps the JSON object strings as [a, b], which is valid JSON
                // array text. addAll then mutates the very list stored in VideoStorge.
                list.addAll(JSON.parseArray(Arrays.toString(info), VideoBean.class));
                mPage++;
                EventBus.getDefault().post(new VideoScrollPageEvent(mVideoKey, mPage));
            }
        });
    }

    public void deleteVideo(VideoBean videoBean) {
        List<VideoBean> list = VideoStorge.getInstance().get(mVideoKey);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(videoBean.getId())) {
                list.remove(i);
                // Example: while index 2 is showing, removing index 0 leaves the same video at
                // index 1.
                if (i < mPosition) {
                    mPosition--;
                } else if (i == mPosition) {
                    // If the shown item is removed, the next one moves into its slot. If the
                    // removed item was last, the new last item is shown. An emptied list gives -1,
                    // and show() does nothing.
                    show(Math.min(i, list.size() - 1));
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        mVideoView.pause();
    }

    @Override
    public void onResume() {
        mVideoView.start();
    }

    @Override
    public void release() {
        // The flag is set before stopping, so a page reply that arrives later returns early.
        mReleased = true;
        mVideoView.stopPlayback();
    }
}
