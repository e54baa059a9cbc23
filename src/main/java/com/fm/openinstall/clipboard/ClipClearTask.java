/*
 * Runnable that blanks the clipboard only when it still holds channel data. It reads the first
 * clip item's HTML (on Jelly Bean and later) and its text, then runs them through
 * ClipboardChecker.parseClipData. It replaces the primary clip with an empty one when the parsed
 * type is non-zero, using the owning checker's ClipboardManager.
 */
package com.fm.openinstall.clipboard;

import android.content.ClipData;
import android.os.Build;

import com.fm.openinstall.data.ChannelInfo;

/**
 * Clip clear task.
 * 剪切板清除工作
 */
final class ClipClearTask implements Runnable {
    private ClipboardChecker owner;

    ClipClearTask(ClipboardChecker checker) {
        owner = checker;
    }

    @Override
    public final void run() {
        ClipData clipData = owner.clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                String pbHtml = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pbHtml = item.getHtmlText();
                }
                String pbText = item.getText() == null ? null : item.getText().toString();
                ChannelInfo channelInfo = ClipboardChecker.parseClipData(pbHtml, pbText);
                // Checked again when the task runs, so the clip is replaced only if parseClipData
                // assigns a type other than 0 at that moment.
                if (channelInfo.getType() != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData blank = ClipData.newHtmlText(null, null, null);
                        owner.clipboardManager.setPrimaryClip(blank);
                    } else {
                        owner.clipboardManager.setPrimaryClip(ClipData.newPlainText(null, null));
                    }
                }
            }
        }
    }
}
