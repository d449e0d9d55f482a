/*
 * Holds the client's own paths, the firewall server's root and paths, the external validation URL,
 * and the heartbeat switch and interval in one shared instance. ConfigurationWatch calls prepare
 * to collect the defaults, then init with the file's values laid over them, then onConfigChanged
 * for each later change. The last two both go through propertySet, which trims text and falls back
 * to the per-key default. Every field is replaced by a single volatile write, so readers see
 * either the old value or the new one.
 */
package com.dianping.alpaca.common.config;

import com.dianping.alpaca.common.constant.ConfigKey;
import com.dianping.alpaca.common.utils.StringUtils;

import java.util.Map;

/**
 * Process-wide URLs of this client and of the firewall server, and the heartbeat settings; a null
 * or blank value brings back the built-in default.
 */
public class CommonConfig implements DynamicConfigable {

    /**
     * The instance is built before the DEFAULT_ constants in text order. That works only because
     * they are compile-time constants inlined into the field initializers; a computed default
     * declared below this line would still be null when the instance is made.
     */
    private static CommonConfig instance = new CommonConfig();

    private static final String DEFAULT_EXTERNAL_VALIDATE_URL = "http://127.0.0.1:8090/captcha?ip=";
    private static final String DEFAULT_CLIENT_VALIDATE_CODE_URL = "/deny.code";
    private static final String DEFAULT_CLIENT_STATUS_URL = "/firewall/status";
    private static final String DEFAULT_CLIENT_ENABLE_URL = "/firewall/enable";
    private static final String DEFAULT_CLIENT_DISABLE_URL = "/firewall/disable";
    private static final String DEFAULT_SERVER_ROOT = "http://127.0.0.1:8090";
    private static final String DEFAULT_SERVER_HEARTBEAT_URL = "/heartbeat";
    private static final String DEFAULT_SERVER_BLOCK_EVENT_URL = "/blockEvent";
    private static final String DEFAULT_SERVER_RELEASE_URL = "/release";
    private static final String DEFAULT_CLIENT_HEARTBEAT_ENABLE = "false";
    private static final int DEFAULT_CLIENT_HEARTBEAT_INTERVAL = 60;

    private CommonConfig() {
    }

    public static CommonConfig getInstance() {
        return instance;
    }

    /**
     * Volatile so a change made by a config event is seen at once by request threads.
     */
    private volatile String externalValidateUrl = DEFAULT_EXTERNAL_VALIDATE_URL;
    private volatile String clientValidateCodeUrl = DEFAULT_CLIENT_VALIDATE_CODE_URL;
    private volatile String clientStatusUrl = DEFAULT_CLIENT_STATUS_URL;
    private volatile String clientEnableUrl = DEFAULT_CLIENT_ENABLE_URL;
    private volatile String clientDisableUrl = DEFAULT_CLIENT_DISABLE_URL;
    private volatile String serverRoot = DEFAULT_SERVER_ROOT;
    private volatile String serverHeartbeatUrl = DEFAULT_SERVER_HEARTBEAT_URL;
    private volatile String serverBlockEventUrl = DEFAULT_SERVER_BLOCK_EVENT_URL;
    private volatile String serverReleaseUrl = DEFAULT_SERVER_RELEASE_URL;
    /**
     * Starts false to match DEFAULT_CLIENT_HEARTBEAT_ENABLE; change both together.
     */
    private volatile boolean clientHeartbeatEnable = false;
    private volatile int clientHeartbeatInterval = DEFAULT_CLIENT_HEARTBEAT_INTERVAL;

    public String getExternalValidateUrl() {
        return externalValidateUrl;
    }

    public String getClientValidateCodeUrl() {
        return clientValidateCodeUrl;
    }

    public String getClientStatusUrl() {
        return clientStatusUrl;
    }

    public String getClientEnableUrl() {
        return clientEnableUrl;
    }

    public String getClientDisableUrl() {
        return clientDisableUrl;
    }

    public String getServerRoot() {
        return serverRoot;
    }

    public String getServerHeartbeatUrl() {
        return serverHeartbeatUrl;
    }

    public String getServerBlockEventUrl() {
        return serverBlockEventUrl;
    }

    public String getServerReleaseUrl() {
        return serverReleaseUrl;
    }

    public boolean isClientHeartbeatEnable() {
        return clientHeartbeatEnable;
    }

    /**
     * Seconds between two heartbeats.
     */
    public int getClientHeartbeatInterval() {
        return clientHeartbeatInterval;
    }

    @Override
    public void onConfigChanged(ConfigChangedEvent event) {
        // A null event is ignored.
        if (event == null) {
            return;
        }

        propertySet(event.getKey(), event.getValue());
    }

    /**
     * Keys not listed here are ignored.
     */
    private void propertySet(ConfigKey key, String value) {
        // A null key would throw NullPointerException at this switch; keys of other groups fall to
        // default and change nothing.
        switch (key) {
            case COMMON_EXTERNAL_VALIDATE_URL:
                // Each URL key keeps its own default, so clearing one setting restores only that
                // value.
                externalValidateUrl = valueOrDefault(value, DEFAULT_EXTERNAL_VALIDATE_URL);
                break;
            case COMMON_CLIENT_VALIDATE_CODE_URL:
                clientValidateCodeUrl = valueOrDefault(value, DEFAULT_CLIENT_VALIDATE_CODE_URL);
                break;
            case COMMON_CLIENT_STATUS_URL:
                clientStatusUrl = valueOrDefault(value, DEFAULT_CLIENT_STATUS_URL);
                break;
            case COMMON_CLIENT_ENABLE_URL:
                clientEnableUrl = valueOrDefault(value, DEFAULT_CLIENT_ENABLE_URL);
                break;
            case COMMON_CLIENT_DISABLE_URL:
                clientDisableUrl = valueOrDefault(value, DEFAULT_CLIENT_DISABLE_URL);
                break;
            case COMMON_SERVER_ROOT:
                serverRoot = valueOrDefault(value, DEFAULT_SERVER_ROOT);
                break;
            case COMMON_SERVER_HEARTBEAT_URL:
                serverHeartbeatUrl = valueOrDefault(value, DEFAULT_SERVER_HEARTBEAT_URL);
                break;
            case COMMON_SERVER_BLOCK_EVENT_URL:
                serverBlockEventUrl = valueOrDefault(value, DEFAULT_SERVER_BLOCK_EVENT_URL);
                break;
            case COMMON_SERVER_RELEASE_URL:
                serverReleaseUrl = valueOrDefault(value, DEFAULT_SERVER_RELEASE_URL);
                break;
            case COMMON_CLIENT_HEARTBEAT_ENABLE:
                // A blank value gives "false". Only "true" in any case, such as "TRUE", enables
                // the heartbeat, while "yes" or "1" disable it.
                clientHeartbeatEnable = "true".equalsIgnoreCase(valueOrDefault(value, DEFAULT_CLIENT_HEARTBEAT_ENABLE));
                break;
            case COMMON_CLIENT_HEARTBEAT_INTERVAL:
                // Text that is not a positive number gives the default.
                int interval = value != null && value.trim().matches("\\d{1,9}") ? Integer.parseInt(value.trim()) : 0;
                // The pattern allows at most nine digits, so parseInt cannot overflow. "0" matches
                // but gives 0 and therefore the default 60; " 30 " gives 30; "-5" or "1e3" give
                // 60.
                clientHeartbeatInterval = interval > 0 ? interval : DEFAULT_CLIENT_HEARTBEAT_INTERVAL;
                break;
            default:
        }
    }

    private static String valueOrDefault(String value, String defaultValue) {
        // Values that isBlank rejects give the default; others are stored trimmed, so " /status "
        // becomes "/status".
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    @Override
    public void init(Map<ConfigKey, Object> keyValueMap) {
        // Each value is cast to String, so a non-String entry throws ClassCastException and leaves
        // the later keys unapplied.
        if (keyValueMap != null) {
            for (Map.Entry<ConfigKey, Object> entry : keyValueMap.entrySet()) {
                propertySet(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    @Override
    public void prepare(Map<ConfigKey, Object> keyDefaultValueMap) {
        // The interval default goes in as text, since init casts every value to String and the
        // file's values are strings too.
        if (keyDefaultValueMap != null) {
            keyDefaultValueMap.put(ConfigKey.COMMON_EXTERNAL_VALIDATE_URL, DEFAULT_EXTERNAL_VALIDATE_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_VALIDATE_CODE_URL, DEFAULT_CLIENT_VALIDATE_CODE_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_STATUS_URL, DEFAULT_CLIENT_STATUS_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_ENABLE_URL, DEFAULT_CLIENT_ENABLE_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_DISABLE_URL, DEFAULT_CLIENT_DISABLE_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_SERVER_ROOT, DEFAULT_SERVER_ROOT);
            keyDefaultValueMap.put(ConfigKey.COMMON_SERVER_HEARTBEAT_URL, DEFAULT_SERVER_HEARTBEAT_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_SERVER_BLOCK_EVENT_URL, DEFAULT_SERVER_BLOCK_EVENT_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_SERVER_RELEASE_URL, DEFAULT_SERVER_RELEASE_URL);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_HEARTBEAT_ENABLE, DEFAULT_CLIENT_HEARTBEAT_ENABLE);
            keyDefaultValueMap.put(ConfigKey.COMMON_CLIENT_HEARTBEAT_INTERVAL, Integer.toString(DEFAULT_CLIENT_HEARTBEAT_INTERVAL));
        }
    }
}
