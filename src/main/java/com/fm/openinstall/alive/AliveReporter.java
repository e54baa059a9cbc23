/*
 * Base for collecting foreground time. A subclass calls reportOnStart when the app comes to the
 * foreground and schedule with the span in seconds when it leaves. Both calls queue tasks on one
 * worker: an IntervalTask appends the span to AliveLog.txt in the files directory and then checks
 * timing, while a ResumeReportTask only checks timing. Either task may then call reportLog, which
 * reads the whole file and sends it through InstallController. Monitoring starts when this thread
 * runs and ends with shutdown, which also deletes the log.
 */
package com.fm.openinstall.alive;

import android.content.Context;
import android.text.TextUtils;

import com.fm.openinstall.clipboard.InstallController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AliveReporter extends Thread {
    /**
     * Report interval in seconds. While it is null, both before it is set and after shutdown, the
     * tasks skip reporting, although IntervalTask still writes its entry.
     */
    Long intervalSeconds = null;
    /**
     * Used by the tasks to locate the files directory and the FM_config shared preferences.
     */
    Context context;
    /**
     * One worker thread keeps log writes and reports in submission order. It ends at shutdown;
     * spans that arrive after that are dropped.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    public AliveReporter(Context context) {
        setName("thread-collect-alive");
        this.context = context;
    }

    /**
     * 设置多长时间上报一次存活数据
     *
     * @param intervalSeconds 间隔时间（秒）
     */
    public final void setIntervalSeconds(Long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    abstract void startMonitoring();

    abstract void stopMonitoring();

    @Override
    public void run() {
        // What this does depends on the subclass: ForegroundTracker registers callbacks and
        // returns, while ProcessImportanceMonitor loops on this thread until stopped.
        startMonitoring();
    }

    /**
     * 销毁方法
     */
    public final void shutdown() {
        stopMonitoring();
        // Clearing the interval first means tasks that are already queued skip reporting.
        intervalSeconds = null;
        deleteLog();
        executor.shutdown();
    }

    /**
     * 将一段时长持久化
     */
    public final void schedule(long duration) {
        // Spans under one second are not recorded, including the 0 that a subclass passes when it
        // never counted foreground time.
        if (duration < 1) {
            return;
        }
        IntervalTask task = new IntervalTask(this, duration);
        executor.execute(task);
    }

    /**
     * 若满足上报条件则执行上报所有日志的请求，子类可直接调用
     */
    protected final void reportOnStart() {
        executor.execute(new ResumeReportTask(this));
    }

    /**
     * 上报所有日志文本
     */
    final void reportLog() {
        String log = readLog();
        // A missing, empty or unreadable file gives an empty string, so no request is sent.
        if (TextUtils.isEmpty(log)) {
            return;
        }
        InstallController.getInstance().aliveStats(log, new ReportAliveCallback());
    }

    private String readLog() {
        String log = "";
        File logFile = new File(context.getFilesDir(), "AliveLog.txt");
        if (!logFile.exists()) {
            return log;
        }
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            reader = new FileReader(logFile);
            bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator. Entries written by IntervalTask end in ';'
                // and contain no newline, so the text stays a run of timestamp,seconds; entries.
                log += line;
            }
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return log;
    }

    /**
     * 删除所有日志
     */
    public final void deleteLog() {
        File logFile = new File(context.getFilesDir(), "AliveLog.txt");
        if (logFile.exists()) {
            logFile.delete();
        }
    }
}
