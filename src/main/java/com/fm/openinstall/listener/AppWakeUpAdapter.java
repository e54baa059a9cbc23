package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * Hands the wake-up data to onWakeUp when there is no error; errors are dropped.
 */
public abstract class AppWakeUpAdapter implements AppWakeUpListener {
    @Override
    public final void onWakeUpFinish(AppData appData, Error error) {
        // Errors are dropped. With no error and no data, onWakeUp gets null.
        if (error == null) {
            onWakeUp(appData);
        }
    }

    public abstract void onWakeUp(AppData appData);
}
