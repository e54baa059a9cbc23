package com.fm.openinstall.config;

/**
 * 剪切板与应用商店拉起的约定。
 * 剪切板数据：dataTag + 链接标识 + expiryTag + 过期时间（毫秒）+ "-"，
 * 文本部分为其 URL-safe Base64，html 部分为原文。
 */
public final class ClipConstants {
    /** 应用商店拉起应用时，以此 intent extra 标明自己 */
    public static final String PLATFORM_KEY = "launch_platform";
    /**
     * The tests accept either value as a store launch, one value in each test.
     */
    public static final String PLATFORM_VALUE_1 = "yyb";
    public static final String PLATFORM_VALUE_2 = "myapp";
    /** 标记剪切板中的唤醒数据 */
    public static final String dataTag = "#fmdata#";
    /** 其后为过期时间（毫秒）及 "-" */
    public static final String expiryTag = "#fmexpire#";

    private ClipConstants() {
    }
}
