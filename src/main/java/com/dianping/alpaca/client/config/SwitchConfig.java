/*
 * Holds the process-wide on/off flags of the request filter in one shared instance, read by
 * request handling on any thread, which is why every flag is volatile. The four config-backed
 * flags change through onConfigChanged or init, both of which go through propertySet, and prepare
 * supplies a "false" default for each of their keys. The running flag changes only through start
 * and stop, while enable can also be flipped directly by enable and disable. dump reports all five
 * flags under their config key names, plus "running".
 */
package com.dianping.alpaca.client.config;

import com.dianping.alpaca.common.Dumpable;
import com.dianping.alpaca.common.config.ConfigChangedEvent;
import com.dianping.alpaca.common.config.DynamicConfigable;
import com.dianping.alpaca.common.constant.ConfigKey;

import java.util.Map;

public class SwitchConfig implements Dumpable, DynamicConfigable {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares these flags.
     */
    private static SwitchConfig instance = new SwitchConfig();

    private SwitchConfig() {
    }

    public static SwitchConfig getInstance() {
        return instance;
    }

    private volatile boolean running          = false;
    private volatile boolean enable           = false;
    private volatile boolean pushBlockEvent   = false;
    private volatile boolean mount            = false;
    private volatile boolean blockByVid            = false;

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return enable;
    }

    /**
     * Blocking needs both flags, so calling enable() before start() still yields false until
     * start() runs, and stop() turns blocking off without touching enable.
     */
    public boolean blockFunctionEnabled() {
        return running && enable;
    }

    public void enable() {
        this.enable = true;
    }

    public void disable() {
        this.enable = false;
    }

    public void stop() {
        this.running = false;
    }

    public void start() {
        this.running = true;
    }

    public boolean blockByVid(){
        return blockByVid;
    }
    public boolean needPushBlockEvent() {
        return pushBlockEvent;
    }

    public boolean mounted() {
        return mount;
    }

    @Override
    public void dump(Map<String, Object> statsInfo) {
        if (statsInfo != null) {
            statsInfo.put(ConfigKey.SWITCH_FILTER_ENABLE.value(), enable);
            statsInfo.put("running", running);
            statsInfo.put(ConfigKey.SWITCH_FILTER_PUSH_BLOCK_EVENT.value(), pushBlockEvent);
            statsInfo.put(ConfigKey.SWITCH_FILTER_MOUNT.value(), mount);
            statsInfo.put(ConfigKey.SWITCH_FILTER_BLOCKBYVID.value(), blockByVid);
        }
    }

    @Override
    public void onConfigChanged(ConfigChangedEvent event) {
        if (event == null) {
            return;
        }

        propertySet(event.getKey(), event.getValue());
    }

    /**
     * Each recognised key sets exactly one flag: a value equal to "true" in any letter case sets
     * it, and any other value, null included, clears it. A key outside these four leaves every
     * flag unchanged.
     */
    private void propertySet(ConfigKey key, String value) {
        if (ConfigKey.SWITCH_FILTER_ENABLE.equals(key)) {
            if ("true".equalsIgnoreCase(value)) {
                enable = true;
            } else {
                enable = false;
            }
        }

        if (ConfigKey.SWITCH_FILTER_PUSH_BLOCK_EVENT.equals(key)) {
            if ("true".equalsIgnoreCase(value)) {
                pushBlockEvent = true;
            } else {
                pushBlockEvent = false;
            }
        }
        if (ConfigKey.SWITCH_FILTER_MOUNT.equals(key)) {
            if ("true".equalsIgnoreCase(value)) {
                mount = true;
            } else {
                mount = false;
            }
        }
        if (ConfigKey.SWITCH_FILTER_BLOCKBYVID.equals(key)) {
            if ("true".equalsIgnoreCase(value)) {
                blockByVid = true;
            } else {
                blockByVid = false;
            }
        }
    }

    @Override
    public void init(Map<ConfigKey, Object> keyValueMap) {
        if (keyValueMap != null) {
            for (Map.Entry<ConfigKey, Object> entry : keyValueMap.entrySet()) {
                // Values are cast to String, so a non-String value here throws ClassCastException;
                // the defaults from prepare are Strings, which keeps this cast valid for them.
                propertySet(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    @Override
    public void prepare(Map<ConfigKey, Object> keyDefaultValueMap) {
        if (keyDefaultValueMap != null) {
            keyDefaultValueMap.put(ConfigKey.SWITCH_FILTER_ENABLE, "false");
            keyDefaultValueMap.put(ConfigKey.SWITCH_FILTER_PUSH_BLOCK_EVENT, "false");
            keyDefaultValueMap.put(ConfigKey.SWITCH_FILTER_MOUNT, "false");
            keyDefaultValueMap.put(ConfigKey.SWITCH_FILTER_BLOCKBYVID, "false");
        }
    }
}
