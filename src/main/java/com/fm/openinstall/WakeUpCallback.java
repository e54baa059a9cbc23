/*
 * Handles the result of a wake-up decode: it builds AppData from the response and passes it to
 * AppWakeUpListener.onWakeUpFinish. When that data is non-empty, it then sends a wakeup stats
 * report through InstallController with the URI given at construction, and ReportWakeUpCallback
 * logs the result. Failure statuses and JSON errors reach the listener as an Error with a null
 * AppData.
 */
package com.fm.openinstall;

import android.net.Uri;
import android.text.TextUtils;

import com.fm.openinstall.channel.ChannelData;
import com.fm.openinstall.clipboard.InstallController;
import com.fm.openinstall.clipboard.ResultCallback;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.log.Logger;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import org.json.JSONException;
import org.json.JSONObject;

final class WakeUpCallback implements ResultCallback {
    private AppWakeUpListener listener;
    /**
     * URI given at construction, which may be null; in that case the stats report is sent with a
     * null string.
     */
    private Uri uri;
    WakeUpCallback(AppWakeUpListener listener, Uri wakeupUri) {
        this.listener = listener;
        this.uri = wakeupUri;
    }

    @Override
    public final void onResult(OpenInstallResponse data) {
        if (ResponseStatus.SUCCESS == data.getStatus()) {
            Logger.info("decodeWakeUp success : " + data.getData());
            if (!TextUtils.isEmpty(data.getMessage())) {
                Logger.error("decodeWakeUp warning : " + data.getMessage());
            }
            try {
                AppData appData;
                // A success with code 1 carries a plain JSON object that is read directly here;
                // any other success code goes through ChannelData.parse. For example, content
                // {"c":"x","d":null} gives channel "x" and leaves data unset, because the explicit
                // null is skipped.
                if (data.getCode() == 1) {
                    String content = data.getData();
                    if (TextUtils.isEmpty(content)) {
                        // Empty content gives a null AppData. The listener still receives it with
                        // no error, and the stats report below is skipped.
                        appData = null;
                    } else {
                        appData = new AppData();
                        JSONObject json = new JSONObject(content);
                        if (json.has("c")) {
                            appData.setChannel(json.optString("c"));
                        }
                        if (json.has("d") && !json.isNull("d")) {
                            appData.setData(json.optString("d"));
                        }
                    }
                } else {
                    ChannelData channelData = ChannelData.parse(data.getData());
                    appData = new AppData();
                    appData.setChannel(channelData.getChannel());
                    appData.setData(channelData.getData());
                }
                if (listener != null) {
                    listener.onWakeUpFinish(appData, null);
                }
                // The report is sent only after the listener has been called, and only when there
                // is an AppData that isEmpty reports as not empty.
                if (appData != null && !appData.isEmpty()) {
                    String uriStr = this.uri == null ? null : this.uri.toString();
                    InstallController.getInstance().wakeupStats(uriStr, new ReportWakeUpCallback());
                }
            } catch (JSONException ex) {
                Logger.error("decodeWakeUp error : " + ex.toString());
                if (listener != null) {
                    listener.onWakeUpFinish(null, new Error(Error.REQUEST_ERROR, ex.toString()));
                }
            }
            return;
        }
        Logger.error("decodeWakeUp fail : " + data.getMessage());
        if (listener != null) {
            listener.onWakeUpFinish(null, new Error(data.getCode(), data.getMessage()));
        }
    }
}
