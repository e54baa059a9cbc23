/*
 * Parses the server's channel JSON into a channel and a data string.
 */
package com.fm.openinstall.channel;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务端返回的渠道数据 {"channel": ..., "data": ...}；空内容表示安装不来自任何链接
 */
public class ChannelData {
    private String channel = "";
    private String data = "";

    public static ChannelData parse(String content) throws JSONException {
        ChannelData channelData = new ChannelData();
        // For null or empty content, parsing is skipped and both fields stay empty strings, never
        // null. Malformed JSON throws JSONException to the caller.
        if (!TextUtils.isEmpty(content)) {
            JSONObject json = new JSONObject(content);
            channelData.channel = json.optString("channel");
            channelData.data = json.optString("data");
        }
        return channelData;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }
}
