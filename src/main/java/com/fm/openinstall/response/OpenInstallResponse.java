/*
 * Result of one request, filled by setters or by the status-and-code constructor. The server
 * config and the response body are kept as unparsed strings.
 */
package com.fm.openinstall.response;

/**
 * 一次请求的结果：状态、码、信息、服务端配置与响应体
 */
public class OpenInstallResponse {
    /**
     * Null after the no-argument constructor until setStatus is called.
     */
    private ResponseStatus status;
    private int code;
    private String message;
    private String config;
    private String data;

    public OpenInstallResponse() {
    }

    /**
     * Leaves message, config and data null.
     */
    public OpenInstallResponse(ResponseStatus status, int code) {
        this.status = status;
        this.code = code;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
