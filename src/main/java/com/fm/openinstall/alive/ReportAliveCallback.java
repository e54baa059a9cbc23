/*
 * Logs the outcome of the request that sends the foreground-time log. Success is logged at info
 * level, a message attached to a success is logged as a warning, and for any other status the
 * message is logged as a failure.
 */
package com.fm.openinstall.alive;

import android.text.TextUtils;

import com.fm.openinstall.clipboard.ResultCallback;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.log.Logger;

final class ReportAliveCallback implements ResultCallback {
    @Override
    public final void onResult(OpenInstallResponse data) {
        if (ResponseStatus.SUCCESS == data.getStatus()) {
            Logger.info("reportAlive success");
            if (!TextUtils.isEmpty(data.getMessage())) {
                Logger.error("reportAlive warning : " + data.getMessage());
            }
        } else {
            Logger.error("reportAlive fail : " + data.getMessage());
        }
    }
}
