package com.dianping.alpaca.common.config;

import com.dianping.alpaca.common.constant.ConfigKey;

import java.util.Map;

/**
 * A holder of settings that ConfigurationWatch loads at start and keeps current while running.
 */
public interface DynamicConfigable {

    /**
     * Puts the built-in default of every key this config reads.
     */
    void prepare(Map<ConfigKey, Object> keyDefaultValueMap);

    /**
     * Takes the defaults from prepare, with the values of the settings file put over them.
     */
    void init(Map<ConfigKey, Object> keyValueMap);

    /**
     * Called for every changed key, including keys this config doesn't read. The value is null
     * when the key was removed.
     */
    void onConfigChanged(ConfigChangedEvent event);
}
