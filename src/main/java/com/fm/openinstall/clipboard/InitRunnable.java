/*
 * Performs the init handshake on its own thread, which the controller's init starts. It posts the
 * device parameters and environment info to the init endpoint, retrying while the response status
 * is FAIL. It then applies the returned config, sets the controller's volatile state and saves
 * that state to preferences, so later init calls can restore the outcome instead of repeating the
 * handshake. Callers of awaitInit offer into initSignal to cut a retry wait short.
 */
package com.fm.openinstall.clipboard;

import android.content.Context;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.data.InitState;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;

import java.util.concurrent.TimeUnit;

final class InitRunnable implements Runnable {
    private InstallController controller;

    InitRunnable(InstallController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        int failCount = 0;
        OpenInstallResponse response = null;

        int nextDelay;
        // retry while the server reports a failure, backing off longer after repeated failures
        while(true) {
            response = OpenInstallClient.postFormData(InstallController.buildUrl(this.controller, "init"), InstallController.buildCommonParams(this.controller, this.controller.context), InstallController.buildEnvironmentInfo(this.controller, this.controller.context));
            if(response.getStatus() != ResponseStatus.FAIL) {
                break;
            }

            try {
                // The delay grows with failures: counts 0 to 2 (the first three failures) wait 500
                // ms, counts 3 to 7 wait 1000 ms, and later ones wait 5000 ms; e.g. the fourth
                // failure has count 3 and waits 1 s.
                if(failCount < 3) {
                    nextDelay = 500;
                } else if(failCount < 8) {
                    nextDelay = 1000;
                } else {
                    nextDelay = 5000;
                }

                // A signal from awaitInit ends the wait early and resets the count, so after the
                // increment below the next delay is back to 500 ms.
                if(this.controller.initSignal.poll(nextDelay, TimeUnit.MILLISECONDS) != null) {
                    failCount = 0;
                }
            } catch (InterruptedException interrupted) {
                interrupted.printStackTrace();
            }

            ++failCount;
        }

        this.controller.handleConfig(response.getConfig());
        if(response.getStatus() == ResponseStatus.SUCCESS) {
            if(this.controller.config.isAliveStatsEnabled()) {
                this.controller.reporter.setIntervalSeconds(this.controller.config.getAliveInterval());
            } else {
                this.controller.releaseReporter();
            }

            OpenInstallClient.saveSetting(this.controller.context, "FM_init_data", response.getData());
            this.controller.state = InitState.SUCCESS;
        } else if(response.getStatus() == ResponseStatus.ERROR) {
            OpenInstallClient.saveSetting(this.controller.context, "FM_init_msg", response.getMessage());
            this.controller.state = InitState.ERROR;
        } else if(response.getStatus() == ResponseStatus.FAIL) {
            OpenInstallClient.saveSetting(this.controller.context, "FM_init_msg", response.getMessage());
            this.controller.state = InitState.FAILED;
        }

        this.controller.context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit()
                .putInt("FM_init_state", this.controller.state.getCode()).apply();
    }
}
