/*
 * Base activity that passes wake-up data to subclasses. onCreate wraps the abstract wakeup method
 * in an AppWakeUpAdapter and records the launching intent, onNewIntent replaces that record, and
 * every onStart passes the current intent and adapter to OpenInstall.getWakeUpYYB. Outgoing
 * startActivityForResult calls tag the target intent with the boolean extra "openinstall_intent",
 * and onStop removes that extra from getIntent().
 */
package com.fm.openinstall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

/**
 * 使用OpenInstall的Activity
 * 完成OpenInstall参数自动执行
 */
public abstract class OpenInstallActivity extends Activity {
    Intent openinstallIntent;
    AppWakeUpAdapter openinstallWakeUpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openinstallWakeUpAdapter = new AppWakeUpAdapter() {
            @Override
            public void onWakeUp(AppData appData) {
                wakeup(appData);
            }
        };
        // Read on each onStart, so it has to be set here before the first onStart runs;
        // onNewIntent overwrites it later.
        openinstallIntent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not call setIntent, so getIntent() still returns the launching intent;
        // only this field sees the newer one.
        openinstallIntent = intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        OpenInstall.getWakeUpYYB(openinstallIntent, openinstallWakeUpAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getIntent().removeExtra("openinstall_intent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        openinstallIntent = null;
        openinstallWakeUpAdapter = null;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        intent.putExtra("openinstall_intent", true);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * 唤醒参数回调
     * 参数自动执行入口
     * 使用时必须重写此方法并正确实现业务处理方式
     *
     * @param appData 参数
     */
    protected abstract void wakeup(final AppData appData);

}
