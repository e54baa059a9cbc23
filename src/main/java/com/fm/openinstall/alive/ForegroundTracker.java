/*
 * Measures foreground time through activity lifecycle callbacks. startMonitoring registers an
 * ActivityLifecycleListener on the Application; the listener keeps activeCount and calls
 * reportOnStart and schedule. stopMonitoring unregisters that listener. Both methods reset
 * activeCount to zero.
 */
package com.fm.openinstall.alive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Activity生命周期统计
 */
public final class ForegroundTracker extends AliveReporter {
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Number of activities that have started and not yet stopped; it is changed by the listener
     * and reset by start and stop.
     */
    int activeCount;

    public ForegroundTracker(Context context) {
        super(context);
        // Any other kind of Context leaves application null, which turns both startMonitoring and
        // stopMonitoring into no-ops.
        if (context instanceof Application) {
            this.application = (Application) context;
        } else if (context instanceof Activity) {
            this.application = ((Activity) context).getApplication();
        }
    }

    @Override
    public final void stopMonitoring() {
        if (application == null) {
            return;
        }
        activeCount = 0;
        if (lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    @Override
    public final void startMonitoring() {
        if (application == null) {
            return;
        }
        activeCount = 0;
        lifecycleCallbacks = new ActivityLifecycleListener(this);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
