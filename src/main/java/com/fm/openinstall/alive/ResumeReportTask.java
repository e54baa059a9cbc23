/*
 * Runs on the owner's worker when the app comes to the foreground. It calls reportLog if FM_config
 * holds no last report time, or if more than intervalSeconds have passed since FM_last_time. It
 * writes no log entry; IntervalTask applies the same check after writing one.
 */
package com.fm.openinstall.alive;

import android.content.Context;
import android.os.StrictMode;

final class ResumeReportTask implements Runnable {

    private AliveReporter owner;

    ResumeReportTask(AliveReporter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        long timestamp = System.currentTimeMillis();

        // 临时放宽 StrictMode 以读取上次上报时间
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites()
                .permitDiskReads().build());
        long lastReportTime = owner.context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getLong("FM_last_time", 0L);
        StrictMode.setThreadPolicy(oldPolicy);
        // A null interval, as before setIntervalSeconds is called or after shutdown, means no
        // report is sent.
        if (owner.intervalSeconds == null) {
            return;
        }
        if (lastReportTime == 0) {
            owner.reportLog();
        } else if (owner.intervalSeconds * 1000 < timestamp - lastReportTime) {
            owner.reportLog();
        }
    }
}
