/*
 * Runs the home short-video page: a Newest/Follow top switch, a category row of All plus up to two
 * server-supplied classes, and a VideoScrollViewHolder placed inside the container. The current
 * top tab, storage key and class id are shared state that the data helper reads on every page
 * load, and VideoStorge holds the fetched list and the helper under the current key. Changing tab
 * or category tears down the scroll holder and refetches page 1. A new holder is built only when a
 * non-empty reply still matches the current filters. Lifecycle and visibility calls resume or
 * pause the holder, and EventBus events keep its page number and deletions in step.
 */
package com.pelbelia.main.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelbelia.common.http.HttpCallback;
import com.pelbelia.main.R;
import com.pelbelia.video.activity.VideoPublishActivity;
import com.pelbelia.video.bean.VideoBean;
import com.pelbelia.video.bean.VideoClassBean;
import com.pelbelia.video.event.VideoDeleteEvent;
import com.pelbelia.video.event.VideoScrollPageEvent;
import com.pelbelia.video.http.VideoHttpUtil;
import com.pelbelia.video.interfaces.VideoScrollDataHelper;
import com.pelbelia.video.utils.VideoStorge;
import com.pelbelia.video.views.VideoScrollViewHolder;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainHomeVideoViewHolder extends AbsMainHomeChildViewHolder implements View.OnClickListener {

    /**
     * Storage keys for the Newest and Follow lists. switchTopTab picks one, and the current one
     * names both the cached list and the registered data helper in VideoStorge.
     */
    private static final String VIDEO_HOME_RECOMMEND = "videoHome_recommend";
    private static final String VIDEO_HOME_ATTENTION = "videoHome_attention";
    /**
     * Class id for the All category. It also fills category slots 1 and 2 until loadVideoClasses
     * replaces them, and it stands in for any null class id.
     */
    private static final String VIDEO_CLASS_ALL = "-1";

    private VideoScrollDataHelper mVideoScrollDataHelper;
    private VideoScrollViewHolder mVideoScrollViewHolder;
    private FrameLayout mContainer;
    /**
     * Page passed to a new scroll holder. requestVideoList resets it to 1, and
     * onVideoScrollPageEvent updates it from the list currently shown.
     */
    private int mPage = 1;
    private String mCurrentVideoKey;
    private String mCurrentClassId;
    private int mCurrentTopTab;
    private View mEmptyView;

    private TextView mBtnNewest;
    private TextView mBtnFollow;
    private View mViewNewestIndicator;
    private View mViewFollowIndicator;
    private View mTabNewest;
    private View mTabFollow;
    private View mCategoryScroll;
    private View mTabAll;
    private TextView mBtnAll;
    private View mViewAllIndicator;
    private TextView mBtnCategory1;
    private TextView mBtnCategory2;
    private TextView[] mCategoryViews;
    private String[] mCategoryIds;

    public MainHomeVideoViewHolder(Context context, ViewGroup parentView) {
        super(context, parentView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_main_home_video;
    }

    @Override
    public void init() {
        mBtnNewest = (TextView) findViewById(R.id.btn_newest);
        mBtnFollow = (TextView) findViewById(R.id.btn_follow);
        mViewNewestIndicator = findViewById(R.id.view_newest_indicator);
        mViewFollowIndicator = findViewById(R.id.view_follow_indicator);
        mTabNewest = findViewById(R.id.tab_newest);
        mTabFollow = findViewById(R.id.tab_follow);
        mCategoryScroll = findViewById(R.id.category_scroll);
        mTabAll = findViewById(R.id.tab_all);
        mBtnAll = (TextView) findViewById(R.id.btn_all);
        mViewAllIndicator = findViewById(R.id.view_all_indicator);
        mBtnCategory1 = (TextView) findViewById(R.id.btn_category_1);
        mBtnCategory2 = (TextView) findViewById(R.id.btn_category_2);
        mContainer = (FrameLayout) findViewById(R.id.container);
        mCurrentTopTab = R.id.tab_newest;
        mCurrentVideoKey = VIDEO_HOME_RECOMMEND;
        mCurrentClassId = VIDEO_CLASS_ALL;
        // The index into these two parallel arrays is the slot number used by switchCategory: 0 is
        // All, and 1 and 2 are the first two server classes.
        mCategoryViews = new TextView[] {mBtnAll, mBtnCategory1, mBtnCategory2};
        mCategoryIds = new String[] {VIDEO_CLASS_ALL, VIDEO_CLASS_ALL, VIDEO_CLASS_ALL};

        mTabNewest.setOnClickListener(this);
        mTabFollow.setOnClickListener(this);
        mTabAll.setOnClickListener(this);
        mBtnCategory1.setOnClickListener(this);
        mBtnCategory2.setOnClickListener(this);
        findViewById(R.id.btn_publish).setOnClickListener(this);

        // Styling runs first so the default Newest/All state shows at once. The helper must exist
        // before it is put under the current key.
        updateTopTabUi();
        updateCategoryUi();
        ensureVideoDataHelper();
        VideoStorge.getInstance().putDataHelper(mCurrentVideoKey, mVideoScrollDataHelper);
        loadVideoClasses();
        // The check is needed because EventBus throws if this object is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 确保短视频列表的数据获取方式存在。
     */
    private void ensureVideoDataHelper() {
        // The anonymous helper reads mCurrentTopTab and mCurrentClassId at each call rather than
        // capturing them, so every page fetched through it follows the filters in force at that
        // moment.
        mVideoScrollDataHelper = new VideoScrollDataHelper() {
            @Override
            public void loadData(int p, HttpCallback callback) {
                if (mCurrentTopTab == R.id.tab_follow) {
                    VideoHttpUtil.getAttentionVideoList(mCurrentClassId, p, callback);
                } else {
                    VideoHttpUtil.getHomeVideoList(mCurrentClassId, p, callback);
                }
            }
        };
    }

    @Override
    public void loadData() {
        // The helper is put again on each call, so the current key always maps to it.
        VideoStorge.getInstance().putDataHelper(mCurrentVideoKey, mVideoScrollDataHelper);
        // A scroll holder is built only once and only while the page is showing. A cached
        // non-empty list is reused directly; otherwise page 1 is fetched and the holder is built
        // on success.
        if (mVideoScrollViewHolder == null && isShowed()) {
            List<VideoBean> list = VideoStorge.getInstance().get(mCurrentVideoKey);
            if (list == null || list.isEmpty()) {
                requestVideoList(true);
            } else {
                createVideoScrollViewHolder();
            }
        }
    }

    /**
     * 请求当前条件下的短视频列表数据。
     */
    private void requestVideoList(final boolean createWhenSuccess) {
        mPage = 1;
        // Captured so the callback can drop stale replies. For example, if the user switches from
        // Newest to Follow before the reply arrives, requestTopTab no longer equals
        // mCurrentTopTab, and the result is neither stored nor shown.
        final int requestTopTab = mCurrentTopTab;
        final String requestVideoKey = mCurrentVideoKey;
        final String requestClassId = mCurrentClassId;
        showEmptyView(false);
        mVideoScrollDataHelper.loadData(mPage, new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                boolean sameTab = requestTopTab == mCurrentTopTab;
                boolean sameKey = requestVideoKey.equals(mCurrentVideoKey);
                boolean sameClass = requestClassId != null ? requestClassId.equals(mCurrentClassId) : mCurrentClassId == null;
                if (sameTab && sameKey && sameClass && code == 0) {
                    // Arrays.toString joins the info strings as "[a, b]", which gives the JSON
                    // array text that fastjson parses.
                    List<VideoBean> list = JSON.parseArray(Arrays.toString(info), VideoBean.class);
                    VideoStorge.getInstance().put(requestVideoKey, list);
                    // An empty result removes any existing scroll holder and the container's
                    // views, then shows the no-data text in their place.
                    if (list == null || list.isEmpty()) {
                        if (mVideoScrollViewHolder != null) {
                            mVideoScrollViewHolder.release();
                            mVideoScrollViewHolder.removeFromParent();
                            mVideoScrollViewHolder = null;
                        }
                        if (mContainer != null) {
                            mContainer.removeAllViews();
                        }
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        // With createWhenSuccess false, the list is only cached. While the page is
                        // hidden no holder is built either, which leaves a later loadData or
                        // resume to build it from the cache.
                        if (createWhenSuccess && isShowed()) {
                            createVideoScrollViewHolder();
                        }
                    }
                }
            }
        });
    }

    /**
     * 创建短视频列表控制器。
     */
    private void createVideoScrollViewHolder() {
        // A second call while a holder exists does nothing, so both loadData and requestVideoList
        // can reach this method.
        if (mVideoScrollViewHolder != null) {
            return;
        }
        showEmptyView(false);
        mVideoScrollViewHolder = new VideoScrollViewHolder(mContext, mContainer, 0, mCurrentVideoKey, mPage);
        mVideoScrollViewHolder.addToParent();
    }

    /**
     * With no holder yet, this falls back to loadData, which either fetches a list or builds the
     * holder from the cache.
     */
    private void resumeVideoScrollViewHolder() {
        if (mVideoScrollViewHolder != null) {
            mVideoScrollViewHolder.onResume();
        } else {
            loadData();
        }
    }

    private void pauseVideoScrollViewHolder() {
        if (mVideoScrollViewHolder != null) {
            mVideoScrollViewHolder.onPause();
        }
    }

    /**
     * 显示或隐藏当前分组无数据提示。
     */
    private void showEmptyView(boolean show) {
        // Does nothing before init has found the container.
        if (mContainer == null) {
            return;
        }
        if (show) {
            if (mEmptyView == null) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(com.pelbelia.common.R.string.live_no_data_6);
                textView.setTextColor(0xFF999999);
                textView.setTextSize(16);
                mEmptyView = textView;
            }
            // Detaches the shared empty view from any other parent first, because a view can have
            // only one parent and addView throws otherwise.
            if (mEmptyView.getParent() != mContainer) {
                if (mEmptyView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
                }
                mContainer.addView(mEmptyView);
            }
        } else if (mEmptyView != null && mEmptyView.getParent() == mContainer) {
            mContainer.removeView(mEmptyView);
        }
    }

    /**
     * 条件变化后，重新建立短视频列表容器。
     */
    private void reloadVideoList() {
        // Order matters here. The old holder is released and removed before the container is
        // cleared. Then the cached list and both helpers are dropped, and a fresh helper is put
        // under the new key before page 1 is requested.
        if (mVideoScrollViewHolder != null) {
            mVideoScrollViewHolder.release();
            mVideoScrollViewHolder.removeFromParent();
            mVideoScrollViewHolder = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        showEmptyView(false);
        VideoStorge.getInstance().remove(mCurrentVideoKey);
        VideoStorge.getInstance().removeDataHelper(VIDEO_HOME_RECOMMEND);
        VideoStorge.getInstance().removeDataHelper(VIDEO_HOME_ATTENTION);
        ensureVideoDataHelper();
        VideoStorge.getInstance().putDataHelper(mCurrentVideoKey, mVideoScrollDataHelper);
        requestVideoList(true);
    }

    private void loadVideoClasses() {
        VideoHttpUtil.getVideoClassList(new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                if (code != 0) {
                    return;
                }
                List<VideoClassBean> list = JSON.parseArray(Arrays.toString(info), VideoClassBean.class);
                if (list == null || list.isEmpty()) {
                    return;
                }
                // Only the first two classes are used: slot 1 takes list[0] and slot 2 takes
                // list[1]. A single class leaves slot 2 as All.
                if (list.size() > 0) {
                    mCategoryIds[1] = list.get(0).getId();
                    mBtnCategory1.setText(list.get(0).getName());
                }
                if (list.size() > 1) {
                    mCategoryIds[2] = list.get(1).getId();
                    mBtnCategory2.setText(list.get(1).getName());
                }
                // Filled slots no longer share All's "-1", so their highlight is redrawn.
                updateCategoryUi();
            }
        });
    }

    private void updateTopTabUi() {
        boolean isNewest = mCurrentTopTab == R.id.tab_newest;
        mViewNewestIndicator.setVisibility(isNewest ? View.VISIBLE : View.INVISIBLE);
        mViewFollowIndicator.setVisibility(isNewest ? View.INVISIBLE : View.VISIBLE);
        // The category row shows only on Newest; GONE also removes its space under Follow.
        if (mCategoryScroll != null) {
            mCategoryScroll.setVisibility(isNewest ? View.VISIBLE : View.GONE);
        }
        mBtnNewest.setTextColor(isNewest ? 0xFF111111 : 0xFF333333);
        mBtnNewest.setTextSize(isNewest ? 18 : 16);
        mBtnNewest.getPaint().setFakeBoldText(isNewest);
        mBtnFollow.setTextColor(isNewest ? 0xFF333333 : 0xFF111111);
        mBtnFollow.setTextSize(isNewest ? 16 : 18);
        mBtnFollow.getPaint().setFakeBoldText(!isNewest);
    }

    private void updateCategoryUi() {
        // A null class id is normalised to All and written back, so requestVideoList's comparisons
        // see a non-null id.
        String current = mCurrentClassId == null ? VIDEO_CLASS_ALL : mCurrentClassId;
        mCurrentClassId = current;
        if (mCategoryViews == null || mCategoryIds == null) {
            return;
        }
        boolean allSelected = VIDEO_CLASS_ALL.equals(current);
        mViewAllIndicator.setVisibility(allSelected ? View.VISIBLE : View.INVISIBLE);
        mBtnAll.setTextColor(allSelected ? 0xFF5EA566 : 0xFF999999);
        mBtnAll.getPaint().setFakeBoldText(allSelected);
        mBtnAll.setTextSize(allSelected ? 20 : 15);
        // Slots still holding "-1" match All, so before the classes load they are highlighted
        // together with All.
        for (int i = 1; i < mCategoryViews.length; i++) {
            TextView textView = mCategoryViews[i];
            String classId = mCategoryIds[i] == null ? VIDEO_CLASS_ALL : mCategoryIds[i];
            boolean selected = current.equals(classId);
            textView.setTextColor(selected ? 0xFF5EA566 : 0xFF999999);
            textView.getPaint().setFakeBoldText(selected);
            textView.setTextSize(selected ? 20 : 15);
        }
    }

    private void switchTopTab(int topId) {
        // Re-tapping the active tab does nothing. A real switch resets the category to All, since
        // the category row is hidden under Follow.
        if (mCurrentTopTab == topId) {
            return;
        }
        mCurrentTopTab = topId;
        mCurrentVideoKey = topId == R.id.tab_follow ? VIDEO_HOME_ATTENTION : VIDEO_HOME_RECOMMEND;
        mCurrentClassId = VIDEO_CLASS_ALL;
        mPage = 1;
        updateTopTabUi();
        updateCategoryUi();
        reloadVideoList();
    }

    private void switchCategory(int index) {
        if (index < 0 || index >= mCategoryIds.length) {
            return;
        }
        // A slot with no loaded class resolves to All. Tapping it while All is selected therefore
        // does nothing, and from any other category it switches to All.
        String classId = mCategoryIds[index] == null ? VIDEO_CLASS_ALL : mCategoryIds[index];
        if (classId.equals(mCurrentClassId)) {
            return;
        }
        mCurrentClassId = classId;
        updateCategoryUi();
        reloadVideoList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoScrollPageEvent(VideoScrollPageEvent e) {
        // Only page events for the list currently shown update mPage; for example, an event for
        // the Follow key is ignored while Newest is active.
        if (mCurrentVideoKey.equals(e.getKey())) {
            mPage = e.getPage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoDeleteEvent(VideoDeleteEvent e) {
        if (mVideoScrollViewHolder != null) {
            // Only the id is set, so deleteVideo is given a bean carrying just that id.
            VideoBean videoBean = new VideoBean();
            videoBean.setId(e.getVideoId());
            mVideoScrollViewHolder.deleteVideo(videoBean);
        }
    }

    public VideoScrollViewHolder getVideoScrollViewHolder() {
        return mVideoScrollViewHolder;
    }

    @Override
    public void setShowed(boolean showed) {
        super.setShowed(showed);
        // Showing the page resumes the scroll holder or creates it lazily; hiding the page only
        // pauses it.
        if (showed) {
            resumeVideoScrollViewHolder();
        } else {
            pauseVideoScrollViewHolder();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is skipped while the page is hidden, whereas onPause pauses without that check.
        if (isShowed()) {
            resumeVideoScrollViewHolder();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideoScrollViewHolder();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_publish) {
            VideoPublishActivity.forward(mContext, null, 1, 0);
        } else if (id == R.id.tab_newest) {
            switchTopTab(R.id.tab_newest);
        } else if (id == R.id.tab_follow) {
            switchTopTab(R.id.tab_follow);
        } else if (id == R.id.tab_all) {
            switchCategory(0);
        } else if (id == R.id.btn_category_1) {
            switchCategory(1);
        } else if (id == R.id.btn_category_2) {
            switchCategory(2);
        }
    }

    @Override
    public void release() {
        // Pending list and class requests are cancelled by tag name before the state their
        // callbacks use is cleared.
        VideoHttpUtil.cancel("getHomeVideoList");
        VideoHttpUtil.cancel("getAttentionVideoList");
        VideoHttpUtil.cancel("getVideoClassList");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mVideoScrollViewHolder != null) {
            mVideoScrollViewHolder.release();
        }
        mVideoScrollViewHolder = null;
        mVideoScrollDataHelper = null;
        // Both keys are cleared, not only the current one, since either list and helper may have
        // been stored while switching tabs.
        VideoStorge.getInstance().remove(VIDEO_HOME_RECOMMEND);
        VideoStorge.getInstance().remove(VIDEO_HOME_ATTENTION);
        VideoStorge.getInstance().removeDataHelper(VIDEO_HOME_RECOMMEND);
        VideoStorge.getInstance().removeDataHelper(VIDEO_HOME_ATTENTION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }
}
