package com.dianping.alpaca.common.config;

import com.dianping.alpaca.common.constant.ConfigKey;

/**
 * One setting whose value changed in the settings file; the value is null when the key was removed.
 */
public class ConfigChangedEvent {
    private final ConfigKey key;
    private final String value;

    /**
     * ConfigurationWatch sends only keys from ConfigKey.values(), so its events never carry a null
     * key.
     */
    public ConfigChangedEvent(ConfigKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public ConfigKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
