/*
 * Counts started activities for ForegroundTracker to measure foreground spans. The first start
 * records a monotonic start time and asks the tracker to report any stored log. The stop that
 * brings the count back to zero passes the span length, in whole seconds, to the tracker's
 * schedule. Other lifecycle events are ignored.
 */
package com.fm.openinstall.alive;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private long startTime;
    private ForegroundTracker tracker;

    ActivityLifecycleListener(ForegroundTracker tracker) {
        this.tracker = tracker;
        this.startTime = 0;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Only the step from zero to one started activity begins a span, so switching between
        // activities does not restart the clock.
        if (tracker.activeCount == 0) {
            startTime = SystemClock.elapsedRealtime();
            tracker.reportOnStart();
        }
        tracker.activeCount++;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        tracker.activeCount--;
        if (tracker.activeCount == 0) {
            // Integer division truncates to seconds: 2500 ms gives 2, and a span under one second
            // gives 0, which schedule drops.
            long duration = (SystemClock.elapsedRealtime() - startTime) / 1000;
            tracker.schedule(duration);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
