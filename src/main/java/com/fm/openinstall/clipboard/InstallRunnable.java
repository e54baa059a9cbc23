/*
 * Answers the caller's install query from the init data the init thread saved, with no network
 * call of its own. Once awaitInit reports no init error, it wraps the saved data in a SUCCESS
 * response with code 0 and merges that response's config into the controller.
 */
package com.fm.openinstall.clipboard;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;

final class InstallRunnable extends TimedRequest {
    private InstallController controller;

    InstallRunnable(InstallController controller, ResultCallback callback, long timeout) {
        super(callback, timeout);
        this.controller = controller;
    }

    @Override
    public final OpenInstallResponse doRequest(long rest) {
        OpenInstallResponse response = this.controller.awaitInit(rest);
        if(response != null) {
            return response;
        } else {
            String data = OpenInstallClient.getSetting(this.controller.context, "FM_init_data");
            response = new OpenInstallResponse(ResponseStatus.SUCCESS, 0);
            response.setData(data);
            this.controller.handleConfig(response.getConfig());
            return response;
        }
    }
}
