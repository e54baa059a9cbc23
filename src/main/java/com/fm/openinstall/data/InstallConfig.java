/*
 * Server config whose fields are boxed, so a key the server left out stays null and can be told
 * apart from false or 0. fromJson sets only the keys that are present, toJson writes only the
 * fields that are non-null, and the is...Enabled checks treat null the same as false.
 */
package com.fm.openinstall.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端下发的配置，保存于 FM_config_data；未下发的字段为 null
 */
public class InstallConfig {
    /**
     * Each of the three flags is null when its key is missing, true or false when the server sent
     * it.
     */
    private Boolean wakeupStats;
    private Boolean aliveStats;
    private Boolean registerStats;
    /** 存活数据上报间隔（秒） */
    private Long aliveInterval;
    private String installId;

    public Boolean getWakeupStats() {
        return wakeupStats;
    }

    public void setWakeupStats(Boolean wakeupStats) {
        this.wakeupStats = wakeupStats;
    }

    public Boolean getAliveStats() {
        return aliveStats;
    }

    public void setAliveStats(Boolean aliveStats) {
        this.aliveStats = aliveStats;
    }

    public Boolean getRegisterStats() {
        return registerStats;
    }

    public void setRegisterStats(Boolean registerStats) {
        this.registerStats = registerStats;
    }

    public Long getAliveInterval() {
        return aliveInterval;
    }

    public void setAliveInterval(Long aliveInterval) {
        this.aliveInterval = aliveInterval;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    /**
     * Boolean.TRUE.equals avoids unboxing a null, so both null and false give false.
     */
    public boolean isWakeupStatsEnabled() {
        return Boolean.TRUE.equals(wakeupStats);
    }

    public boolean isAliveStatsEnabled() {
        return Boolean.TRUE.equals(aliveStats);
    }

    public boolean isRegisterStatsEnabled() {
        return Boolean.TRUE.equals(registerStats);
    }

    public static InstallConfig fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        InstallConfig config = new InstallConfig();
        // Each key is read only if present. A value that getBoolean, getLong or getString cannot
        // convert throws JSONException, and no partial config is returned.
        if (object.has("wakeupStats")) {
            config.wakeupStats = object.getBoolean("wakeupStats");
        }
        if (object.has("aliveStats")) {
            config.aliveStats = object.getBoolean("aliveStats");
        }
        if (object.has("registerStats")) {
            config.registerStats = object.getBoolean("registerStats");
        }
        if (object.has("aliveInterval")) {
            config.aliveInterval = object.getLong("aliveInterval");
        }
        if (object.has("installId")) {
            config.installId = object.getString("installId");
        }
        return config;
    }

    /**
     * putOpt leaves out null fields. For example, a config with only aliveInterval 60 set becomes
     * {"aliveInterval":60}, and fromJson reads that back with the other four fields null.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("wakeupStats", wakeupStats);
            object.putOpt("aliveStats", aliveStats);
            object.putOpt("registerStats", registerStats);
            object.putOpt("aliveInterval", aliveInterval);
            object.putOpt("installId", installId);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }
}
