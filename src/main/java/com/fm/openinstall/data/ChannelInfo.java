/*
 * Holds clipboard wake-up data and converts it to and from JSON; toJson and fromJson round-trip
 * all three fields.
 */
package com.fm.openinstall.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 剪切板中的唤醒数据；type 0：无，1：文本，2：html
 */
public class ChannelInfo {
    private int type = 0;
    private String html;
    private String text;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean hasType(int type) {
        return this.type == type;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static String toJson(ChannelInfo info) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", info.type);
            // putOpt skips null values, so a null html or text is left out of the JSON, and
            // fromJson restores it as null through the has checks.
            object.putOpt("html", info.html);
            object.putOpt("text", info.text);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    /**
     * A null, empty or unreadable string gives null.
     */
    public static ChannelInfo fromJson(String json) {
        // Returns before any JSON work, so an empty string never reaches the JSONObject
        // constructor.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            ChannelInfo info = new ChannelInfo();
            // optInt gives 0 when the key is absent, which is the no-data type.
            info.type = object.optInt("type");
            info.html = object.has("html") ? object.getString("html") : null;
            info.text = object.has("text") ? object.getString("text") : null;
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
