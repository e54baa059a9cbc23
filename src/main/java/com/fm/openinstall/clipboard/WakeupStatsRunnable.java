/*
 * Reports that the app was woken by a link, within a 30-second limit. Once awaitInit reports no
 * init error, it stops without any request when wakeup stats are off in the config or the network
 * is down. Otherwise it posts the common device parameters plus the given url to the wakeup
 * endpoint and merges any config in the reply.
 */
package com.fm.openinstall.clipboard;

import android.text.TextUtils;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.util.HashMap;
import java.util.Map;

final class WakeupStatsRunnable extends TimedRequest {
    private String url;
    private InstallController controller;

    WakeupStatsRunnable(InstallController controller, ResultCallback callback, String url) {
        super(callback, 30000L);
        this.controller = controller;
        this.url = url;
    }

    @Override
    public final OpenInstallResponse doRequest(long rest) {
        OpenInstallResponse response = this.controller.awaitInit(rest);
        if(response != null) {
            return response;
        } else if(!this.controller.config.isWakeupStatsEnabled()) {
            response = new OpenInstallResponse(ResponseStatus.ERROR, Error.STATS_DISABLE);
            response.setMessage("WakeupStatsEnabled is disable");
            return response;
        } else if(!OpenInstallClient.isNetworkAvailable(this.controller.context)) {
            response = new OpenInstallResponse(ResponseStatus.FAIL, Error.NETWORK_NULL);
            response.setMessage("network unavailable");
            return response;
        } else {
            Map params = new HashMap();
            // A null or empty url is left out, so the body map is sent empty rather than with a
            // blank url entry.
            if(!TextUtils.isEmpty(this.url)) {
                params.put("url", this.url);
            }

            String urlStr = InstallController.buildUrl(this.controller, "stats/wakeup");
            Map commonParams = InstallController.buildCommonParams(this.controller, this.controller.context);
            response = OpenInstallClient.postFormData(urlStr, commonParams, params);
            this.controller.handleConfig(response.getConfig());
            return response;
        }
    }
}
