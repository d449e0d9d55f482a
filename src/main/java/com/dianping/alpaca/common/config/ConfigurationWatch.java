package com.dianping.alpaca.common.config;

import com.dianping.alpaca.common.constant.ConfigKey;
import com.dianping.alpaca.common.utils.MonitorUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the settings file named by the system property "firewall.config" into the watched configs,
 * and re-reads it every few seconds to send each changed key to them.
 */
public class ConfigurationWatch {

    private static final String CONFIG_FILE_PROPERTY = "firewall.config";

    /**
     * A change to the file can take up to three seconds to apply.
     */
    private static final long WATCH_INTERVAL_MILLIS = 3000;

    private static ConfigurationWatch instance = new ConfigurationWatch();

    private final CopyOnWriteArrayList<DynamicConfigable> watchedConfigs = new CopyOnWriteArrayList<DynamicConfigable>();

    /**
     * The last snapshot, which reload compares against. It stays empty while init has not
     * succeeded, so the first reload then reports every key the file holds.
     */
    private Properties properties = new Properties();

    private Thread watchThread;

    private ConfigurationWatch() {
    }

    public static ConfigurationWatch getInstance() {
        return instance;
    }

    /**
     * Each config is kept once, however often it is added.
     */
    public void addWatchedConfig(DynamicConfigable config) {
        watchedConfigs.addIfAbsent(config);
    }

    /**
     * Gives each watched config its defaults with the file's values put over them; false when the
     * file can't be read or a config throws.
     */
    public synchronized boolean init() {
        try {
            Properties loaded = load();
            for (DynamicConfigable config : watchedConfigs) {
                Map<ConfigKey, Object> keyValueMap = new HashMap<ConfigKey, Object>();
                config.prepare(keyValueMap);
                // Replacing the value of an existing key doesn't change the map's structure, so
                // this loop is safe while putting.
                for (ConfigKey key : keyValueMap.keySet()) {
                    String value = loaded.getProperty(key.value());
                    if (value != null) {
                        keyValueMap.put(key, value);
                    }
                }
                config.init(keyValueMap);
            }
            // The snapshot is replaced only after every config took its values.
            properties = loaded;
            return true;
        } catch (Exception e) {
            MonitorUtils.traceError("Init firewall config failed.", e);
            return false;
        }
    }

    /**
     * Starts the watch thread once; true when it runs.
     */
    public synchronized boolean start() {
        if (watchThread == null) {
            watchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Sleeping first puts the first reload three seconds after start.
                            Thread.sleep(WATCH_INTERVAL_MILLIS);
                            reload();
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            MonitorUtils.traceError("Reload firewall config failed.", e);
                        }
                    }
                }
            });
            // Daemon, so it never keeps the JVM running.
            watchThread.setDaemon(true);
            watchThread.setName("Firewall config watch");
            watchThread.start();
        }
        return watchThread.isAlive();
    }

    /**
     * Ends the watch thread; a later start runs a new one.
     */
    public synchronized void stop() {
        if (watchThread != null) {
            watchThread.interrupt();
            // Cleared so a later start makes a new thread even while this one is still finishing.
            watchThread = null;
        }
    }

    /**
     * Sends a ConfigChangedEvent to every watched config for each key whose value changed; a
     * removed key gives null.
     */
    private synchronized void reload() throws Exception {
        Properties loaded = load();
        for (ConfigKey key : ConfigKey.values()) {
            String value = loaded.getProperty(key.value());
            if (Objects.equals(properties.getProperty(key.value()), value)) {
                continue;
            }
            MonitorUtils.logInfo("Firewall config changed: " + key.value());
            ConfigChangedEvent event = new ConfigChangedEvent(key, value);
            for (DynamicConfigable config : watchedConfigs) {
                try {
                    config.onConfigChanged(event);
                } catch (Exception e) {
                    MonitorUtils.traceError("Apply firewall config " + key.value() + " failed.", e);
                }
            }
        }
        // If load throws, the old snapshot stays and the next round compares against it again.
        properties = loaded;
    }

    private static Properties load() throws Exception {
        Properties loaded = new Properties();
        // An unset "firewall.config" property passes null, which throws, so init returns false.
        try (InputStream in = new FileInputStream(System.getProperty(CONFIG_FILE_PROPERTY))) {
            // Read as UTF-8. Properties.load on a raw stream would read ISO-8859-1.
            loaded.load(new InputStreamReader(in, "UTF-8"));
        }
        return loaded;
    }
}
