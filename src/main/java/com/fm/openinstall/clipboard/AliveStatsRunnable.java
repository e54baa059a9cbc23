/*
 * Sends the alive-stats log for this install and reports the outcome through the callback. It
 * waits for init through the controller, then returns early without any request when alive stats
 * are off in the config or the network is down. Otherwise it posts the log as plain text with the
 * shared device parameters and merges any config the server returns. On success it clears the log
 * and stamps the send time. The 30-second limit covers both the init wait and the post.
 */
package com.fm.openinstall.clipboard;

import android.content.Context;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.util.Map;

final class AliveStatsRunnable extends TimedRequest {
    private String payload;
    private InstallController controller;

    AliveStatsRunnable(InstallController controller, ResultCallback callback, String payload) {
        super(callback, 30000L);
        this.controller = controller;
        this.payload = payload;
    }

    @Override
    public final OpenInstallResponse doRequest(long rest) {
        OpenInstallResponse response = this.controller.awaitInit(rest);
        if(response != null) {
            return response;
        } else if(!this.controller.config.isAliveStatsEnabled()) {
            response = new OpenInstallResponse(ResponseStatus.ERROR, Error.STATS_DISABLE);
            response.setMessage("AliveStatsEnabled is disable");
            return response;
        } else if(!OpenInstallClient.isNetworkAvailable(this.controller.context)) {
            response = new OpenInstallResponse(ResponseStatus.FAIL, Error.NETWORK_NULL);
            response.setMessage("network unavailable");
            return response;
        } else {
            String urlStr = InstallController.buildUrl(this.controller, "stats/alive");
            Map params = InstallController.buildCommonParams(this.controller, this.controller.context);
            response = OpenInstallClient.postPlainText(urlStr, params, this.payload);
            // Config is merged whatever the status, so even a failed post can change settings such
            // as the alive flag or interval.
            this.controller.handleConfig(response.getConfig());
            if(response.getStatus() == ResponseStatus.SUCCESS) {
                // Assumes the reporter is still present; handleConfig just above can change config
                // but does not release it.
                this.controller.reporter.deleteLog();
                this.controller.context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putLong("FM_last_time", System.currentTimeMillis()).apply();
            }

            return response;
        }
    }
}
