/*
 * Groups the settings by name prefix: switches, deny messages, policies and common URLs.
 * ConfigurationWatch.reload walks all constants to compare old and new file values, and
 * PolicyConfig.prepare selects its keys by the POLICY_ name prefix. Both the constant name and its
 * value string therefore carry meaning.
 */
package com.dianping.alpaca.common.constant;

/**
 * Every setting of the firewall client; value() is its name in the settings file.
 */
public enum ConfigKey {
    SWITCH_FILTER_ENABLE("firewall.switch.enable"),
    SWITCH_FILTER_PUSH_BLOCK_EVENT("firewall.switch.pushBlockEvent"),
    SWITCH_FILTER_MOUNT("firewall.switch.mount"),
    SWITCH_FILTER_BLOCKBYVID("firewall.switch.blockByVid"),

    MESSAGE_DENY("firewall.message.deny"),
    MESSAGE_DENYRATE("firewall.message.denyRate"),

    /**
     * Every POLICY_ key gets an empty default from PolicyConfig.prepare, and its value is JSON
     * text.
     */
    POLICY_ACCEPT_IPADDRESS_PREFIX("firewall.policy.acceptIPAddressPrefix"),
    POLICY_ACCEPT_HTTPMETHOD("firewall.policy.acceptHttpMethod"),
    POLICY_DENY_USERAGENT("firewall.policy.denyUserAgent"),
    POLICY_DENY_USERAGENT_PREFIX("firewall.policy.denyUserAgentPrefix"),
    POLICY_DENY_USERAGENT_CONTAIN_AND("firewall.policy.denyUserAgentContainAnd"),
    POLICY_DENY_IPADDRESS("firewall.policy.denyIPAddress"),
    POLICY_DENY_IPADDRESS_PREFIX("firewall.policy.denyIPAddressPrefix"),
    POLICY_DENY_NOVISITORID_URL("firewall.policy.denyNOVisitorIDURL"),
    POLICY_DENY_IPADDRESS_RATE("firewall.policy.denyIPAddressRate"),
    POLICY_DENY_IPVID_RATE("firewall.policy.denyIPVidRate"),

    /**
     * Each COMMON_ key is read by CommonConfig, which falls back to its built-in default when the
     * value is blank.
     */
    COMMON_EXTERNAL_VALIDATE_URL("firewall.common.externalValidateUrl"),
    COMMON_CLIENT_VALIDATE_CODE_URL("firewall.common.clientValidateCodeUrl"),
    COMMON_CLIENT_STATUS_URL("firewall.common.clientStatusUrl"),
    COMMON_CLIENT_ENABLE_URL("firewall.common.clientEnableUrl"),
    COMMON_CLIENT_DISABLE_URL("firewall.common.clientDisableUrl"),
    COMMON_SERVER_ROOT("firewall.common.serverRoot"),
    COMMON_SERVER_HEARTBEAT_URL("firewall.common.serverHeartbeatUrl"),
    COMMON_SERVER_BLOCK_EVENT_URL("firewall.common.serverBlockEventUrl"),
    COMMON_SERVER_RELEASE_URL("firewall.common.serverReleaseUrl"),
    COMMON_CLIENT_HEARTBEAT_ENABLE("firewall.common.clientHeartbeatEnable"),
    COMMON_CLIENT_HEARTBEAT_INTERVAL("firewall.common.clientHeartbeatInterval");

    private final String value;

    ConfigKey(String value) {
        this.value = value;
    }

    /**
     * Renaming a value string leaves entries in existing files unmatched, so the setting silently
     * keeps its default.
     */
    public String value() {
        return value;
    }
}
