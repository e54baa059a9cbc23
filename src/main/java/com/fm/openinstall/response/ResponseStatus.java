package com.fm.openinstall.response;

/**
 * SUCCESS：服务端处理成功；ERROR：服务端拒绝；FAIL：请求未完成（网络或 HTTP 错误）
 */
public enum ResponseStatus {
    /**
     * Only FAIL means the request itself did not complete.
     */
    SUCCESS, ERROR, FAIL
}
