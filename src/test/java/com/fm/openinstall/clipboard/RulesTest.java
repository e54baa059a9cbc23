/*
 * Robolectric tests of the lower-level rules that the features rest on: where the APK's
 * signing-block data comes from, when clipboard data still counts, how
 * InstallController.handleConfig merges and saves config, and how init behaves with a saved
 * success, failed answers and a timeout. They use AppHost's setup and call the members of
 * InstallController and ClipboardChecker directly.
 */
package com.fm.openinstall.clipboard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.data.InitState;
import com.fm.openinstall.model.Error;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules that the jobs rest on: APK data, clipboard expiry, config merging, init's states. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void apkSigningBlockComesFromTheBlockElseTheComment() throws Exception {
        byte[] value = "channel=web".getBytes(UTF_8);
        // 12 + 11 = 23 bytes: an 8-byte length of 4 + 11 = 15, the 4-byte id, then the 11 value
        // bytes.
        ByteBuffer pairs = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        pairs.putLong(4 + value.length).putInt(0x71777777).put(value);
        // 23 + 8 + 16 = 47. This counts the pairs, the trailing size field and the 16-byte magic,
        // but not the leading size field.
        long blockSize = pairs.capacity() + 8 + 16;
        // 8 + 47 + 22 = 77 bytes: the leading size field, the block, then a 22-byte EOCD.
        ByteBuffer signed = ByteBuffer.allocate((int) blockSize + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        signed.putLong(blockSize).put(pairs.array()).putLong(blockSize).put("APK Sig Block 42".getBytes(UTF_8));
        // 8 + 23 + 8 + 16 = 55: the central directory offset points just past the block's magic,
        // which is where the reader looks back for it.
        int centralDirOffset = signed.position();
        // 4 + 8 + 4 + 4 + 2 = 22: the signature, the zeroed disk and entry fields, a zero
        // directory size, the offset 55 and a zero comment length.
        signed.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirOffset).putShort((short) 0);
        // The result is URL-safe Base64 of exactly the pair bytes, in the same length, id and
        // value layout that getBlockBytes rebuilds.
        assertEquals(Base64.getUrlEncoder().encodeToString(pairs.array()), signingBlockOf(signed.array()));

        // A zip that has no signing block falls back to its EOCD comment, channel=qr.
        File zip = new File(host.app.getFilesDir(), "commented.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[64]);
            out.setComment("channel=qr");
        }
        assertEquals(Base64.getUrlEncoder().encodeToString("channel=qr".getBytes(UTF_8)),
                signingBlockOf(Files.readAllBytes(zip.toPath())));

        // Bytes with no EOCD give an empty string.
        assertEquals("", signingBlockOf("this file is no zip at all".getBytes(UTF_8)));
    }

    @Test
    public void clipboardDataCountsUntilItsExpiry() {
        ClipboardChecker checker = ClipboardChecker.getInstance(host.app);
        // 24 × 3600 × 1000 = 86,400,000, which fits in an int, unlike the 30-day value in
        // OpenInstallTest.
        long valid = System.currentTimeMillis() + 24 * 3600 * 1000;
        host.copyText(AppHost.clipContent("L", valid));
        assertTrue(checker.checkClipboard());
        // An expiry 1000 ms after the epoch is long past, so the same data no longer counts.
        host.copyText(AppHost.clipContent("L", 1000));
        assertFalse(checker.checkClipboard());
        // For an html clip, the data sits in the html part as plain text, not Base64, and the same
        // expiry rule applies to it.
        host.clipboard.setPrimaryClip(ClipData.newHtmlText(null, "x", "<b>" + AppHost.clipContent("L", valid) + "</b>"));
        assertTrue(checker.checkClipboard());
        host.clipboard.setPrimaryClip(ClipData.newHtmlText(null, "x", "<b>" + AppHost.clipContent("L", 1000) + "</b>"));
        assertFalse(checker.checkClipboard());
    }

    @Test
    public void handleConfigMergesAndSavesOnlyWhatChanged() throws Exception {
        InstallController controller = InstallController.getInstance();
        // Sets the fields that init would normally set, since handleConfig is called here without
        // init.
        controller.context = host.app;
        controller.appKey = AppHost.APP_KEY;
        SharedPreferences preferences = host.app.getSharedPreferences("FM_config", 0);
        // The first config is saved as given, and its installId id-1 is also written to
        // Installation/test-key on external storage.
        controller.handleConfig("{\"wakeupStats\":true,\"aliveInterval\":60,\"installId\":\"id-1\"}");
        assertEquals(controller.config.toJson(), preferences.getString("FM_config_data", null));
        File idFile = new File(Environment.getExternalStorageDirectory(), "Installation/" + AppHost.APP_KEY);
        assertEquals("id-1", new String(Files.readAllBytes(idFile.toPath()), UTF_8));

        // With the saved copy removed, a config that repeats wakeupStats true and brings an empty
        // installId changes nothing, so nothing is saved.
        preferences.edit().remove("FM_config_data").commit();
        controller.handleConfig("{\"wakeupStats\":true,\"installId\":\"\"}");
        assertNull(preferences.getString("FM_config_data", null));

        // Adding registerStats keeps the earlier wakeupStats, aliveInterval 60 and installId id-1,
        // and the merged config is saved.
        controller.handleConfig("{\"registerStats\":true}");
        assertTrue(controller.config.isRegisterStatsEnabled());
        assertTrue(controller.config.isWakeupStatsEnabled());
        assertEquals(Long.valueOf(60), controller.config.getAliveInterval());
        assertEquals("id-1", controller.config.getInstallId());
        assertEquals(controller.config.toJson(), preferences.getString("FM_config_data", null));
    }

    @Test
    public void aSavedSuccessSkipsTheHandshakeAndRestoresTheConfig() {
        // A stored SUCCESS code 2 and a stored config let init skip the handshake. Register stats
        // then go out with the saved installId, and the stub sees no init request.
        host.app.getSharedPreferences("FM_config", 0).edit()
                .putInt("FM_init_state", InitState.SUCCESS.getCode())
                .putString("FM_config_data", "{\"registerStats\":true,\"installId\":\"saved-id\"}")
                .commit();
        OpenInstall.init(host.app);
        OpenInstall.reportRegister();
        AppHost.await(() -> host.stub.requests("stats/register").size() == 1);
        assertEquals("saved-id", host.stub.requests("stats/register").get(0).form.get("installId"));
        assertTrue(host.stub.requests("init").isEmpty());
    }

    @Test
    public void initRetriesFailedAnswersUntilTheBackendAnswers() {
        // The stub fails the next two init answers, and init retries until the third succeeds,
        // which makes three requests.
        host.stub.failNext.set(2);
        host.initAndWait();
        assertEquals(3, host.stub.requests("init").size());
    }

    @Test
    public void aRequestPastItsTimeoutGetsTimeout() {
        // Every answer fails, so init never succeeds and getInstall's 1000 ms timeout ends the
        // call with TIMEOUT.
        host.stub.failNext.set(Integer.MAX_VALUE);
        OpenInstall.init(host.app);
        AppHost.Answer answer = new AppHost.Answer();
        OpenInstall.getInstall(answer, 1000);
        AppHost.await(() -> answer.done);
        assertEquals(Error.TIMEOUT, answer.error.getErrorCode());
        // Lets the stub answer again and waits for init, so the handshake is done before the rule
        // resets state.
        host.stub.failNext.set(0);
        AppHost.awaitInit();
    }

    private String signingBlockOf(byte[] file) throws Exception {
        File apk = new File(host.app.getFilesDir(), "test.apk");
        AppHost.write(apk, file);
        // Points the application's sourceDir at the written bytes, which getApkSigningBlock then
        // reads.
        host.app.getApplicationInfo().sourceDir = apk.getPath();
        return OpenInstallClient.getApkSigningBlock(host.app);
    }
}
