package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.fm.openinstall.clipboard.ClipboardChecker;
import com.fm.openinstall.clipboard.InstallController;
import com.fm.openinstall.data.ChannelInfo;
import com.fm.openinstall.response.OpenInstallResponse;
import com.fm.openinstall.response.ResponseStatus;
import com.fm.openinstall.config.ClipConstants;
import com.fm.openinstall.log.Logger;
import com.fm.openinstall.apk.ApkSigningInfo;
import com.fm.openinstall.apk.SigningBlockPairs;
import com.fm.openinstall.apk.ZipEndRecord;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.Error;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * <p>
 * SDK 客户端：处理唤醒、采集设备信息并发送网络请求。
 * </p>
 */
public final class OpenInstallClient {
    private Context appContext;
    /**
     * 构造方法
     * @param context 上下文
     */
    public OpenInstallClient(Context context, String appKey) {
        this.appContext = context;
        InstallController.getInstance().init(appKey, context);
    }

    /**
     * 传入被唤醒时的intent，获取所带有的绑定数据
     * @param intent 被唤醒时的intent
     * @param listener 获取绑定数据回调
     */
    public final void decodeWakeUp(Intent intent, AppWakeUpListener listener) {
        Uri data = intent.getData();
        Logger.log("decodeWakeUp");
        dispatchWakeUp(data, null, listener);
    }

    /**
     * 获取应用宝传来的数据
     * @param listener 获取绑定数据回调
     */
    public final void decodeWakeUpFromYyb(AppWakeUpListener listener) {
        Logger.log("decodeWakeUpYYB");
        ChannelInfo clipData = ClipboardChecker.getInstance(appContext).readClipData();
        dispatchWakeUp(null, clipData, listener);
    }

    private void dispatchWakeUp(Uri uri, ChannelInfo channelInfo, AppWakeUpListener listener) {
        ClipboardChecker.getInstance(appContext).scheduleClear();
        InstallController.getInstance().wakeUp(uri, channelInfo, new WakeUpCallback(listener, uri));
    }



    /**
     * 检查intent是否需要进行唤醒处理
     * @param intent 检查的intent
     * @return 是否需要处理
     */
    public final boolean checkWakeUpIntent(Intent intent) {
        if (null == intent) {
            Logger.log("intent is null");
            return false;
        }
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            if (bundle.getBoolean("openinstall_intent", false)) {
                Logger.log("intent is inner");
                return false;
            }

            String platform = bundle.getString(ClipConstants.PLATFORM_KEY);
            if (null != platform && (ClipConstants.PLATFORM_VALUE_1.equalsIgnoreCase(platform)
                    || ClipConstants.PLATFORM_VALUE_2.equalsIgnoreCase(platform))) {
                Logger.log("check platform ok");
                return true;
            }
        }
        //排除是第三方通过intent导致的应用拉起
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();
        if (action != null && categories != null) {
            if (action.equals("android.intent.action.MAIN") && categories.contains("android.intent.category.LAUNCHER")) {
                Logger.log("launcher from other app");
                return false;
            }
        }
        //判断应用宝校验
        if(ClipboardChecker.getInstance(appContext).checkClipboard()) {
            Logger.log("check yyb true");
            return true;
        }
        Logger.log("check yyb false");
        return false;
    }

    /**
     * 检测app是否首次运行
     */
    public final boolean isFirstLaunch() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
        boolean isFirst = this.appContext.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getBoolean("FM_first", true);
        StrictMode.setThreadPolicy(oldPolicy);
        return isFirst;
    }

    public final void markFirstLaunchDone() {
        this.appContext.getSharedPreferences("FM_config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("FM_first", false)
                .apply();
    }


    /**
     * 获取Apk签名数据块
     */
    public static String getApkSigningBlock(Context context) {
        String result = "";
        String sourceDir = context.getApplicationInfo().sourceDir;
        FileChannel fileChannel = null;
        try {
            fileChannel = new RandomAccessFile(sourceDir, "r").getChannel();
            ApkSigningInfo signingInfo =
                    parseApkSigningInfo(fileChannel);
            if(signingInfo == null){
                return result;
            }
            byte[] signingBlock = signingInfo.getBlockBytes();
            if (signingBlock == null) {
                return result;
            }
            byte[] signing = Base64.encode(signingBlock, Base64.URL_SAFE | Base64.NO_WRAP);
            result = new String(signing, "UTF-8");
        } catch (FileNotFoundException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        } finally {
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * 获取app签名的sha1值
     */
    public static String getSignatureSha1(Context context) {
        String sig = null;
        try {
            PackageInfo pis = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = pis.signatures[0];
            byte[] cert = signature.toByteArray();

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(cert);
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String appendString = Integer.toHexString(0xFF & digest[i]).toUpperCase(Locale.US);
                if (appendString.length() == 1) hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String sigStr = hexString.toString();
            sig = sigStr.substring(0, sigStr.length()-1);
        } catch (NameNotFoundException e) {
            // do nothing
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        }
        return sig;
    }

    /**
     * 获取app的VersionCode
     */
    public static String getVersionCode(Context context) {
        String versionCode = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(pi.versionCode);
        } catch (NameNotFoundException e) {
            // do nothing
        }
        return versionCode;
    }

    /**
     * 获取application中指定的meta-data
     */
    public static String getMetaData(Context context, String key) {
        Object result = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != info) {
                if (info.metaData != null) {
                    result = info.metaData.get(key);
                }
            }
        } catch (NameNotFoundException e) {
            // do nothing
        }
        return result == null ? "" : String.valueOf(result);
    }

    /**
     * 获取设备的系统信息
     */
    public static Map getBuildInfo() {
        IdentityHashMap<String, String> result = new IdentityHashMap<>();
        try{
            result.put("model", Build.MODEL);
        } catch (Exception e){
            result.put("model","");
        }
        try{
            result.put("buildId", Build.ID);
        } catch (Exception e){
            result.put("buildId","");
        }
        try{
            result.put("buildDisplay", Build.DISPLAY);
        } catch (Exception e){
            result.put("buildDisplay","");
        }
        try{
            result.put("brand", Build.BRAND);
        } catch (Exception e){
            result.put("brand","");
        }
        putLocalIpAddress(result);
        return result;
    }

    private static void putLocalIpAddress(IdentityHashMap<String, String> result) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // IdentityHashMap 按引用区分 key，每个新实例可保存一个地址
                        result.put(new String("localIP"), inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
        }
    }

    /**
     * 获取设备的唯一标识信息
     */
    public static Map getDeviceIdentifiers(Context context) {
        Map<String, String> result = new HashMap<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            result.put("deviceId", tm.getDeviceId());
        } catch (SecurityException e) {
            result.put("deviceId", null);
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            result.put("macAddress", wm.getConnectionInfo().getMacAddress());
        } catch (SecurityException e) {
            result.put("macAddress", null);
        }
        result.put("serialNumber", Build.SERIAL);
        result.put("androidId", Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID));
        return result;
    }

    /**
     * 检测是否有可用的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context == null){
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo!= null && activeNetInfo.isConnectedOrConnecting()) {
            available = true;
        }
        return available;
    }

    public static OpenInstallResponse postFormData(String url, Map<String, String> params, Map<String, String> postData) {
        HttpsURLConnection urlConnection = null;
        OpenInstallResponse response = new OpenInstallResponse();
        try {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            urlConnection = openConnection(url + '?' + buildQueryString(params));
            urlConnection.connect();
            String postString = buildQueryString(postData);
            if (!TextUtils.isEmpty(postString)) {
                OutputStream out = urlConnection.getOutputStream();
                out.write(postString.getBytes("UTF-8"));
                out.close();
            }
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                String json = readStream(is);
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("config") && !jsonObject.isNull("config")) {
                    response.setConfig(jsonObject.optString("config"));
                }
                int responseCode = jsonObject.optInt("code", Error.REQUEST_ERROR);
                if (responseCode == 0) {
                    //success
                    response.setStatus(ResponseStatus.SUCCESS);
                    response.setCode(0);
                    if (jsonObject.has("body") && !jsonObject.isNull("body")) {
                        response.setData(jsonObject.optString("body"));
                    }
                    if (jsonObject.has("msg") && !jsonObject.isNull("msg")) {
                        response.setMessage(jsonObject.optString("msg"));
                    }
                } else {
                    //error
                    response.setStatus(ResponseStatus.ERROR);
                    response.setCode(Error.REQUEST_ERROR);
                    response.setMessage(responseCode + " : " + jsonObject.optString("msg"));
                }
            }else {
                //error
                int errorCode = urlConnection.getResponseCode();
                String errorMessage = readStream(urlConnection.getErrorStream());
                response.setStatus(ResponseStatus.FAIL);
                response.setCode(Error.REQUEST_FAIL);
                response.setMessage(errorCode + " : "+ errorMessage);
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setCode(Error.REQUEST_FAIL);
            response.setMessage(e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    public static OpenInstallResponse postPlainText(String url, Map<String, String> params, String postData) {
        HttpsURLConnection urlConnection = null;
        OpenInstallResponse response = new OpenInstallResponse();
        try {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            urlConnection = openConnection(url + '?' + buildQueryString(params));
            urlConnection.setRequestProperty("Content-type", "text/plain;charset=utf-8");
            urlConnection.setRequestProperty("Content-length", String.valueOf(postData.getBytes("UTF-8").length));
            urlConnection.connect();
            if (!TextUtils.isEmpty(postData)) {
                OutputStream out = urlConnection.getOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.close();
            }
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                String json = readStream(is);
                JSONObject jsonObject = new JSONObject(json);
                int responseCode = jsonObject.optInt("code", Error.REQUEST_ERROR);
                if (jsonObject.has("config") && !jsonObject.isNull("config")) {
                    response.setConfig(jsonObject.optString("config"));
                }
                if (responseCode == 0) {
                    //success
                    response.setStatus(ResponseStatus.SUCCESS);
                    response.setCode(0);
                    if (jsonObject.has("body") && !jsonObject.isNull("body")) {
                        response.setData(jsonObject.optString("body"));
                    }
                    if (jsonObject.has("msg") && !jsonObject.isNull("msg")) {
                        response.setMessage(jsonObject.optString("msg"));
                    }
                } else {
                    response.setStatus(ResponseStatus.ERROR);
                    response.setCode(Error.REQUEST_ERROR);
                    response.setMessage(responseCode + " : " + jsonObject.optString("msg"));
                }
            }else {
                //error
                int errorCode = urlConnection.getResponseCode();
                String errorMessage = readStream(urlConnection.getErrorStream());
                response.setStatus(ResponseStatus.FAIL);
                response.setCode(Error.REQUEST_FAIL);
                response.setMessage(errorCode + " : "+ errorMessage);
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setCode(Error.REQUEST_FAIL);
            response.setMessage(e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private static HttpsURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(10000);
        return urlConnection;
    }

    private static String buildQueryString(Map<String, String> map) throws UnsupportedEncodingException {
        if (null == map) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            builder.append(URLEncoder.encode(entry.getKey(), "utf-8"))
                    .append("=")
                    .append(URLEncoder.encode(null != entry.getValue() ? entry.getValue() : "", "utf-8"))
                    .append("&");
        }
        String result = builder.toString();
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    public static void saveSetting(Context context, String key, String value) {
        context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSetting(Context context, String key) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitDiskReads().build());
        String setting = context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getString(key, null);
        StrictMode.setThreadPolicy(oldPolicy);
        return setting;
    }

    public static String decodeBase64(String code) {
        try {
            byte[] decoded = Base64.decode(code, Base64.URL_SAFE);
            return new String(decoded, Charset.forName("UTF-8"));
        } catch (Exception e) {
            // do nothing
            return "";
        }
    }

    private static int readFully(FileChannel channel, long position, byte[] buffer, int offset, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(buffer, offset, length);
        int pos = 0;
        while (pos < length) {
            int read = channel.read(buf, position + pos);
            if (read == -1) {
                break;
            }
            pos += read;
        }
        return pos;
    }

    private static ApkSigningInfo parseApkSigningInfo(FileChannel apkChannel) throws IOException {
        final int ZIP_EOCD_MIN_LEN = 22;
        final int UINT16_MAX_VALUE = 0xffff;
        final int BUF_SIZE = ZIP_EOCD_MIN_LEN + UINT16_MAX_VALUE;
        final int CONTENT_ENTRY_MIN_LEN = 106;
        ZipEndRecord eocd = null;
        long apkCentralDirOffset = 0;
        final byte[] buf = new byte[CONTENT_ENTRY_MIN_LEN + ZIP_EOCD_MIN_LEN];
        long fileSize = apkChannel.size();
        if(fileSize < ZIP_EOCD_MIN_LEN){
            return null;
        }
        long bufReadStart = (fileSize > BUF_SIZE ? (fileSize - BUF_SIZE) : 0) - CONTENT_ENTRY_MIN_LEN;
        for (long start = fileSize - buf.length; start >= bufReadStart; start -= CONTENT_ENTRY_MIN_LEN) {
            int readOffset = 0;
            if (start < 0) {
                readOffset = (int) -start;
                Arrays.fill(buf, 0, readOffset, (byte)0);
            }
            readFully(apkChannel, start < 0 ? 0 : start, buf, readOffset, buf.length - readOffset);

            for (int i = CONTENT_ENTRY_MIN_LEN; i >= 0; i--) {
                if (buf[i] == 'P'
                        && buf[i + 1] == 'K'
                        && buf[i + 2] == '\u0005'
                        && buf[i + 3] == '\u0006') {
                    int len = readShortAt(buf, i + ZIP_EOCD_MIN_LEN - 2, ByteOrder.LITTLE_ENDIAN) & UINT16_MAX_VALUE;
                    long candidateCommentStartOffset = start + i + ZIP_EOCD_MIN_LEN + len;
                    if (candidateCommentStartOffset == fileSize) {
                        eocd = new ZipEndRecord();
                        eocd.eocdOffset = start + i;
                        //eocd.diskNum
                        readShortAt(buf, i + 4, ByteOrder.LITTLE_ENDIAN);
                        //eocd.centralDirStartDiskNum
                        readShortAt(buf, i + 6, ByteOrder.LITTLE_ENDIAN);
                        //eocd.centralDirRecordsOnThisDisk
                        readShortAt(buf, i + 8, ByteOrder.LITTLE_ENDIAN);
                        //eocd.totalCentralDirRecords
                        readShortAt(buf, i + 10, ByteOrder.LITTLE_ENDIAN);
                        //eocd.centralDirSize
                        readIntAt(buf, i + 12, ByteOrder.LITTLE_ENDIAN);
                        //centralDirOffset
                        eocd.centralDirOffset = readIntAt(buf, i + 16, ByteOrder.LITTLE_ENDIAN) & 0xFFFFFFFFL;

                        if (len > 0) {
                            //eocd.comment
                            eocd.comment = new byte[len];
                            readFully(apkChannel, eocd.eocdOffset + ZIP_EOCD_MIN_LEN, eocd.comment, 0, len);
                        }
                        //找到最后一个就行，一般情况下值找到一个
                        break;
                    }
                }
            }
            if (eocd != null) {
                break;
            }
        }
        if (eocd == null) {
            return null;
        }
        apkCentralDirOffset = eocd.centralDirOffset;
        if (apkCentralDirOffset < 32) {
            return new ApkSigningInfo(eocd);
        }
        //检查 magic
        final long SIGN_MAGIC_HI_VALUE = 2334950737559900225L;
        final long SIGN_MAGIC_LO_VALUE = 3617552046287187010L;
        final int SIGN_MAGIC_LEN = 24;
        byte[] magicBuf = new byte[SIGN_MAGIC_LEN];
        readFully(apkChannel, apkCentralDirOffset - SIGN_MAGIC_LEN, magicBuf, 0, SIGN_MAGIC_LEN);
        long pairsLen = readLongAt(magicBuf, 0, ByteOrder.LITTLE_ENDIAN);
        long magicHi = readLongAt(magicBuf, 8, ByteOrder.LITTLE_ENDIAN);
        long magicLo = readLongAt(magicBuf, 16, ByteOrder.LITTLE_ENDIAN);
        if(magicHi == SIGN_MAGIC_HI_VALUE && magicLo == SIGN_MAGIC_LO_VALUE){
            int pairsIntLen = (int) (8 + pairsLen);
            long startOffset = apkCentralDirOffset - pairsIntLen;
            //校验有效性
            if (pairsIntLen < 32 || startOffset < 0) {
                return new ApkSigningInfo(eocd);
            }

            {
                final long CHUNK_SIZE_LIMIT = 1024*1024*20;
                if (pairsIntLen > CHUNK_SIZE_LIMIT) {
                    return new ApkSigningInfo(eocd);
                }
            }

            ByteBuffer pairsBuf = ByteBuffer.allocate(pairsIntLen - 24);
            pairsBuf.order(ByteOrder.LITTLE_ENDIAN);
            //read
            long readPosition = startOffset;
            int bytesRead = 0;
            while (pairsBuf.hasRemaining()) {
                int len = apkChannel.read(pairsBuf, readPosition);
                if (len == -1) {
                    break;
                }
                readPosition += len;
                bytesRead += len;
            }
            if (bytesRead != pairsBuf.capacity()) {
                //读取不完整
                return new ApkSigningInfo(eocd);
            }
            pairsBuf.flip();
            if (pairsBuf.getLong() != pairsLen) {
                return new ApkSigningInfo(eocd);
            }
            SigningBlockPairs schemes = new SigningBlockPairs();
            while (pairsBuf.hasRemaining()) {
                long pairLen = pairsBuf.getLong();
                final int SIGN_ID_LEN = 4;
                int schemeId = pairsBuf.getInt();
                byte[] scheme = new byte[(int) (pairLen - SIGN_ID_LEN)];
                pairsBuf.get(scheme, 0, scheme.length);
                schemes.addPair(schemeId, scheme);
            }
            return new ApkSigningInfo(startOffset, schemes, eocd);
        }
        return new ApkSigningInfo(eocd);
    }


    private static int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
        return ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    private static short bytesToShort(byte b1, byte b0) {
        return (short) ((b1 << 8) | (b0 & 0xff));
    }
    private static long bytesToLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        return (long) bytesToInt(b7, b6, b5, b4) << 32 | (bytesToInt(b3, b2, b1, b0) & 0xFFFFFFFFL);
    }
    private static int readIntAt(byte[] buffer, int offset, ByteOrder byteOrder){
        if(byteOrder == ByteOrder.LITTLE_ENDIAN){
            return bytesToInt(buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]);
        }
        return bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
    }
    private static short readShortAt(byte[] buffer, int offset, ByteOrder byteOrder){
        if(byteOrder == ByteOrder.LITTLE_ENDIAN){
            return bytesToShort(buffer[offset + 1], buffer[offset]);
        }
        return bytesToShort(buffer[offset], buffer[offset + 1]);
    }

    private static long readLongAt(byte[] buffer, int offset, ByteOrder byteOrder){
        if(byteOrder == ByteOrder.LITTLE_ENDIAN){
            return bytesToLong(buffer[offset + 7], buffer[offset + 6], buffer[offset + 5], buffer[offset + 4], buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]);
        }
        return bytesToLong(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3], buffer[offset + 4], buffer[offset + 5], buffer[offset + 6], buffer[offset + 7]);
    }
}
