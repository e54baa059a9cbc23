/*
 * Error value handed to listeners: a code and a message, set once by the constructor and only read
 * afterwards.
 */
package com.fm.openinstall.model;

/**
 * 错误码与错误信息；0 和 1 是成功响应的码，错误码都为负数
 */
public class Error {
    /**
     * The codes run from -1 to -7 with no gaps, so a new kind needs a negative value that is not
     * yet used.
     */
    public static final int REQUEST_ERROR = -1;
    public static final int REQUEST_FAIL = -2;
    public static final int INIT_ERROR = -3;
    public static final int INIT_FAIL = -4;
    public static final int STATS_DISABLE = -5;
    public static final int NETWORK_NULL = -6;
    public static final int TIMEOUT = -7;

    private int errorCode;
    private String errorMsg;

    public Error(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
