/*
 * Adapts a timed request to Callable and passes the full timeout as the doRequest budget, so the
 * init wait inside can use all of it.
 */
package com.fm.openinstall.clipboard;

import com.fm.openinstall.response.OpenInstallResponse;

import java.util.concurrent.Callable;

final class RequestCallable implements Callable<OpenInstallResponse> {
    private TimedRequest request;

    RequestCallable(TimedRequest request) {
        this.request = request;
    }

    @Override
    public final OpenInstallResponse call() {
        return this.request.doRequest(this.request.timeoutMillis);
    }
}
