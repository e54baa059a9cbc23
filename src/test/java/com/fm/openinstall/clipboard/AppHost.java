/*
 * JUnit rule that gives each Robolectric test a device state the SDK can work with: an app key in
 * meta-data, a package signature, a minimal APK file and mounted external storage. before also
 * starts a BackendStub for the key and clears InstallController's fields and the static caches
 * that would otherwise carry over from an earlier test. after stops the stub. The static helpers
 * wait on async work and put wake-up data on the clipboard in the form a web page uses.
 */
package com.fm.openinstall.clipboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.backend.BackendStub;
import com.fm.openinstall.config.ClipConstants;
import com.fm.openinstall.data.InitState;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the SDK under Robolectric (app key, signature, APK file, mounted
 * storage), runs the backend stub, and resets the SDK's process-wide state between tests.
 */
public final class AppHost extends ExternalResource {
    public static final String APP_KEY = "test-key";
    public BackendStub stub;
    public Application app;
    public ClipboardManager clipboard;

    /** Records the one answer that a listener gets. */
    public static final class Answer implements AppInstallListener, AppWakeUpListener {
        /**
         * Volatile, so a callback thread's write is seen by the polling thread. appData and error
         * are written before done, so both are visible once done reads true.
         */
        public volatile boolean done;
        public AppData appData;
        public Error error;

        @Override
        public void onInstallFinish(AppData appData, Error error) {
            // Delegates, so that one Answer can serve as either listener.
            onWakeUpFinish(appData, error);
        }

        @Override
        public void onWakeUpFinish(AppData appData, Error error) {
            this.appData = appData;
            this.error = error;
            done = true;
        }
    }

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        stub = new BackendStub(APP_KEY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // an empty zip: its end record alone
        File apk = new File(app.getFilesDir(), "app.apk");
        // 22 bytes: the EOCD signature PK 5 6 and eighteen zero bytes, so every count, offset and
        // the comment length are zero.
        write(apk, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Points both the package manager's ApplicationInfo and the application's own at the file.
        info.applicationInfo.sourceDir = apk.getPath();
        app.getApplicationInfo().sourceDir = apk.getPath();
        setAppKey(APP_KEY);

        InstallController controller = InstallController.getInstance();
        // Stops any reporter left by an earlier test, then resets state, config and cached data,
        // so init starts from NONE.
        controller.releaseReporter();
        controller.state = InitState.NONE;
        controller.config = null;
        controller.pbData = null;
        controller.deviceInfo = null;
        controller.environmentInfo = null;
        // Nulls the cached checker and installation id, so both are rebuilt from this test's
        // context and storage.
        setStatic(ClipboardChecker.class, "instance");
        setStatic(InstallationStorage.class, "cachedId");
    }

    @Override
    protected void after() {
        stub.stop();
    }

    public void setAppKey(String appKey) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A fresh Bundle, so only the app key entry is left in the meta-data.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.fm.openinstall.APP_KEY", appKey);
    }

    /** OpenInstall.init, then waits for the handshake to succeed. */
    public void initAndWait() {
        OpenInstall.init(app);
        awaitInit();
    }

    public static void awaitInit() {
        await(() -> InstallController.getInstance().state == InitState.SUCCESS);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        // Deadline of 20000 ms. Each pass runs the due main-looper tasks, then sleeps 10 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Wake-up data for a link as a web page puts it on the clipboard, without the Base64. */
    public static String clipContent(String link, long expiry) {
        // For example, link L1 with expiry 1000 gives #fmdata#L1#fmexpire#1000-.
        return ClipConstants.dataTag + link + ClipConstants.expiryTag + expiry + "-";
    }

    public void copyText(String content) {
        // URL-safe Base64 of the UTF-8 bytes, the form the SDK expects in the clipboard's text
        // part.
        String text = Base64.getUrlEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field, so the target object is null; the value set is also null, which clears
        // the cache.
        field.set(null, null);
    }
}
