package com.pelbelia.im.utils;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.CommonAppContext;
import com.pelbelia.common.event.ImUserMsgEvent;
import com.pelbelia.common.utils.L;
import com.pelbelia.im.bean.ImMessageBean;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SocketManager {
    private static final String TAG = "SocketManager";
    private static SocketManager instance;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private Socket socket;
    private String userId;
    private boolean connected = false;

    public static SocketManager getInstance() {
        if (instance == null) {
            synchronized (SocketManager.class) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }
        return instance;
    }

    public void connect(final String serverUrl, final String socketPort, final String uid, final String token) {
        if (socket != null && connected) {
            L.e(TAG, "Socket.IO已连接，跳过重复连接");
            return;
        }

        // 上一个socket仍在连接或重连中，先断开，避免重复监听
        disconnect();
        userId = uid;
        
        try {
            String fullUrl = serverUrl + ":" + socketPort;
            L.e(TAG, "========================================");
            L.e(TAG, "开始连接Socket.IO服务器");
            L.e(TAG, "URL: " + fullUrl);
            L.e(TAG, "用户ID: " + uid);
            L.e(TAG, "========================================");

            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionDelay = 2000;
            socket = IO.socket(fullUrl, options);

            // 监听连接成功
            socket.on(Socket.EVENT_CONNECT, args -> {
                L.e(TAG, "Socket.IO连接成功");
                connected = true;
                try {
                    // 注册用户到服务器
                    JSONObject regData = new JSONObject();
                    regData.put("uid", uid);
                    regData.put("token", token);
                    regData.put("roomnum", uid);
                    socket.emit("conn", regData);
                    L.e(TAG, "[IM] 注册用户到服务器: uid=" + uid);
                    // 日志中不输出token
                    JSONObject logData = new JSONObject(regData);
                    logData.remove("token");
                    L.e(TAG, "[IM] 注册数据: " + logData.toJSONString());
                } catch (Exception e) {
                    L.e(TAG, "[IM] 注册失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // 监听连接断开
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                L.e(TAG, "Socket.IO连接断开");
                connected = false;
            });

            // 监听连接错误
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                String error = args.length > 0 ? args[0].toString() : "";
                L.e(TAG, "Socket.IO连接错误: " + error);
                connected = false;
            });

            // 监听服务器注册响应
            socket.on("conn", args -> {
                try {
                    if (args.length > 0) {
                        String response = args[0].toString();
                        L.e(TAG, "[IM] 服务器注册成功");
                        L.e(TAG, "[IM] 服务器响应: " + response);
                    } else {
                        L.e(TAG, "[IM] 服务器注册成功（无响应数据）");
                    }
                } catch (Exception e) {
                    L.e(TAG, "[IM] 注册响应处理失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // 监听广播消息
            socket.on("broadcastingListen", args -> {
                try {
                    L.e(TAG, "[IM] 收到broadcastingListen事件，args数量=" + args.length);
                    if (args.length > 0) {
                        String rawMsg = args[0].toString();
                        L.e(TAG, "[IM] 原始消息: " + rawMsg);
                        JSONArray msgArray = JSON.parseArray(rawMsg);
                        if (msgArray != null && msgArray.size() > 0) {
                            String json = msgArray.getString(0);
                            L.e(TAG, "[IM] 解析后的JSON: " + json);
                            JSONObject msgData = JSON.parseObject(json);
                            JSONArray msgs = msgData.getJSONArray("msg");
                            if (msgs != null && msgs.size() > 0) {
                                for (int i = 0; i < msgs.size(); i++) {
                                    JSONObject msg = msgs.getJSONObject(i);
                                    String type = msg.getString("_method_");
                                    L.e(TAG, "[IM] 消息类型: " + type);
                                    
                                    if ("ReceiveIMMessage".equals(type)) {
                                        JSONObject content = msg.getJSONObject("ct");
                                        String fromUid = content.getString("from");
                                        String toUid = content.getString("to");
                                        JSONObject data = content.getJSONObject("data");
                                        long time = content.getLongValue("time");
                                        L.e(TAG, "[IM] 接收消息 [from:" + fromUid + " to:" + toUid + "]");
                                        handleReceiveMessage(fromUid, data, time);
                                    } else if ("SendIMMessageSuccess".equals(type)) {
                                        L.e(TAG, "[IM] 消息发送成功回执，忽略");
                                    } else if ("IMHistory".equals(type)) {
                                        L.e(TAG, "[IM] 收到历史消息");
                                        JSONObject content = msg.getJSONObject("ct");
                                        JSONArray messages = content.getJSONArray("messages");
                                        if (messages != null) {
                                            L.e(TAG, "[IM] 历史消息数量: " + messages.size());
                                        }
                                    } else {
                                        L.e(TAG, "[IM] 未知消息类型: " + type);
                                    }
                                }
                            }
                        } else {
                            L.e(TAG, "[IM] 消息数组为空");
                        }
                    }
                } catch (Exception e) {
                    L.e(TAG, "[IM] 处理broadcastingListen消息失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // 监听直接的receiveIMMessage事件
            socket.on("receiveIMMessage", args -> {
                try {
                    if (args.length > 0) {
                        String json = args[0].toString();
                        L.e(TAG, " [receiveIMMessage] 收到消息: " + json);
                        JSONObject msgData = JSON.parseObject(json);
                        String fromUid = msgData.getString("from");
                        JSONObject data = msgData.getJSONObject("data");
                        long time = msgData.getLong("time");
                        
                        // 处理接收消息
                        handleReceiveMessage(fromUid, data, time);
                    }
                } catch (Exception e) {
                    L.e(TAG, "处理IM消息失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // 监听通用message事件
            socket.on("message", args -> {
                try {
                    if (args.length > 0) {
                        L.e(TAG, " [message] 收到消息: " + args[0].toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // 监听chat事件
            socket.on("chat", args -> {
                try {
                    if (args.length > 0) {
                        L.e(TAG, "  [chat] 收到消息: " + args[0].toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // 监听发送成功回调
            socket.on("sendSuccess", args -> {
                try {
                    if (args.length > 0) {
                        L.e(TAG, " [sendSuccess] 发送成功回调: " + args[0].toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // 监听群聊消息
            socket.on("receiveGroupMessage", args -> {
                try {
                    if (args.length > 0) {
                        String json = args[0].toString();
                        L.e(TAG, "收到群组消息: " + json);
                        JSONObject msgData = JSON.parseObject(json);
                        String content = msgData.getString("content");
                        long time = msgData.getLong("time");
                        
                        // 处理群组消息
                        handleGroupMessage(content, time);
                    }
                } catch (Exception e) {
                    L.e(TAG, "处理群组消息失败: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // 连接服务器
            socket.connect();

        } catch (URISyntaxException e) {
            L.e(TAG, "Socket.IO连接失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendMessage(String toUid, JSONObject message) {
        if (socket == null || !connected) {
            L.e(TAG, "Socket未连接，无法发送消息");
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("from_uid", userId);
            data.put("to_uid", toUid);
            data.put("message_data", message);
            socket.emit("sendIMMessage", data);
            L.e(TAG, " 发送IM消息 [from:" + userId + " to:" + toUid + "]: " + data.toJSONString());
        } catch (Exception e) {
            L.e(TAG, "发送消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleReceiveMessage(String fromUid, JSONObject data, long time) {
        try {
            // 解析消息内容，类型：1文字 2图片 3语音 4位置
            String messageContent = "";
            int messageType = 1;
            
            // 尝试从MsgContent中提取消息内容
            if (data.containsKey("MsgContent")) {
                JSONObject msgContent = data.getJSONObject("MsgContent");
                if (msgContent.containsKey("Data")) {
                    String dataStr = msgContent.getString("Data");
                    JSONObject innerData = JSON.parseObject(dataStr);
                    String type = innerData.getString("type");
                    
                    if ("text".equals(type)) {
                        messageContent = innerData.getString("content");
                        messageType = 1;
                    } else if ("image".equals(type)) {
                        messageContent = innerData.containsKey("url") ? innerData.getString("url") : innerData.getString("content");
                        messageType = 2;
                    } else if ("voice".equals(type)) {
                        messageContent = innerData.containsKey("url") ? innerData.getString("url") : innerData.getString("content");
                        messageType = 3;
                    } else if ("location".equals(type)) {
                        messageContent = innerData.getString("content");
                        messageType = 4;
                    }
                }
            }
            
            // 更新聊天列表
            ImUserMsgEvent chatEntity = new ImUserMsgEvent();
            chatEntity.setUid(fromUid);
            chatEntity.setLastTimeStamp(time);
            
            // 设置lastMessage（根据消息类型）
            String lastMessage;
            if (messageType == 2) {
                lastMessage = "[图片]";
            } else if (messageType == 3) {
                lastMessage = "[语音]";
            } else if (messageType == 4) {
                lastMessage = "[位置]";
            } else {
                lastMessage = messageContent;
            }
            chatEntity.setLastMessage(lastMessage);
            
            // 更新未读数量
            int unreadCount = getUnreadCount(fromUid) + 1;
            chatEntity.setUnReadCount(unreadCount);
            saveUnreadCount(fromUid, unreadCount);
            
            // 格式化时间
            String timeStr = TIME_FORMAT.format(new Date(time * 1000));
            chatEntity.setLastTime(timeStr);
            
            EventBus.getDefault().post(chatEntity);
            L.e(TAG, "触发聊天列表事件: from=" + fromUid + ", message=" + messageContent);
            
            // 创建消息实体
            ImMessageBean msgBean = new ImMessageBean();
            msgBean.setUid(fromUid);
            msgBean.setFromUid(fromUid);
            msgBean.setToUid(userId); // 设置接收方为当前用户
            msgBean.setType(messageType);
            msgBean.setFromSelf(false);
            msgBean.setTime(time * 1000); // 转换为毫秒
            
            // 根据消息类型设置相应内容
            if (messageType == 2) {
                msgBean.setImagePath(messageContent);
            } else if (messageType == 3) {
                msgBean.setContent(messageContent);
            } else {
                msgBean.setContent(messageContent);
            }
            
            // 触发EventBus
            EventBus.getDefault().post(msgBean);
            L.e(TAG, "触发聊天室事件: from=" + fromUid + ", message=" + messageContent);
            
            // 保存消息到缓存
            saveMessageToCache(fromUid, msgBean);
            
            L.e(TAG, "EventBus订阅状态 - 列表:" + EventBus.getDefault().hasSubscriberForEvent(ImUserMsgEvent.class) + 
                ", 聊天室:" + EventBus.getDefault().hasSubscriberForEvent(ImMessageBean.class));
            
        } catch (Exception e) {
            L.e(TAG, "处理接收消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleGroupMessage(String content, long time) {
        try {
            JSONObject message = JSON.parseObject(content);
            // 使用ChatLiveImUtil统一处理群组消息
            ChatLiveImUtil.onNewMessage(message, null);
            L.e(TAG, "处理群组消息: " + content);
        } catch (Exception e) {
            L.e(TAG, "处理群组消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if (socket != null) {
            L.e(TAG, "断开Socket.IO连接");
            socket.disconnect();
            socket = null;
            connected = false;
        }
    }

    public boolean isConnected() {
        return connected && socket != null && socket.connected();
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 获取历史消息
     */
    public void getIMHistory(String otherUid, int count) {
        if (socket == null || !connected) {
            L.e(TAG, "Socket未连接，无法获取历史消息");
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("my_uid", userId);
            data.put("other_uid", otherUid);
            data.put("count", count);
            socket.emit("getIMHistory", data);
            L.e(TAG, "[IM] 请求历史消息: otherUid=" + otherUid + ", count=" + count);
        } catch (Exception e) {
            L.e(TAG, "获取历史消息失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 保存消息到本地缓存
     */
    public void saveMessageToCache(String chatUid, ImMessageBean message) {
        try {
            SharedPreferences sp = CommonAppContext.sInstance.getSharedPreferences("im_msg_cache", android.content.Context.MODE_PRIVATE);
            String key = "msg_" + chatUid;
            String cacheJson = sp.getString(key, "[]");
            JSONArray messages = JSON.parseArray(cacheJson);
            
            if (messages == null) {
                messages = new JSONArray();
            }
            
            // 创建消息JSON对象
            JSONObject msgJson = new JSONObject();
            msgJson.put("content", message.getContent());
            msgJson.put("imagePath", message.getImagePath());
            msgJson.put("type", message.getType());
            msgJson.put("fromSelf", message.isFromSelf());
            msgJson.put("time", message.getTime());
            msgJson.put("uid", message.getUid());
            msgJson.put("fromUid", message.getFromUid());
            msgJson.put("toUid", message.getToUid());
            
            messages.add(msgJson);
            
            // 只保留最近100条消息
            if (messages.size() > 100) {
                messages = new JSONArray(messages.subList(messages.size() - 100, messages.size()));
            }
            
            sp.edit().putString(key, messages.toJSONString()).apply();
            L.e(TAG, "消息已缓存: " + chatUid);
        } catch (Exception e) {
            L.e(TAG, "缓存消息失败: " + e.getMessage());
        }
    }

    /**
     * 获取未读数量
     */
    private int getUnreadCount(String uid) {
        try {
            SharedPreferences sp = CommonAppContext.sInstance.getSharedPreferences("im_unread", android.content.Context.MODE_PRIVATE);
            return sp.getInt("unread_" + uid, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 保存未读数量
     */
    private void saveUnreadCount(String uid, int count) {
        try {
            SharedPreferences sp = CommonAppContext.sInstance.getSharedPreferences("im_unread", android.content.Context.MODE_PRIVATE);
            sp.edit().putInt("unread_" + uid, count).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除某个用户的未读数量
     */
    public void clearUnreadCount(String uid) {
        saveUnreadCount(uid, 0);
    }

    /**
     * 从本地缓存获取消息
     */
    public List<ImMessageBean> getCachedMessages(String chatUid) {
        List<ImMessageBean> result = new ArrayList<>();
        try {
            SharedPreferences sp = CommonAppContext.sInstance.getSharedPreferences("im_msg_cache", android.content.Context.MODE_PRIVATE);
            String key = "msg_" + chatUid;
            String cacheJson = sp.getString(key, "[]");
            JSONArray messages = JSON.parseArray(cacheJson);
            
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    JSONObject msgJson = messages.getJSONObject(i);
                    ImMessageBean msgBean = new ImMessageBean();
                    msgBean.setContent(msgJson.getString("content"));
                    msgBean.setImagePath(msgJson.getString("imagePath"));
                    msgBean.setType(msgJson.getIntValue("type"));
                    msgBean.setFromSelf(msgJson.getBooleanValue("fromSelf"));
                    msgBean.setTime(msgJson.getLongValue("time"));
                    msgBean.setUid(msgJson.getString("uid"));
                    msgBean.setFromUid(msgJson.getString("fromUid"));
                    msgBean.setToUid(msgJson.getString("toUid"));
                    result.add(msgBean);
                }
            }
            L.e(TAG, "从缓存加载消息: " + chatUid + ", 数量=" + result.size());
        } catch (Exception e) {
            L.e(TAG, "读取缓存消息失败: " + e.getMessage());
        }
        return result;
    }
}
