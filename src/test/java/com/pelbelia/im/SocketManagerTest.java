/*
 * Runs SocketManager as user 1 against the chat server from string resources, while a raw
 * socket.io client plays user 2. It checks connect and disconnect, token refusal, duplicate
 * connects, sending, receiving each message type, history, the per-user cache and group messages.
 * Events that SocketManager posts on EventBus land in the posted queue, and user 2's broadcasts
 * land in otherReceived. Tests wait on these queues or on await() rather than on callbacks. Setup
 * returns only when both sides are registered, judged by user 2's conn reply and SocketManager's
 * log line.
 */
package com.pelbelia.im;

import static com.pelbelia.main.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.R;
import com.pelbelia.common.event.ImUserMsgEvent;
import com.pelbelia.im.bean.ImMessageBean;
import com.pelbelia.im.utils.SocketManager;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * User 1 through SocketManager, user 2 as a plain socket.io client, both on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    /**
     * The same singleton serves every test; connect in setup and disconnect in teardown bracket
     * each test.
     */
    private final SocketManager manager = SocketManager.getInstance();
    /**
     * The EventBus subscribers below fill this queue in posting order.
     */
    private final BlockingQueue<Object> posted = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> otherReceived = new LinkedBlockingQueue<>();
    private String url;
    private String port;
    private Socket other;
    /**
     * This is volatile because the socket.io listener sets it on the client's thread while await()
     * polls it on the test thread.
     */
    private volatile boolean otherRegistered;

    @Before
    public void connectBothUsers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        url = context.getString(R.string.server_url);
        port = context.getString(R.string.server_port);
        EventBus.getDefault().register(this);
        ShadowLog.clear();
        manager.connect(url, port, "1", "token-1");
        IO.Options options = new IO.Options();
        // forceNew gives user 2 its own connection instead of reusing a shared manager for the
        // same address.
        options.forceNew = true;
        other = IO.socket(url + ":" + port, options);
        // On connect, user 2 registers by emitting conn with its uid and token, and the server's
        // conn reply then sets otherRegistered.
        other.on(Socket.EVENT_CONNECT, args -> other.emit("conn", new JSONObject().fluentPut("uid", "2").fluentPut("token", "token-2")));
        other.on("conn", args -> otherRegistered = true);
        other.on("broadcastingListen", args -> otherReceived.add(args[0].toString()));
        other.connect();
        // await() also idles the main looper, so any work SocketManager posts there can run while
        // setup waits.
        await(() -> otherRegistered && logged("[IM] 服务器注册成功"));
    }

    @After
    public void disconnect() {
        EventBus.getDefault().unregister(this);
        manager.disconnect();
        other.disconnect();
    }

    @Subscribe
    public void onUserMsg(ImUserMsgEvent e) {
        posted.add(e);
    }

    @Subscribe
    public void onMessage(ImMessageBean bean) {
        posted.add(bean);
    }

    /**
     * Matches by substring over the entries Robolectric captured for the SocketManager tag; setup
     * clears the log, so earlier tests' lines don't count.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("SocketManager").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * MsgContent.Data holds a JSON string, not an object. Example: message("text", "content",
     * "你好") gives Data as the text {"type":"text","content":"你好"}.
     */
    private static JSONObject message(String type, String key, String value) {
        String data = new JSONObject().fluentPut("type", type).fluentPut(key, value).toJSONString();
        return new JSONObject().fluentPut("MsgContent", new JSONObject().fluentPut("Data", data));
    }

    /**
     * User 2 sends to user 1 through the server's sendIMMessage event.
     */
    private void otherSends(JSONObject message) {
        other.emit("sendIMMessage", new JSONObject().fluentPut("from_uid", "2").fluentPut("to_uid", "1").fluentPut("message_data", message));
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // This waits up to five seconds. The unchecked cast lets each caller pick the type, so a
        // wrong type fails where the result is used.
        Object item = posted.poll(5, TimeUnit.SECONDS);
        assertTrue("nothing posted", item != null);
        return (T) item;
    }

    @Test
    public void connectRegistersDisconnectEndsWrongTokenIsRefused() throws Exception {
        assertTrue(manager.isConnected());
        manager.disconnect();
        assertFalse(manager.isConnected());
        manager.connect(url, port, "1", "wrong-token");
        // A refused token produces no event to wait for, so the test sleeps a fixed 1.5 seconds
        // before checking.
        Thread.sleep(1500);
        assertFalse(manager.isConnected());
    }

    @Test
    public void connectingAgainWhileConnectingLeavesOneSocket() throws Exception {
        manager.disconnect();
        manager.connect(url, port, "1", "token-1");
        // This is a second connect while the first is still pending. One incoming message must
        // then produce exactly one event pair, not two.
        manager.connect(url, port, "1", "token-1");
        Thread.sleep(1500);
        otherSends(message("text", "content", "你好"));
        assertTrue(next() instanceof ImUserMsgEvent);
        assertTrue(next() instanceof ImMessageBean);
        // A second handler would post another pair within this extra second.
        assertNull("handled twice", posted.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void sentMessageReachesOtherUser() throws Exception {
        manager.sendMessage("2", message("text", "content", "你好"));
        // This unwraps what user 2 receives. The first element of a JSON array is itself JSON text
        // with a msg array, and the first entry's ct holds from and data. data.MsgContent.Data is
        // still a JSON string.
        JSONObject ct = JSON.parseObject(JSON.parseArray(otherReceived.poll(5, TimeUnit.SECONDS)).getString(0))
                .getJSONArray("msg").getJSONObject(0).getJSONObject("ct");
        assertEquals("1", ct.getString("from"));
        assertEquals("你好", JSON.parseObject(ct.getJSONObject("data").getJSONObject("MsgContent").getString("Data")).getString("content"));
    }

    @Test
    public void eachMessageTypePostsItsLastMessageTextAndCountsUnread() throws Exception {
        // The columns are type, payload key, payload value and the expected last-message text.
        // Example: an image with url a.png must read [图片] and arrive as type 2.
        String[][] sent = {{"text", "content", "你好", "你好"}, {"image", "url", "a.png", "[图片]"},
                {"voice", "url", "a.aac", "[语音]"}, {"location", "content", "北京", "[位置]"}};
        for (int i = 0; i < sent.length; i++) {
            otherSends(message(sent[i][0], sent[i][1], sent[i][2]));
            ImUserMsgEvent event = next();
            assertEquals("2", event.getUid());
            assertEquals(sent[i][3], event.getLastMessage());
            // Within this test, the unread count grows by one per message from user 2, running
            // from 1 to 4.
            assertEquals(i + 1, event.getUnReadCount());
            ImMessageBean bean = next();
            assertEquals(i + 1, bean.getType());
            assertEquals("1", bean.getToUid());
        }
    }

    @Test
    public void historyAnswersWithTheLastMessagesBetweenTheUsers() throws Exception {
        for (String text : new String[] {"一", "二", "三"}) {
            manager.sendMessage("2", message("text", "content", text));
            // Waiting for each delivery keeps the three messages in send order before history is
            // requested.
            otherReceived.poll(5, TimeUnit.SECONDS);
        }
        // This asks for at most 2; with 3 messages sent, the log must report exactly 2.
        manager.getIMHistory("2", 2);
        await(() -> logged("[IM] 历史消息数量: 2"));
    }

    @Test
    public void cacheKeepsMessagesInOrderAndClearedUnreadCountsFromOne() throws Exception {
        otherSends(message("text", "content", "第一条"));
        await(() -> manager.getCachedMessages("2").size() == 1);
        assertEquals("第一条", manager.getCachedMessages("2").get(0).getContent());
        // This drops the events from the first message, so next() reads those of the second.
        posted.clear();
        manager.clearUnreadCount("2");
        otherSends(message("text", "content", "第二条"));
        // After clearUnreadCount, the count restarts at 1, not 2.
        assertEquals(1, this.<ImUserMsgEvent>next().getUnReadCount());
        await(() -> manager.getCachedMessages("2").size() == 2);
        assertEquals("第二条", manager.getCachedMessages("2").get(1).getContent());
    }

    @Test
    public void cacheKeepsOnlyTheLast100Messages() {
        // 101 saves into a fresh user key overflow a 100-entry cache by one. The oldest, content
        // 0, is dropped, so the cache runs from 1 to 100.
        for (int i = 0; i < 101; i++) {
            ImMessageBean bean = new ImMessageBean();
            bean.setContent(String.valueOf(i));
            manager.saveMessageToCache("3", bean);
        }
        List<ImMessageBean> cached = manager.getCachedMessages("3");
        assertEquals(100, cached.size());
        assertEquals("1", cached.get(0).getContent());
        assertEquals("100", cached.get(99).getContent());
    }

    @Test
    public void groupMessageGoesToTheLiveRoomChat() throws Exception {
        other.emit("sendGroupMessage", new JSONObject().fluentPut("content", "大家好"));
        ImMessageBean bean = next();
        assertEquals("2", bean.getFromUid());
        assertEquals("大家好", bean.getContent());
        // The test expects no room id on a group message, so the bean's uid stays null.
        assertNull(bean.getUid());
    }
}
