/*
 * Reports a registration event for this install, within a 30-second limit. Once awaitInit shows no
 * init error, it returns without any request when register stats are off in the config or the
 * network is unavailable. Otherwise it posts only the shared device parameters to the register
 * endpoint and merges any config in the reply.
 */
package com.fm.openinstall.clipboard;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.util.Map;

final class RegisterStatsRunnable extends TimedRequest {
    private InstallController controller;

    RegisterStatsRunnable(InstallController controller, ResultCallback callback) {
        super(callback, 30000L);
        this.controller = controller;
    }

    @Override
    public final OpenInstallResponse doRequest(long rest) {
        OpenInstallResponse response = this.controller.awaitInit(rest);
        if(response != null) {
            return response;
        } else if(!this.controller.config.isRegisterStatsEnabled()) {
            response = new OpenInstallResponse(ResponseStatus.ERROR, Error.STATS_DISABLE);
            response.setMessage("RegisterStatsEnabled is disable");
            return response;
        } else if(!OpenInstallClient.isNetworkAvailable(this.controller.context)) {
            response = new OpenInstallResponse(ResponseStatus.FAIL, Error.NETWORK_NULL);
            response.setMessage("network unavailable");
            return response;
        } else {
            String urlStr = InstallController.buildUrl(this.controller, "stats/register");
            Map params = InstallController.buildCommonParams(this.controller, this.controller.context);
            response = OpenInstallClient.postFormData(urlStr, params, null);
            // Config is merged regardless of status, so a failed reply can still update flags.
            this.controller.handleConfig(response.getConfig());
            return response;
        }
    }
}
