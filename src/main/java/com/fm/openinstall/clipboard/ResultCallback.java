/*
 * Receives each timed request's final response, posted on the main thread.
 */
package com.fm.openinstall.clipboard;

import com.fm.openinstall.response.OpenInstallResponse;

public interface ResultCallback {
    void onResult(OpenInstallResponse response);
}
