package com.pelbelia.common.http;

/**
 * 服务器接口的回调，在主线程调用。info 中每一项是一个 JSON 对象字符串。
 */
public abstract class HttpCallback {

    public abstract void onSuccess(int code, String msg, String[] info);
}
