/*
 * Callback through which getInstall hands back the install result, as app data and an error.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 安装参数回调
 */
public interface AppInstallListener {
    void onInstallFinish(AppData appData, Error error);
}
