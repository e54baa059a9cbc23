/*
 * Lists the init states, each with the int code that is stored under FM_init_state and a short
 * text description.
 */
package com.fm.openinstall.data;

/**
 * 初始化状态，code 保存于 FM_init_state
 */
public enum InitState {
    NONE(0, "none"),
    INITIALIZING(1, "initializing"),
    SUCCESS(2, "success"),
    FAILED(3, "failed"),
    ERROR(4, "error");

    private final int code;
    private final String description;

    InitState(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An unknown code gives NONE.
     */
    public static InitState fromCode(int code) {
        // Linear scan over the five states. For example, code 2 gives SUCCESS, while 7 or -1
        // matches nothing and falls through to NONE.
        for (InitState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return NONE;
    }
}
