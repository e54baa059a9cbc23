package com.fm.openinstall.clipboard;

import java.util.concurrent.Callable;

/**
 * Adapts a TimedRequest to Callable, passing its full timeout as the budget for doRequest.
 */
final class RequestCallable implements Callable {
    private TimedRequest request;

    RequestCallable(TimedRequest request) {
        this.request = request;
    }

    @Override
    public final Object call() {
        return this.request.doRequest(this.request.timeoutMillis);
    }
}
