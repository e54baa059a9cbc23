/*
 * Detects and reads channel data placed on the system clipboard. checkClipboard looks for an
 * expiry marker in the first clip item's HTML or Base64-decoded text and reports whether the
 * timestamp after it is still in the future. When it finds an expired marker it schedules
 * ClipClearTask. readClipData and the static parseClipData turn the item into a ChannelInfo keyed
 * on a data marker. One process-wide instance shares its ClipboardManager and Handler with the
 * clear task.
 */
package com.fm.openinstall.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.fm.openinstall.OpenInstallClient;
import com.fm.openinstall.config.ClipConstants;
import com.fm.openinstall.data.ChannelInfo;

/**
 * Clipboard checker.
 * 剪切板检测器
 */
public class ClipboardChecker {

    private static volatile ClipboardChecker instance;

    ClipboardManager clipboardManager;


    private Handler handler;

    private Runnable clearTask = new ClipClearTask(this);


    private ClipboardChecker(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The no-argument Handler binds to the looper of the thread that builds the singleton, so
        // the first getInstance call needs a thread with a looper, and delayed clears run on that
        // thread.
        handler = new Handler();
    }

    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static ClipboardChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardChecker.class) {
                if (instance == null) {
                    instance = new ClipboardChecker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Check clipboard boolean.
     * 检测剪切板内容
     *
     * @return the boolean
     */
    public final boolean checkClipboard() {
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                String pbHtml = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pbHtml = item.getHtmlText();
                }
                String pbText = item.getText() == null ? null : item.getText().toString();
                // HTML is checked before text; a live marker in either returns true, and an
                // expired marker in each one schedules a clear, possibly twice.
                if (pbHtml != null && pbHtml.contains(ClipConstants.expiryTag)) {
                    if (isNotExpired(pbHtml)) {
                        return true;
                    }
                    scheduleClear();
                }
                if (pbText != null) {
                    pbText = OpenInstallClient.decodeBase64(pbText);
                    if (pbText.contains(ClipConstants.expiryTag)) {
                        if (isNotExpired(pbText)) {
                            return true;
                        }
                        scheduleClear();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Is not expired.
     * 检测剪切板内容是否过期
     * @param content the content
     * @return the boolean
     */
    private static boolean isNotExpired(String content) {
        long expiryTime = 0;
        try {
            // Expects the marker followed by digits and a hyphen. For marker + "5000-", startIndex
            // points past the marker, endIndex points at the hyphen, and expiryTime becomes 5000
            // ms after the epoch, which is already past. A missing hyphen or non-numeric text
            // throws, leaving expiryTime at 0, which counts as expired.
            int startIndex = content.indexOf(ClipConstants.expiryTag) + ClipConstants.expiryTag.length();
            int endIndex = content.indexOf("-", startIndex);
            String expiryTimeStr = content.substring(startIndex, endIndex);
            expiryTime = Long.parseLong(expiryTimeStr);
        } catch (Exception ignored) {
        }
        long currentTime = System.currentTimeMillis();
        return currentTime < expiryTime;
    }

    /**
     * Read clip data channel info.
     * 读取剪切板内容
     *
     * @return the channel info
     */
    public final ChannelInfo readClipData() {
        ChannelInfo channelInfo = new ChannelInfo();
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                String pbHtml = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pbHtml = item.getHtmlText();
                }
                String pbText = item.getText() == null ? null : item.getText().toString();
                channelInfo = parseClipData(pbHtml, pbText);
            }
        }
        return channelInfo;
    }

    /**
     * Schedule clear.
     * 剪切板数据等待清除
     */
    public final void scheduleClear() {
        // Runs ClipClearTask on the handler's thread after 2000 ms; posting again before it runs
        // queues a second run.
        handler.postDelayed(clearTask, 2000);
    }

    /**
     * Parse clip data channel info.
     * 解析剪切板内容
     *
     * @param pbHtml the pb html
     * @param pbText the pb text
     * @return the channel info
     */
    public static ChannelInfo parseClipData(String pbHtml, String pbText) {
        ChannelInfo channelInfo = new ChannelInfo();
        if (pbHtml != null && pbHtml.contains(ClipConstants.dataTag)) {
            channelInfo.setHtml(pbHtml);
            // When both HTML and decoded text carry the data marker, the text branch runs last, so
            // the type ends as 1 with both fields set.
            channelInfo.setType(2);
        }
        if (pbText != null && OpenInstallClient.decodeBase64(pbText).contains(ClipConstants.dataTag)) {
            channelInfo.setText(pbText);
            channelInfo.setType(1);
        }
        return channelInfo;
    }

}
