/*
 * Mutable holder of a channel name and its data, both starting as empty strings.
 */
package com.fm.openinstall.model;

import android.text.TextUtils;

/**
 * 渠道与携带的参数
 */
public class AppData {
    private String channel = "";
    private String data = "";

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a null channel with "" data still counts as
     * empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(channel) && TextUtils.isEmpty(data);
    }
}
