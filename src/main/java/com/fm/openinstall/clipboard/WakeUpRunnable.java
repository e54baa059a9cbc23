/*
 * Resolves wake-up parameters for an app opened by a link, within a 10-second limit. Once
 * awaitInit reports no init error, it takes one of three paths. With no uri it asks the server to
 * decode the wake-up from build info and channel data. With a uri whose first path segment is c it
 * decodes the data locally, and with h it sends the whole uri to the server. Any other uri gives a
 * SUCCESS response with code 1 and an invalid-parameter message but no data.
 */
package com.fm.openinstall.clipboard;

import android.net.Uri;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.data.ChannelInfo;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WakeUpRunnable extends TimedRequest {
    private InstallController controller;
    private ChannelInfo pbData;
    private Uri uri;

    WakeUpRunnable(InstallController controller, ResultCallback callback, Uri uri, ChannelInfo pbData) {
        super(callback, 10000L);
        this.controller = controller;
        this.uri = uri;
        this.pbData = pbData;
    }

    @Override
    public final OpenInstallResponse doRequest(long rest) {
        OpenInstallResponse initResult = this.controller.awaitInit(rest);
        if(initResult != null) {
            return initResult;
        } else {
            OpenInstallResponse response;
            Map buildInfo;
            // Only the server paths check the network; the local c path needs none.
            if(this.uri == null) {
                if(!OpenInstallClient.isNetworkAvailable(this.controller.context)) {
                    response = new OpenInstallResponse(ResponseStatus.FAIL, Error.NETWORK_NULL);
                    response.setMessage("network unavailable");
                } else {
                    buildInfo = OpenInstallClient.getBuildInfo();
                    // The channel data passed to wakeUp is used here, not the controller's saved
                    // pbData.
                    InstallController.putPbData(buildInfo, this.pbData);
                    String url = InstallController.buildUrl(this.controller, "decode-wakeup-url");
                    Map deviceInfo = InstallController.buildCommonParams(this.controller, this.controller.context);
                    response = OpenInstallClient.postFormData(url, deviceInfo, buildInfo);
                    this.controller.handleConfig(response.getConfig());
                }
            } else {
                List<String> segments = this.uri.getPathSegments();
                if(segments != null && segments.size() > 0) {
                    // The match ignores case, so a path /C/xyz takes this branch and xyz is passed
                    // to decodeBase64; a bare /c gives empty data.
                    if(segments.get(0).equalsIgnoreCase("c")) {
                        if(segments.size() > 1) {
                            String data = OpenInstallClient.decodeBase64(segments.get(1));
                            response = new OpenInstallResponse(ResponseStatus.SUCCESS, 1);
                            response.setData(data);
                        } else {
                            response = new OpenInstallResponse(ResponseStatus.SUCCESS, 1);
                            response.setData("");
                        }
                    } else if(segments.get(0).equalsIgnoreCase("h")) {
                        if(!OpenInstallClient.isNetworkAvailable(this.controller.context)) {
                            response = new OpenInstallResponse(ResponseStatus.FAIL, Error.NETWORK_NULL);
                            response.setMessage("network unavailable");
                        } else {
                            buildInfo = new HashMap();
                            // The full uri, scheme and query included, is sent for the server to
                            // decode.
                            buildInfo.put("wakeupUrl", this.uri.toString());
                            String url = InstallController.buildUrl(this.controller, "decode-wakeup-url");
                            Map commonParams = InstallController.buildCommonParams(this.controller, this.controller.context);
                            response = OpenInstallClient.postFormData(url, commonParams, buildInfo);
                            this.controller.handleConfig(response.getConfig());
                        }
                    } else {
                        response = new OpenInstallResponse(ResponseStatus.SUCCESS, 1);
                        response.setMessage("The wakeup parameter is invalid");
                    }
                } else {
                    response = new OpenInstallResponse(ResponseStatus.SUCCESS, 1);
                    response.setMessage("The wakeup parameter is invalid");
                }
            }

            return response;
        }
    }
}
