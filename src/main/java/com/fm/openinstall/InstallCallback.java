/*
 * Turns the result of an install-decode request into one AppInstallListener.onInstallFinish call.
 * On success, ChannelData parses the payload into an AppData that carries channel and data. A
 * parse failure or a non-success status instead gives the listener a null AppData and an Error.
 * The listener may be null, and then the outcome is only logged.
 */
package com.fm.openinstall;

import android.text.TextUtils;

import com.fm.openinstall.channel.ChannelData;
import com.fm.openinstall.clipboard.ResultCallback;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.log.Logger;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import org.json.JSONException;

final class InstallCallback implements ResultCallback {
    private AppInstallListener listener;
    InstallCallback(AppInstallListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(OpenInstallResponse data) {
        if (ResponseStatus.SUCCESS == data.getStatus()) {
            Logger.info("decodeInstall success : " + data.getData());
            // A success may still carry a message. It is logged at error level as a warning and
            // does not change the outcome.
            if (!TextUtils.isEmpty(data.getMessage())) {
                Logger.error("decodeInstall warning : " + data.getMessage());
            }
            try {
                ChannelData channelData = ChannelData.parse(data.getData());
                AppData appData = new AppData();
                appData.setChannel(channelData.getChannel());
                appData.setData(channelData.getData());
                if (listener != null) {
                    listener.onInstallFinish(appData, null);
                }
            } catch (JSONException ex) {
                Logger.error("decodeInstall error : " + ex.toString());
                if (listener != null) {
                    // A malformed success payload is reported with Error.REQUEST_ERROR and the
                    // exception text, not with the response code.
                    listener.onInstallFinish(null, new Error(Error.REQUEST_ERROR, ex.toString()));
                }
            }
            // Returning here keeps the failure path below from also running, so the listener is
            // called at most once per response.
            return;
        }
        Logger.error("decodeInstall fail : " + data.getMessage());
        if (listener != null) {
            listener.onInstallFinish(null, new Error(data.getCode(), data.getMessage()));
        }
    }
}
