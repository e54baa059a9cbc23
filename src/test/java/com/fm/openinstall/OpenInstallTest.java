/*
 * Robolectric tests that drive each public OpenInstall call the way an app would, against the
 * backend stub that the AppHost rule starts, checking both the listener answers and the requests
 * the stub records. Async results are polled with AppHost.await, which also idles the main looper,
 * so posted callbacks and delayed clipboard work run on the test thread. Three activity subclasses
 * store their wake-up data in the shared WOKEN map keyed by class, so one test can check each base
 * activity in turn.
 */
package com.fm.openinstall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.fm.openinstall.activity.OpenInstallActivity;
import com.fm.openinstall.activity.OpenInstallAppCompatActivity;
import com.fm.openinstall.activity.OpenInstallFragmentActivity;
import com.fm.openinstall.clipboard.AppHost;
import com.fm.openinstall.config.ClipConstants;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each feature as an app reaches it, through OpenInstall, against the backend stub. */
@RunWith(RobolectricTestRunner.class)
public class OpenInstallTest {
    /**
     * Thirty days ahead in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. The 30L makes the
     * product a long, since that value is too large for an int.
     */
    static final long VALID = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    /**
     * A concurrent map, so entries written by callbacks on any thread are seen by the polling test
     * thread.
     */
    static final Map<Class<?>, AppData> WOKEN = new ConcurrentHashMap<>();

    /**
     * Gives each test a fresh stub and reset SDK state, and stops the stub afterwards.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each subclass only records the AppData that its base activity passes to wakeup.
     */
    public static class Plain extends OpenInstallActivity {
        @Override
        protected void wakeup(AppData appData) {
            WOKEN.put(getClass(), appData);
        }
    }

    public static class Fragment extends OpenInstallFragmentActivity {
        @Override
        protected void wakeup(AppData appData) {
            WOKEN.put(getClass(), appData);
        }
    }

    public static class AppCompat extends OpenInstallAppCompatActivity {
        @Override
        protected void wakeup(AppData appData) {
            WOKEN.put(getClass(), appData);
        }
    }

    @Test
    public void getInstallGivesTheLinkCopiedBeforeInit() {
        // The stub maps link id L1 to channel web and data uid=7. The clipboard is filled before
        // init, in the state a web page would leave it in before the install.
        host.stub.links.put("L1", new String[]{"web", "uid=7"});
        host.copyText(AppHost.clipContent("L1", VALID));
        OpenInstall.init(host.app);
        // Ten seconds, well above the one-second minimum below which getInstall uses its default.
        AppHost.Answer answer = install(10000);
        assertNull(answer.error);
        assertEquals("web", answer.appData.getChannel());
        assertEquals("uid=7", answer.appData.getData());
    }

    @Test
    public void getInstallReportsARefusedInit() {
        // The meta-data now names a key the stub does not know, so the handshake is refused.
        // getInstall then gets no data and INIT_ERROR, with the stub's message passed through.
        host.setAppKey("other-key");
        OpenInstall.init(host.app);
        AppHost.Answer answer = install(10000);
        assertNull(answer.appData);
        assertEquals(Error.INIT_ERROR, answer.error.getErrorCode());
        assertTrue(answer.error.getErrorMsg(), answer.error.getErrorMsg().contains("unknown app key other-key"));
    }

    @Test
    public void getWakeUpDecodesEachLinkMode() {
        host.stub.links.put("H1", new String[]{"sms", "page=2"});
        host.initAndWait();
        // Inline mode: the path after /c/ is URL-safe Base64 of JSON that carries the channel
        // under c and the data under d.
        String inline = Base64.getUrlEncoder().encodeToString("{\"c\":\"qr\",\"d\":\"id=5\"}".getBytes(UTF_8));
        AppHost.Answer fromLink = wakeUp("app://open/c/" + inline);
        assertEquals("qr", fromLink.appData.getChannel());
        assertEquals("id=5", fromLink.appData.getData());
        // Backend mode: /h/ carries a link id that the stub resolves, here H1 to sms and page=2.
        AppHost.Answer fromBackend = wakeUp("app://open/h/H1");
        assertEquals("sms", fromBackend.appData.getChannel());
        assertEquals("page=2", fromBackend.appData.getData());
        // Both decoded wake-ups are reported to stats/wakeup. Of the url form fields reported,
        // only the backend-mode link is checked.
        AppHost.await(() -> host.stub.requests("stats/wakeup").size() == 2);
        List<String> reported = new ArrayList<>();
        host.stub.requests("stats/wakeup").forEach(request -> reported.add(request.form.get("url")));
        assertTrue(reported.toString(), reported.contains("app://open/h/H1"));
        // A path mode other than c or h gives neither data nor an error, but the listener is still
        // called, because wakeUp waits until done is set.
        AppHost.Answer unknown = wakeUp("app://open/x/1");
        assertNull(unknown.appData);
        assertNull(unknown.error);
    }

    @Test
    public void getWakeUpYybDecodesTheClipboardOnlyForTheAppStore() {
        host.stub.links.put("Y1", new String[]{"store", "k=v"});
        host.initAndWait();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.copyText(AppHost.clipContent("Y1", VALID));
        AppHost.Answer launcher = new AppHost.Answer();
        // A launcher intent has no launch_platform extra, so getWakeUpYYB ignores it and this
        // listener is never called.
        OpenInstall.getWakeUpYYB(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        AppHost.Answer store = new AppHost.Answer();
        // launch_platform=yyb marks an app-store launch, so the clipboard data for Y1 is decoded.
        OpenInstall.getWakeUpYYB(new Intent().putExtra(ClipConstants.PLATFORM_KEY, ClipConstants.PLATFORM_VALUE_1), store);
        AppHost.await(() -> store.done);
        assertEquals("store", store.appData.getChannel());
        assertEquals("k=v", store.appData.getData());
        AppHost.await(() -> host.stub.requests("stats/wakeup").size() == 1);
        assertFalse(launcher.done);
        // Exactly one decode request reached the stub, which shows that the launcher intent sent
        // none.
        assertEquals(1, host.stub.requests("decode-wakeup-url").size());
        // After 1.9 s of looper time the text is still there; after 0.1 s more it is gone. The
        // clipboard clear is therefore a delayed task that falls due between 1.9 s and 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(TextUtils.isEmpty(host.clipboard.getPrimaryClip().getItemAt(0).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(TextUtils.isEmpty(host.clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    public void activitiesGetTheAppStoreWakeUpAndMarkWhatTheyStart() {
        // A1 is copied before init, and each activity is then launched with launch_platform=myapp,
        // the second accepted value.
        host.stub.links.put("A1", new String[]{"market", "ref=9"});
        host.copyText(AppHost.clipContent("A1", VALID));
        host.initAndWait();
        Intent launch = new Intent().putExtra(ClipConstants.PLATFORM_KEY, ClipConstants.PLATFORM_VALUE_2);
        // Each base activity must pass the app-store wake-up to wakeup and mark any intent it
        // starts with the boolean extra openinstall_intent.
        for (Class<? extends Activity> type : Arrays.asList(Plain.class, Fragment.class, AppCompat.class)) {
            Activity activity = Robolectric.buildActivity(type, launch).create().start().get();
            AppHost.await(() -> WOKEN.containsKey(type));
            assertEquals("market", WOKEN.get(type).getChannel());
            activity.startActivityForResult(new Intent("next"), 1);
            assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("openinstall_intent", false));
        }
        // One wake-up stats report for each of the three activities.
        AppHost.await(() -> host.stub.requests("stats/wakeup").size() == 3);
    }

    @Test
    public void reportRegisterReachesTheBackend() {
        host.initAndWait();
        // Counts the scheduled-pool threads before the report, so the final await can check that
        // the register request leaves no extra pool thread running.
        long requestPools = requestPools();
        OpenInstall.reportRegister();
        AppHost.await(() -> host.stub.requests("stats/register").size() == 1);
        // The success log line shows that the stub's answer reached the register callback.
        AppHost.await(() -> ShadowLog.getLogsForTag("OpenInstall").stream().anyMatch(log -> log.msg.equals("reportRegister success")));
        AppHost.await(() -> requestPools() <= requestPools);
    }

    @Test
    public void reportRegisterSendsNothingWhenTheConfigTurnsItOff() {
        // The stub's config sends registerStats false, so reportRegister logs the disable message
        // and sends no request.
        host.stub.registerStats = false;
        host.initAndWait();
        OpenInstall.reportRegister();
        AppHost.await(() -> ShadowLog.getLogsForTag("OpenInstall").stream()
                .anyMatch(log -> log.msg.equals("reportRegister fail : RegisterStatsEnabled is disable")));
        assertTrue(host.stub.requests("stats/register").isEmpty());
    }

    @Test
    public void foregroundTimeReachesTheBackend() {
        host.initAndWait();
        // The activity stays in the foreground for 3 s of looper time before it stops. The stub
        // records one alive entry, whose second element is that 3.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.stop();
        SharedPreferences preferences = host.app.getSharedPreferences("FM_config", 0);
        // Waits until FM_last_time in FM_config is nonzero before checking the stub's entries.
        AppHost.await(() -> preferences.getLong("FM_last_time", 0) != 0);
        assertEquals(1, host.stub.aliveEntries.size());
        assertEquals(3, host.stub.aliveEntries.get(0)[1]);
        // No AliveLog.txt file remains in the files directory after the report.
        assertFalse(new File(host.app.getFilesDir(), "AliveLog.txt").exists());
    }

    @Test
    public void firstLaunchLastsUntilMarkedDone() {
        // Built directly, without OpenInstall.init, so the flag is read from a fresh client.
        OpenInstallClient client = new OpenInstallClient(host.app, AppHost.APP_KEY);
        assertTrue(client.isFirstLaunch());
        client.markFirstLaunchDone();
        assertFalse(client.isFirstLaunch());
        // Constructing the client starts the handshake, so the test waits for it to succeed before
        // the rule resets state.
        AppHost.awaitInit();
    }

    /** Live threads of the scheduled pools that requests run in. */
    private static long requestPools() {
        // Counts live threads that have any stack frame from ScheduledThreadPoolExecutor, whether
        // they are working or idle.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
    }

    /**
     * Runs getInstall with the given timeout and idles the looper until the listener has fired.
     */
    private static AppHost.Answer install(long timeoutMillis) {
        AppHost.Answer answer = new AppHost.Answer();
        OpenInstall.getInstall(answer, timeoutMillis);
        AppHost.await(() -> answer.done);
        return answer;
    }

    private static AppHost.Answer wakeUp(String link) {
        AppHost.Answer answer = new AppHost.Answer();
        OpenInstall.getWakeUp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), answer);
        AppHost.await(() -> answer.done);
        return answer;
    }
}
