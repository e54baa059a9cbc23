/*
 * Keeps an installation identifier in a file under an "Installation" folder on external storage,
 * mirrored in the static cachedId. Every method is synchronized on the class and loosens the
 * calling thread's StrictMode policy to allow disk reads and writes, restoring the previous policy
 * afterwards. saveInstallationId updates both the cache and the file. readInstallationId reads the
 * file once and then serves the cache, and preloadFile reads the file without keeping the result.
 */
package com.fm.openinstall.clipboard;

import android.os.Environment;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class InstallationStorage {

    /**
     * Null means not loaded yet; once a read succeeds, the file is not read again even if it later
     * changes on disk.
     */
    private static String cachedId = null;

    public synchronized static void preloadFile(String fileName) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            File installation = new File(sdcard.getAbsolutePath() + "/Installation", fileName);
            readFile(installation);
        }
        StrictMode.setThreadPolicy(oldPolicy);
    }

    public synchronized static String readInstallationId(String fileName) {
        if (cachedId == null) {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
            // If external storage is not mounted, cachedId stays null and null is returned, so a
            // later call tries again.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdcard = Environment.getExternalStorageDirectory();
                File installation = new File(sdcard.getAbsolutePath() + "/Installation", fileName);
                try {
                    // A missing or unreadable file makes readFile return an empty string, which is
                    // cached like any other value.
                    cachedId = readFile(installation);
                } catch (Exception e) {
                    // ignore
                    return null;
                }
            }
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return cachedId;
    }

    public synchronized static void saveInstallationId(String fileName, String id) {
        // The cache is set before the write, so readInstallationId returns the new id even if
        // writing the file fails.
        cachedId = id;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();
            try {
                File installation = new File(sdcard.getAbsolutePath() + "/Installation", fileName);
                File dir = installation.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(installation);
                    // The bytes use the platform default charset, matching new String(bytes) in
                    // readFile.
                    out.write(id.getBytes());
                } catch (IOException e) {
                    // ignore
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        StrictMode.setThreadPolicy(oldPolicy);
    }

    private static String readFile(File file) {
        RandomAccessFile f = null;
        byte[] bytes = new byte[]{};
        try {
            f = new RandomAccessFile(file, "r");
            // The whole file is read into one array sized from its length.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return new String(bytes);
    }
}
