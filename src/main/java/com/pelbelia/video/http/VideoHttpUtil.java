/*
 * Sends video API calls as form POSTs to the server address from string resources and hands the
 * parsed reply to an HttpCallback on the main thread. Each public method names an endpoint path
 * and a tag, then passes name/value pairs to request(). request() adds uid and token through
 * CommonAppContext.sInstance, so the Application's onCreate must already have run. Replies are
 * parsed on OkHttp's worker thread and posted to the main Handler with the tag as token.
 * cancel(tag) therefore stops both the network call and any reply already posted but not yet run.
 */
package com.pelbelia.video.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.CommonAppContext;
import com.pelbelia.common.R;
import com.pelbelia.common.http.HttpCallback;
import com.pelbelia.common.utils.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 短视频相关的服务器接口。每个请求以接口名为 tag，可用 cancel(tag) 取消。
 */
public class VideoHttpUtil {

    /**
     * One shared client, so cancel() can find every call this class started through its
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 首页短视频列表，classId 为 "-1" 时是全部分类。
     */
    public static void getHomeVideoList(String classId, int p, HttpCallback callback) {
        // Example: classId "-1" and p 1 send uid, token, classId=-1 and p=1 to path /api/home,
        // tagged getHomeVideoList.
        request("getHomeVideoList", "home", callback, "classId", classId, "p", String.valueOf(p));
    }

    /**
     * 关注的人发布的短视频列表。
     */
    public static void getAttentionVideoList(String classId, int p, HttpCallback callback) {
        request("getAttentionVideoList", "attention", callback, "classId", classId, "p", String.valueOf(p));
    }

    public static void getVideoClassList(HttpCallback callback) {
        request("getVideoClassList", "classes", callback);
    }

    public static void publishVideo(String title, String videoPath, int saveType, int musicId, HttpCallback callback) {
        request("publishVideo", "publish", callback, "title", title, "videoPath", videoPath,
                "saveType", String.valueOf(saveType), "musicId", String.valueOf(musicId));
    }

    /**
     * 取消 tag 对应的请求，已到达但还没有回调的结果也不再回调。
     */
    public static void cancel(String tag) {
        // Queued and running calls are copied into one list, so both kinds are matched by tag in
        // one pass.
        List<Call> calls = new ArrayList<>(CLIENT.dispatcher().queuedCalls());
        calls.addAll(CLIENT.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        // Removes replies already posted with this tag as token but not yet run on the main
        // thread.
        HANDLER.removeCallbacksAndMessages(tag);
    }

    /**
     * params 是成对的参数名和值，值为 null 的参数不发送。
     */
    private static void request(final String tag, String path, final HttpCallback callback, String... params) {
        CommonAppContext context = CommonAppContext.sInstance;
        FormBody.Builder body = new FormBody.Builder()
                .add("uid", context.getString(R.string.uid))
                .add("token", context.getString(R.string.token));
        // params must have even length, with the name at i and its value at i + 1.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                body.add(params[i], params[i + 1]);
            }
        }
        // The URL is server_url, a colon, server_port, then /api/ and the endpoint path.
        String url = context.getString(R.string.server_url) + ":" + context.getString(R.string.server_port) + "/api/" + path;
        Request request = new Request.Builder().url(url).post(body.build()).tag(tag).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(tag, "请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final JSONObject result = JSON.parseObject(response.body().string());
                JSONArray array = result.getJSONArray("info");
                // A missing info array yields an empty array, so callbacks never receive null
                // info. Each element is taken as its JSON text, for example ["{\"id\":\"4\"}"].
                final String[] info = new String[array == null ? 0 : array.size()];
                for (int i = 0; i < info.length; i++) {
                    info[i] = array.getString(i);
                }
                // postAtTime with the current uptime runs the reply as soon as the main looper is
                // free. Passing the tag as token lets cancel() find and drop the reply.
                HANDLER.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        // This catches a reply posted just after cancel() cleared the handler,
                        // because the call is already marked cancelled.
                        if (!call.isCanceled()) {
                            callback.onSuccess(result.getIntValue("code"), result.getString("msg"), info);
                        }
                    }
                }, tag, SystemClock.uptimeMillis());
            }
        });
    }
}
