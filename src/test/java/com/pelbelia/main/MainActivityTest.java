/*
 * Drives MainActivity under Robolectric against the server from string resources and checks the
 * home video tab end to end. The checks cover the first page playing, the category and follow
 * tabs, empty categories, paging on swipe, delete events, pause and resume, teardown with a
 * pending reply, and publishing. Tests read the shared lists straight from VideoStorge under the
 * tab's two keys, and they read the views by id. await() pumps the main looper because HTTP
 * replies reach the UI only through posts to it.
 */
package com.pelbelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelbelia.common.CommonAppContext;
import com.pelbelia.im.utils.SocketManager;
import com.pelbelia.main.activity.MainActivity;
import com.pelbelia.video.activity.VideoPublishActivity;
import com.pelbelia.video.bean.VideoBean;
import com.pelbelia.video.event.VideoDeleteEvent;
import com.pelbelia.video.event.VideoScrollPageEvent;
import com.pelbelia.video.utils.VideoStorge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Starts the app's launcher activity against the stub server (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the storage keys the home tab is expected to use for its two lists.
     */
    private static final String HOME = "videoHome_recommend";
    private static final String FOLLOW = "videoHome_attention";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * onPage fills this list while the test is registered on EventBus.
     */
    private final List<VideoScrollPageEvent> pageEvents = new ArrayList<>();

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // 200 rounds of an idle plus a 50 ms sleep make up the ten seconds. The sleep lets worker
        // threads deliver replies, which the next idle then runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @Before
    public void start() {
        // setup() runs create, start and resume, so the first resume marks the tab as shown and
        // starts its load.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // An empty title means the first page has not arrived yet.
        await(() -> !title().isEmpty());
    }

    @After
    public void finish() {
        // Some tests destroy the activity themselves, and destroying it twice is skipped.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Subscribe
    public void onPage(VideoScrollPageEvent e) {
        pageEvents.add(e);
    }

    private List<VideoBean> list(String key) {
        return VideoStorge.getInstance().get(key);
    }

    private String title() {
        TextView title = activity.findViewById(R.id.video_title);
        // The title view may not be in the hierarchy yet, which counts as having no title.
        return title == null ? "" : title.getText().toString();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void reloadAndAwait(int id, String key) {
        click(id);
        // The click must drop the old list synchronously, so null here proves that the next
        // non-null list is a fresh load.
        assertNull(list(key));
        await(() -> list(key) != null);
    }

    private void swipeUp() {
        // The touches go to the video view's parent, where the test expects the swipe listener to
        // be.
        View page = (View) activity.findViewById(R.id.video_view).getParent();
        // Down at y 400 and up at y 100, 50 ms later, is a 300-pixel upward move well past the
        // touch slop, so each call advances one item.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 100, 0));
    }

    private List<String> ids(String key) {
        List<String> ids = new ArrayList<>();
        for (VideoBean bean : list(key)) {
            ids.add(bean.getId());
        }
        return ids;
    }

    @Test
    public void startShowsHomeTabAndConnectsChat() {
        assertSame(activity.getApplication(), CommonAppContext.sInstance);
        assertTrue(text(R.id.btn_newest).isShown());
        await(() -> SocketManager.getInstance().isConnected());
        assertEquals(activity.getString(R.string.uid), SocketManager.getInstance().getUserId());
    }

    @Test
    public void homeListShowsFirstPageAndPlaysIt() {
        assertEquals(3, list(HOME).size());
        assertEquals(list(HOME).get(0).getTitle(), title());
        assertEquals(list(HOME).get(0).getHref(), video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }

    @Test
    public void categoriesFilterTheListAndAllBringsItBack() {
        await(() -> text(R.id.btn_category_2).getText().toString().equals("美食"));
        assertEquals("搞笑", text(R.id.btn_category_1).getText().toString());
        // An unselected category must share the colour of an unselected All button, and selecting
        // a button swaps the two colours.
        assertEquals(0xFF999999, text(R.id.btn_category_1).getCurrentTextColor());
        reloadAndAwait(R.id.btn_category_1, HOME);
        // Category 1's list holds ids 5, 2 and 1, in that order.
        assertEquals(List.of("5", "2", "1"), ids(HOME));
        assertEquals(0xFF5EA566, text(R.id.btn_category_1).getCurrentTextColor());
        assertEquals(0xFF999999, text(R.id.btn_all).getCurrentTextColor());
        reloadAndAwait(R.id.tab_all, HOME);
        assertEquals(3, list(HOME).size());
        // All brings back a three-item list that differs from the filtered one.
        assertNotEquals(List.of("5", "2", "1"), ids(HOME));
        assertEquals(0xFF5EA566, text(R.id.btn_all).getCurrentTextColor());
    }

    @Test
    public void followTabShowsFollowedUsersVideos() {
        reloadAndAwait(R.id.tab_follow, FOLLOW);
        assertEquals(List.of("5", "3"), ids(FOLLOW));
        assertEquals(list(FOLLOW).get(0).getTitle(), title());
        assertEquals(View.GONE, activity.findViewById(R.id.category_scroll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_follow_indicator).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_newest_indicator).getVisibility());
        // The selected tab's label is expected to be larger than the other tab's.
        assertTrue(text(R.id.btn_follow).getTextSize() > text(R.id.btn_newest).getTextSize());
        reloadAndAwait(R.id.tab_newest, HOME);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_scroll).getVisibility());
        assertTrue(text(R.id.btn_follow).getTextSize() < text(R.id.btn_newest).getTextSize());
    }

    @Test
    public void emptyClassShowsNoDataText() {
        await(() -> text(R.id.btn_category_2).getText().toString().equals("美食"));
        reloadAndAwait(R.id.btn_category_2, HOME);
        ViewGroup container = activity.findViewById(R.id.container);
        // An empty category leaves the container with a single text view showing the no-data
        // message.
        assertEquals(1, container.getChildCount());
        assertEquals(activity.getString(com.pelbelia.common.R.string.live_no_data_6),
                ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void endOfListLoadsAndAppendsNextPage() {
        EventBus.getDefault().register(this);
        // Two swipes reach index 2, the last item of the first page, which triggers the request
        // for page 2.
        swipeUp();
        swipeUp();
        assertEquals(list(HOME).get(2).getTitle(), title());
        await(() -> list(HOME).size() > 3);
        EventBus.getDefault().unregister(this);
        // Exactly one page event means the load ran only once. Its page is 2 because the first
        // page counts as 1.
        assertEquals(1, pageEvents.size());
        assertEquals(HOME, pageEvents.get(0).getKey());
        assertEquals(2, pageEvents.get(0).getPage());
        swipeUp();
        // Index 3 exists only because the new page was appended to the same list the player reads.
        assertEquals(list(HOME).get(3).getTitle(), title());
    }

    @Test
    public void deleteEventRemovesTheShownVideo() {
        String id = list(HOME).get(0).getId();
        EventBus.getDefault().post(new VideoDeleteEvent(id));
        // This is checked without await, so the tab must handle the event while post() runs.
        assertEquals(2, list(HOME).size());
        assertFalse(ids(HOME).contains(id));
        // The removed item was at index 0, so the former second item now plays at index 0.
        assertEquals(list(HOME).get(0).getTitle(), title());
    }

    @Test
    public void pausingTheActivityPausesTheVideoAndResumingPlaysIt() {
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }

    @Test
    public void destroyReleasesTheTabAndDropsRepliesStillPending() throws InterruptedException {
        ShadowVideoView video = video();
        // Destroy must stop the player, unregister the tab from EventBus and clear both of its
        // VideoStorge entries.
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(VideoDeleteEvent.class));
        assertNull(VideoStorge.getInstance().getDataHelper(HOME));
        assertNull(list(HOME));

        // Restarting through the setup method gives a fresh activity with the first page loaded.
        start();
        click(R.id.btn_category_1);
        // The reply arrives while the main looper is held, then destroy cancels it.
        Thread.sleep(500);
        controller.destroy();
        // Any reply that survived the destroy would run during this idle; the list staying null
        // shows that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list(HOME));
    }

    @Test
    public void publishRefusesEmptyTitleThenPublishedVideoLeadsHomeList() {
        click(R.id.btn_publish);
        // The publish button is expected to start VideoPublishActivity, and Robolectric records
        // the intent instead of launching it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPublishActivity.class.getName(), intent.getComponent().getClassName());
        VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, intent).setup().get();
        publish.findViewById(R.id.btn_publish_video).performClick();
        // An empty title is refused with the toast before any request is made.
        assertEquals(publish.getString(R.string.video_title_empty), ShadowToast.getTextOfLatestToast());
        // nanoTime makes the title unique, so a video from an earlier run cannot satisfy the final
        // check.
        String title = "新视频" + System.nanoTime();
        ((EditText) publish.findViewById(R.id.edit_title)).setText(title);
        publish.findViewById(R.id.btn_publish_video).performClick();
        await(publish::isFinishing);
        controller.pause().stop().destroy();
        // A fresh MainActivity must load the home list with the new video first, and the test
        // matches it by its title.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> title().equals(title));
    }
}
