/*
 * Logs the outcome of a register report request. Success is logged at info level, and any message
 * attached to a success is logged as a warning. For any other status, the message is logged as a
 * failure, and nothing is passed back to the caller.
 */
package com.fm.openinstall;

import android.text.TextUtils;

import com.fm.openinstall.clipboard.ResultCallback;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.log.Logger;

final class ReportRegisterCallback implements ResultCallback {
    @Override
    public final void onResult(OpenInstallResponse data) {
        if (ResponseStatus.SUCCESS == data.getStatus()) {
            Logger.info("reportRegister success");
            if (!TextUtils.isEmpty(data.getMessage())) {
                Logger.error("reportRegister warning : " + data.getMessage());
            }
        } else {
            Logger.error("reportRegister fail : " + data.getMessage());
        }
    }
}
