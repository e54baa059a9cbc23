/*
 * Polls the process list once a second on the reporter's own thread to track whether the app's
 * process is in the foreground. Entering the foreground resets the counter and calls
 * reportOnStart. Each later poll in the foreground adds one, and leaving passes the count to
 * schedule as the span in seconds. The loop runs until stopMonitoring clears running.
 */
package com.fm.openinstall.alive;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 进程活跃状态统计
 */
public final class ProcessImportanceMonitor extends AliveReporter {

    // 上次记录的状态 -1：后台，0：默认，1：前台
    private int importanceState = 0;
    /**
     * Volatile because shutdown clears it from another thread while this thread's loop reads it.
     */
    private volatile boolean running = true;

    public ProcessImportanceMonitor(Context context) {
        super(context);
    }

    @Override
    final void stopMonitoring() {
        running = false;
    }

    @Override
    public final void startMonitoring() {
        long duration = 0;
        while (running) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.processName.equals(context.getPackageName())) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (importanceState == 1) {
                            // Each poll is about one second apart, so the counter approximates
                            // seconds in the foreground. The poll that enters the foreground
                            // counts as 0.
                            duration++;
                        } else {
                            duration = 0;
                            importanceState = 1;
                            reportOnStart();
                        }
                    } else if (importanceState != -1) {
                        importanceState = -1;
                        schedule(duration);
                    }
                }
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
