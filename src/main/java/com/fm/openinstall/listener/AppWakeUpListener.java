/*
 * Callback through which the wake-up calls hand back app data and an error.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 唤醒参数回调
 */
public interface AppWakeUpListener {
    void onWakeUpFinish(AppData appData, Error error);
}
