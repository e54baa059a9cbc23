/*
 * TimedRequest posts this to the main-thread handler, where it hands the one stored result to that
 * request's callback.
 */
package com.fm.openinstall.clipboard;

import com.fm.openinstall.response.OpenInstallResponse;

final class ResultPoster implements Runnable {
    private OpenInstallResponse result;
    private TimedRequest request;

    ResultPoster(TimedRequest request, OpenInstallResponse result) {
        this.request = request;
        this.result = result;
    }

    @Override
    public final void run() {
        this.request.callback.onResult(this.result);
    }
}
