package com.fm.openinstall.clipboard;

import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for requests: runs doRequest on a worker with a hard timeout and always delivers
 * exactly one non-null result to the callback on the main thread.
 */
public abstract class TimedRequest implements Runnable {
    ResultCallback callback;
    long timeoutMillis;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each request object creates its own pool, so the timed get below can wait while doRequest
     * runs on another thread. It is shut down once its one task is submitted, so its thread ends
     * with the task.
     */
    private ExecutorService executor = Executors.newScheduledThreadPool(3);

    TimedRequest(ResultCallback callback, long timeoutMillis) {
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    public abstract OpenInstallResponse doRequest(long timeout);

    @Override
    public void run() {
        OpenInstallResponse result = null;
        Future<OpenInstallResponse> future = this.executor.submit(new RequestCallable(this));
        this.executor.shutdown();

        try {
            // Interrupts and exceptions thrown by doRequest leave result null, which becomes the
            // generic REQUEST_ERROR below.
            result = future.get(this.timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
        } catch (ExecutionException failed) {
        } catch (TimeoutException timedOut) {
            // Interrupts the worker. doRequest's own wait in awaitInit returns on interrupt, but a
            // network call already in progress may keep running.
            future.cancel(true);
            result = new OpenInstallResponse(ResponseStatus.ERROR, Error.TIMEOUT);
            result.setMessage("request timeout : " + this.timeoutMillis + "ms");
        }

        if(result == null) {
            result = new OpenInstallResponse(ResponseStatus.ERROR, Error.REQUEST_ERROR);
            result.setMessage("unknow error");
        }

        // deliver the result on the main thread
        this.mainHandler.post(new ResultPoster(this, result));
    }
}
