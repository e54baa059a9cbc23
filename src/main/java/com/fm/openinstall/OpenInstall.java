/*
 * Static entry points that an app calls. init reads the app key from manifest meta-data and builds
 * the shared client, which getWakeUp and getWakeUpYYB then use, so init has to run before either
 * of them. getInstall and reportRegister go instead to the InstallController singleton, with the
 * app's listener wrapped in a callback object.
 */
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;

import com.fm.openinstall.clipboard.InstallController;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;

/**
 * SDK 入口：在 Application.onCreate 中调用 init，之后获取安装参数、唤醒参数并上报统计
 */
public final class OpenInstall {
    /**
     * Set only by init and replaced on each call; until then it is null.
     */
    private static OpenInstallClient client;

    private OpenInstall() {
    }

    /**
     * 初始化，app key 取自 application 的 meta-data com.fm.openinstall.APP_KEY
     */
    public static void init(Context context) {
        String appKey = OpenInstallClient.getMetaData(context, "com.fm.openinstall.APP_KEY");
        // Passes the application context, so the client gets it even when init is given an
        // Activity.
        client = new OpenInstallClient(context.getApplicationContext(), appKey);
    }

    /**
     * 获取安装参数
     * @param timeoutMillis 超时时间（毫秒），小于 1 秒时使用默认值
     */
    public static void getInstall(AppInstallListener listener, long timeoutMillis) {
        InstallController.getInstance().install(new InstallCallback(listener), timeoutMillis);
    }

    /**
     * 获取唤醒链接携带的参数
     */
    public static void getWakeUp(Intent intent, AppWakeUpListener listener) {
        client.decodeWakeUp(intent, listener);
    }

    /**
     * 获取应用商店拉起时携带的参数
     */
    public static void getWakeUpYYB(Intent intent, AppWakeUpListener listener) {
        // An intent that checkWakeUpIntent rejects is dropped, and the listener is never called,
        // as the launcher-intent case in the tests shows.
        if (client.checkWakeUpIntent(intent)) {
            client.decodeWakeUpFromYyb(listener);
        }
    }

    /**
     * 上报注册统计
     */
    public static void reportRegister() {
        InstallController.getInstance().registerStats(new ReportRegisterCallback());
    }
}
