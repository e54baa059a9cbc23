/*
 * Holds the process-wide SDK state and the entry points for the install, wake-up and stats
 * requests. init must run first: it stores the app key and context, starts the foreground
 * reporter, and either launches the init thread or restores a saved outcome. Each request object
 * calls awaitInit before doing anything, shares the cached device and environment maps built here,
 * and passes server config to handleConfig, which merges it into config and persists changes. The
 * state field and the initSignal queue link waiting requests to the init thread.
 */
package com.fm.openinstall.clipboard;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.alive.AliveReporter;
import com.fm.openinstall.alive.ForegroundTracker;
import com.fm.openinstall.alive.ProcessImportanceMonitor;
import com.fm.openinstall.data.ChannelInfo;
import com.fm.openinstall.data.InitState;
import com.fm.openinstall.data.InstallConfig;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.model.Error;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

public final class InstallController {
    Context context;
    String appKey;
    Map deviceInfo;
    Map environmentInfo;
    ChannelInfo pbData;
    /**
     * Written by init and the init thread and polled by awaitInit from request threads, hence
     * volatile.
     */
    volatile InitState state = InitState.NONE;
    AliveReporter reporter;
    /**
     * Null until the first handleConfig call, which always creates it; while it is null,
     * buildCommonParams reads the install id from InstallationStorage.
     */
    InstallConfig config = null;
    /**
     * Cached pool that runs the public requests except aliveStats, which runs on the caller's
     * thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Capacity one, so an offer made while a token is still pending is dropped rather than queued.
     */
    LinkedBlockingQueue initSignal = new LinkedBlockingQueue(1);
    private Thread initThread;

    InstallController() {
    }

    public static InstallController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The app key and the endpoint path become the last two path segments, e.g. path init ends the
     * URL with /<appKey>/init.
     */
    static String buildUrl(InstallController controller, String path) {
        return String.format("https://%s/api/v2/android/%s/%s", "openinstall.io", controller.appKey, path);
    }

    /**
     * Builds the device map once and caches it on the controller; only installId is refreshed on
     * each call, from the config when one exists and from InstallationStorage otherwise. Every
     * caller gets the same map object, so a change made to it is seen by later requests.
     */
    static Map buildCommonParams(InstallController controller, Context context) {
        if(controller.deviceInfo == null) {
            controller.deviceInfo = OpenInstallClient.getDeviceIdentifiers(context);
            controller.deviceInfo.put("pkg", context.getPackageName());
            controller.deviceInfo.put("certFinger", OpenInstallClient.getSignatureSha1(context));
            controller.deviceInfo.put("version", Build.VERSION.RELEASE);
            controller.deviceInfo.put("versionCode", OpenInstallClient.getVersionCode(context));
            controller.deviceInfo.put("apiVersion", "2.1.1");
        }

        String installId;
        if(controller.config == null) {
            installId = InstallationStorage.readInstallationId(controller.appKey);
        } else {
            installId = controller.config.getInstallId();
        }

        controller.deviceInfo.put("installId", installId);
        return controller.deviceInfo;
    }

    /**
     * Builds the build info, emulator flag, APK signing block and channel data once and caches
     * them; on later calls only apkInfo is read again, and only when the first read gave null.
     */
    static Map buildEnvironmentInfo(InstallController controller, Context context) {
        if(controller.environmentInfo == null) {
            controller.environmentInfo = OpenInstallClient.getBuildInfo();
            // emulator detection by the presence of known files
            boolean isEmulator = false;
            // Checks run in order and stop at the first hit: any of the six primary files, then
            // the secondary file, then both paired files with the clue file absent, then any of
            // three fallback files with the clue file absent. The fixed loop bounds need arrays of
            // at least six and three entries.
            String[] primaryFiles = EmulatorPaths.primaryFiles();

            File indicator;
            for (int i = 0; i < 6; ++i) {
                indicator = new File(primaryFiles[i]);
                if (indicator.exists()) {
                    isEmulator = true;
                    break;
                }
            }

            if (!isEmulator) {
                indicator = new File(EmulatorPaths.secondaryFile());
                if (indicator.exists()) {
                    isEmulator = true;
                } else {
                    File clueFile = new File(EmulatorPaths.clueFile());
                    String[] androidSockets = EmulatorPaths.pairedFiles();
                    File socketQemu2 = new File(androidSockets[0]);
                    File socketGoldfish = new File(androidSockets[1]);
                    if (socketQemu2.exists() && socketGoldfish.exists() && !clueFile.exists()) {
                        isEmulator = true;
                    } else {
                        String[] fallbackFiles = EmulatorPaths.fallbackFiles();

                        for (int i = 0; i < 3; ++i) {
                            File fallbackFile = new File(fallbackFiles[i]);
                            if (fallbackFile.exists() && !clueFile.exists()) {
                                isEmulator = true;
                                break;
                            }
                        }
                    }
                }
            }

            controller.environmentInfo.put("simulator", String.valueOf(isEmulator));
            controller.environmentInfo.put("apkInfo", OpenInstallClient.getApkSigningBlock(context));
            // pbData is read only on this first build, so it has to be set beforehand; init sets
            // it before starting the init thread.
            putPbData(controller.environmentInfo, controller.pbData);
        }

        if(controller.environmentInfo != null && controller.environmentInfo.get("apkInfo") == null) {
            controller.environmentInfo.put("apkInfo", OpenInstallClient.getApkSigningBlock(context));
        }

        return controller.environmentInfo;
    }

    /**
     * A null pbData adds nothing; types 2 and 1 are tested separately, so both pbHtml and pbText
     * can land in the same map.
     */
    static void putPbData(Map params, ChannelInfo pbData) {
        if(pbData != null) {
            if(pbData.hasType(2)) {
                params.put("pbHtml", pbData.getHtml());
            }

            if(pbData.hasType(1)) {
                params.put("pbText", pbData.getText());
            }
        }

    }

    /**
     * Synchronized so concurrent callers cannot both start an init thread. A null appKey or
     * context throws IllegalArgumentException. The foreground reporter is created and started only
     * once.
     */
    public final synchronized void init(String appKey, Context context) {
        if(appKey != null && context != null) {
            this.appKey = appKey;
            this.context = context;
            if(this.reporter == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    this.reporter = new ForegroundTracker(this.context);
                } else {
                    this.reporter = new ProcessImportanceMonitor(this.context);
                }
                this.reporter.start();
            }

            InitState oldState = this.state;
            if(oldState == InitState.NONE) {
                int stateCode = InitState.NONE.getCode();
                // allow the preference read on the calling thread
                StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
                stateCode = context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getInt("FM_init_state", stateCode);
                StrictMode.setThreadPolicy(oldPolicy);

                oldState = InitState.fromCode(stateCode);
            }

            // NONE, FAILED and ERROR start a new handshake; any other state restores the saved
            // config instead and keeps that state.
            if(oldState == InitState.NONE || oldState == InitState.FAILED || oldState == InitState.ERROR) {
                this.state = InitState.INITIALIZING;
                ClipboardChecker checker = ClipboardChecker.getInstance(context);
                // The clipboard is read and its clear scheduled on every new handshake, even when
                // the value read is then replaced by data held in memory or saved earlier.
                ChannelInfo pb = checker.readClipData();
                ClipboardChecker.getInstance(context).scheduleClear();
                // Precedence for channel data is the in-memory value, then the saved JSON, then
                // the clipboard just read; only in that last case is the value saved, so later
                // launches reuse it.
                if(this.pbData != null) {
                    pb = this.pbData;
                } else {
                    String saved = OpenInstallClient.getSetting(this.context, "FM_pb_data");
                    ChannelInfo data = ChannelInfo.fromJson(saved);
                    if(data != null) {
                        pb = data;
                    } else {
                        saved = ChannelInfo.toJson(pb);
                        OpenInstallClient.saveSetting(this.context, "FM_pb_data", saved);
                    }
                }

                this.pbData = pb;
                this.initThread = new Thread(new InitRunnable(this));
                this.initThread.start();
            } else {
                // handleConfig creates config when it is null, so the flag check below never sees
                // a null config.
                this.handleConfig(OpenInstallClient.getSetting(context, "FM_config_data"));
                if(this.config.isAliveStatsEnabled()) {
                    this.reporter.setIntervalSeconds(this.config.getAliveInterval());
                } else {
                    this.releaseReporter();
                }

                this.state = oldState;
            }

        } else {
            throw new IllegalArgumentException("appKey和context不能为空");
        }
    }

    /**
     * Waits up to timeout ms for a running init, polling every 10 ms, and turns an ERROR or FAILED
     * outcome into a response that carries the saved message. A null return means there is no init
     * error to report: the state is SUCCESS or NONE, the state is still INITIALIZING when the wait
     * runs out, or the wait was interrupted.
     */
    OpenInstallResponse awaitInit(long timeout) {
        if(this.state == InitState.SUCCESS) {
            InstallationStorage.preloadFile(this.appKey);
        }

        if(this.state == InitState.INITIALIZING) {
            // wakes the init thread out of its retry delay
            this.initSignal.offer("OpenInstall#OpenInstallInner");
            // Example: timeout 15000 gives 1501 steps; the counter runs from 0 to 1501 inclusive,
            // so at most 1502 sleeps of 10 ms, about 15 s.
            long steps = timeout / 10L + 1L;
            long counter = 0L;

            while(this.state == InitState.INITIALIZING && counter <= steps) {
                try {
                    Thread.sleep(10L);
                    counter += 1L;
                } catch (InterruptedException interrupted) {
                    return null;
                }
            }
        }

        OpenInstallResponse response;
        String message;
        if(this.state == InitState.ERROR) {
            message = OpenInstallClient.getSetting(this.context, "FM_init_msg");
            response = new OpenInstallResponse(ResponseStatus.ERROR, Error.INIT_ERROR);
            response.setMessage(new StringBuilder("初始化时错误：").append(message).toString());
            return response;
        } else {
            if(this.state == InitState.FAILED) {
                message = OpenInstallClient.getSetting(this.context, "FM_init_msg");
                response = new OpenInstallResponse(ResponseStatus.FAIL, Error.INIT_FAIL);
                response.setMessage(new StringBuilder("初始化时失败：").append(message).toString());
                return response;
            } else {
                return null;
            }
        }
    }

    public final void wakeUp(Uri uri, ChannelInfo pbData, ResultCallback callback) {
        this.executor.execute(new WakeUpRunnable(this, callback, uri, pbData));
    }

    /**
     * Timeouts under one second are replaced by 15 s, e.g. 500 becomes 15000 while 1000 is kept.
     */
    public final void install(ResultCallback callback, long timeout) {
        if(timeout < 1000L) {
            timeout = 15000L;
        }

        this.executor.execute(new InstallRunnable(this, callback, timeout));
    }

    public final void wakeupStats(String url, ResultCallback callback) {
        this.executor.execute(new WakeupStatsRunnable(this, callback, url));
    }

    public final void aliveStats(String log, ResultCallback callback) {
        // run is called directly, so the caller's thread blocks until the result arrives or the 30
        // s timeout passes; the callback still arrives on the main thread.
        new AliveStatsRunnable(this, callback, log).run();
    }

    public final void registerStats(ResultCallback callback) {
        this.executor.execute(new RegisterStatsRunnable(this, callback));
    }

    /**
     * Merges server config into config field by field: a value is taken only when the parsed data
     * has it and it differs from the current one, and the merged config is saved only if something
     * changed. A new install id is also written to InstallationStorage. Empty input leaves the
     * values as they are, though config is still created when null; malformed JSON is ignored and
     * the current values stay.
     */
    void handleConfig(String configData) {
        if(this.config == null) {
            this.config = new InstallConfig();
        }

        if(!TextUtils.isEmpty(configData)) {
            try {
                InstallConfig parsed = InstallConfig.fromJson(configData);
                boolean update = false;
                if(parsed.getWakeupStats() != null && !parsed.getWakeupStats().equals(this.config.getWakeupStats())) {
                    this.config.setWakeupStats(parsed.getWakeupStats());
                    update = true;
                }

                if(parsed.getAliveStats() != null && !parsed.getAliveStats().equals(this.config.getAliveStats())) {
                    this.config.setAliveStats(parsed.getAliveStats());
                    update = true;
                }

                if(parsed.getRegisterStats() != null && !parsed.getRegisterStats().equals(this.config.getRegisterStats())) {
                    this.config.setRegisterStats(parsed.getRegisterStats());
                    update = true;
                }

                if(parsed.getAliveInterval() != null && !parsed.getAliveInterval().equals(this.config.getAliveInterval())) {
                    this.config.setAliveInterval(parsed.getAliveInterval());
                    // The reporter may already have been released when alive stats were turned
                    // off; the interval is then stored but not applied.
                    if(this.reporter != null) {
                        this.reporter.setIntervalSeconds(parsed.getAliveInterval());
                    }

                    update = true;
                }

                if(!TextUtils.isEmpty(parsed.getInstallId()) && !parsed.getInstallId().equals(this.config.getInstallId())) {
                    this.config.setInstallId(parsed.getInstallId());
                    update = true;
                    InstallationStorage.saveInstallationId(this.appKey, parsed.getInstallId());
                }

                if(update) {
                    OpenInstallClient.saveSetting(this.context, "FM_config_data", this.config.toJson());
                }

                if(this.config != null && !TextUtils.isEmpty(this.config.getInstallId())) {
                    InstallationStorage.preloadFile(this.appKey);
                }
            } catch (JSONException ignored) {
            }

        }
    }

    /**
     * Stops the foreground reporter and drops it; init will create a new one on its next call.
     */
    final void releaseReporter() {
        if(this.reporter != null) {
            this.reporter.shutdown();
            this.reporter = null;
        }

    }

}
