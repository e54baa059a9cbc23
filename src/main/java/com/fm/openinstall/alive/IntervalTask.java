/*
 * Records one foreground span and then decides whether to report. It appends "timestamp,seconds;"
 * to AliveLog.txt and reads the last report time from the FM_config preferences. It calls the
 * owner's reportLog when no report time is stored or more than the configured interval has passed.
 * Because it runs on the owner's single worker, entries are appended in the order their spans were
 * scheduled.
 */
package com.fm.openinstall.alive;

import android.content.Context;
import android.os.StrictMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class IntervalTask implements Runnable {

    private long durationSeconds;
    private AliveReporter owner;

    IntervalTask(AliveReporter owner, long durationSeconds) {
        this.owner = owner;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public final void run() {
        // Wall-clock milliseconds at the time of writing. For a 12 second span, the entry is
        // "<millis>,12;".
        long timestamp = System.currentTimeMillis();

        String log = timestamp + "," + durationSeconds + ";";
        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;
        try {
            File logFile = new File(owner.context.getFilesDir(), "AliveLog.txt");
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }
            // Append mode keeps earlier entries until deleteLog removes the file.
            writer = new FileWriter(logFile, true);
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(log);
            bufferedWriter.flush();
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        long now = System.currentTimeMillis();
        // 临时放宽 StrictMode 以读取上次上报时间
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites()
                .permitDiskReads().build());
        // A missing value reads as 0, which the check below treats as never reported.
        long lastReportTime = owner.context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getLong("FM_last_time", 0L);
        StrictMode.setThreadPolicy(oldPolicy);
        // The span has already been written at this point; a null interval skips only the report.
        if (owner.intervalSeconds == null) {
            return;
        }
        if (lastReportTime == 0) {
            owner.reportLog();
        } else if (owner.intervalSeconds * 1000 < now - lastReportTime) {
            owner.reportLog();
        }
    }
}
