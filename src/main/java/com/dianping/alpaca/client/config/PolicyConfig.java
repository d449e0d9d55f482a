/*
 * Keeps the firewall's accept and deny lists in one shared instance. ConfigurationWatch calls
 * prepare for empty defaults, then init with the file's values, then onConfigChanged for each
 * later change, and the last two both go through propertySet. That method decodes the JSON text
 * with read and swaps in a whole new collection rather than editing the old one, so a request
 * thread that already fetched a set keeps a consistent view. The two rate maps are rebuilt as
 * ConcurrentHashMap so callers can remove entries while other threads read them. dump hands the
 * live collections to the status report.
 */
package com.dianping.alpaca.client.config;

import com.dianping.alpaca.common.Dumpable;
import com.dianping.alpaca.common.bo.Pair;
import com.dianping.alpaca.common.config.ConfigChangedEvent;
import com.dianping.alpaca.common.config.DynamicConfigable;
import com.dianping.alpaca.common.constant.ConfigKey;
import com.dianping.alpaca.common.utils.SerializationUtils;
import com.dianping.alpaca.common.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide holder of the deny and accept policies, kept current by config change events. Each
 * policy is one setting holding JSON; a blank or missing one is empty.
 */
public class PolicyConfig implements Dumpable, DynamicConfigable {

    /**
     * Type tokens carry the full generic type passed to deserialize for each policy shape: a set
     * of strings, a list of word groups, and a map of key to expiry date.
     */
    private static final Type STRING_SET = new TypeToken<Set<String>>() {}.getType();
    private static final Type WORD_GROUPS = new TypeToken<List<Set<String>>>() {}.getType();
    private static final Type EXPIRE_DATES = new TypeToken<Map<String, Date>>() {}.getType();

    /**
     * Single instance built eagerly when the class loads; the private constructor keeps others
     * from being made.
     */
    private static PolicyConfig instance = new PolicyConfig();

    private PolicyConfig() {
    }

    public static PolicyConfig getInstance() {
        return instance;
    }

    /**
     * Volatile so a policy replaced by a config event is seen at once by request threads.
     */
    private volatile Set<String> acceptIPAddressPrefix = Collections.emptySet();
    private volatile Set<String> acceptHttpMethod = Collections.emptySet();
    private volatile Set<String> denyUserAgent = Collections.emptySet();
    private volatile Set<String> denyUserAgentPrefix = Collections.emptySet();
    private volatile List<Set<String>> denyUserAgentContainAnd = Collections.emptyList();
    private volatile Set<String> denyIPAddress = Collections.emptySet();
    private volatile Set<String> denyIPAddressPrefix = Collections.emptySet();
    private volatile Set<String> denyNOVisitorIDURL = Collections.emptySet();
    /**
     * IP to expiry; callers may remove entries, as a right validation code does.
     */
    private volatile Map<String, Date> denyIPAddressRate = new ConcurrentHashMap<String, Date>();
    /**
     * (IP, visitor id) to expiry, read from "ip,vid" keys.
     */
    private volatile Map<Pair, Date> denyIPVidRate = new ConcurrentHashMap<Pair, Date>();

    public Set<String> getAcceptIPAddressPrefix() {
        return acceptIPAddressPrefix;
    }

    public Set<String> getAcceptHttpMethod() {
        return acceptHttpMethod;
    }

    public Set<String> getDenyUserAgent() {
        return denyUserAgent;
    }

    public Set<String> getDenyUserAgentPrefix() {
        return denyUserAgentPrefix;
    }

    public List<Set<String>> getDenyUserAgentContainAnd() {
        return denyUserAgentContainAnd;
    }

    public Set<String> getDenyIPAddress() {
        return denyIPAddress;
    }

    public Set<String> getDenyIPAddressPrefix() {
        return denyIPAddressPrefix;
    }

    public Set<String> getDenyNOVisitorIDURL() {
        return denyNOVisitorIDURL;
    }

    public Map<String, Date> getDenyIPAddressRate() {
        return denyIPAddressRate;
    }

    public Map<Pair, Date> getDenyIPVidRate() {
        return denyIPVidRate;
    }

    @Override
    public void dump(Map<String, Object> statsInfo) {
        // A null map is ignored. Values go in under each key's file name, and the rate maps put
        // here are the live ones, so entries removed later also vanish from a map already
        // reported.
        if (statsInfo != null) {
            statsInfo.put(ConfigKey.POLICY_ACCEPT_IPADDRESS_PREFIX.value(), acceptIPAddressPrefix);
            statsInfo.put(ConfigKey.POLICY_ACCEPT_HTTPMETHOD.value(), acceptHttpMethod);
            statsInfo.put(ConfigKey.POLICY_DENY_USERAGENT.value(), denyUserAgent);
            statsInfo.put(ConfigKey.POLICY_DENY_USERAGENT_PREFIX.value(), denyUserAgentPrefix);
            statsInfo.put(ConfigKey.POLICY_DENY_USERAGENT_CONTAIN_AND.value(), denyUserAgentContainAnd);
            statsInfo.put(ConfigKey.POLICY_DENY_IPADDRESS.value(), denyIPAddress);
            statsInfo.put(ConfigKey.POLICY_DENY_IPADDRESS_PREFIX.value(), denyIPAddressPrefix);
            statsInfo.put(ConfigKey.POLICY_DENY_NOVISITORID_URL.value(), denyNOVisitorIDURL);
            statsInfo.put(ConfigKey.POLICY_DENY_IPADDRESS_RATE.value(), denyIPAddressRate);
            statsInfo.put(ConfigKey.POLICY_DENY_IPVID_RATE.value(), denyIPVidRate);
        }
    }

    @Override
    public void onConfigChanged(ConfigChangedEvent event) {
        // A null event is dropped; a null key inside one would throw NullPointerException at the
        // switch in propertySet.
        if (event == null) {
            return;
        }

        propertySet(event.getKey(), event.getValue());
    }

    /**
     * Malformed JSON throws and leaves the policy as it was. Keys not listed here are ignored.
     */
    private void propertySet(ConfigKey key, String value) {
        switch (key) {
            case POLICY_ACCEPT_IPADDRESS_PREFIX:
                acceptIPAddressPrefix = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_ACCEPT_HTTPMETHOD:
                acceptHttpMethod = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_USERAGENT:
                denyUserAgent = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_USERAGENT_PREFIX:
                denyUserAgentPrefix = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_USERAGENT_CONTAIN_AND:
                denyUserAgentContainAnd = read(value, WORD_GROUPS, Collections.<Set<String>>emptyList());
                break;
            case POLICY_DENY_IPADDRESS:
                denyIPAddress = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_IPADDRESS_PREFIX:
                denyIPAddressPrefix = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_NOVISITORID_URL:
                denyNOVisitorIDURL = read(value, STRING_SET, Collections.<String>emptySet());
                break;
            case POLICY_DENY_IPADDRESS_RATE:
                // Whatever read returns, possibly an unmodifiable empty map, is copied into a
                // ConcurrentHashMap that callers can remove entries from.
                denyIPAddressRate = new ConcurrentHashMap<String, Date>(read(value, EXPIRE_DATES, Collections.<String, Date>emptyMap()));
                break;
            case POLICY_DENY_IPVID_RATE:
                // The map is filled in full before the single write to the volatile field, so
                // readers never see a half-built map.
                Map<Pair, Date> ipVidRate = new ConcurrentHashMap<Pair, Date>();
                for (Map.Entry<String, Date> entry : read(value, EXPIRE_DATES, Collections.<String, Date>emptyMap()).entrySet()) {
                    String[] ipAndVid = entry.getKey().split(",", 2);
                    ipVidRate.put(new Pair(ipAndVid[0].trim(), ipAndVid.length > 1 ? ipAndVid[1].trim() : ""), entry.getValue());
                }
                denyIPVidRate = ipVidRate;
                break;
            default:
        }
    }

    private static <T> T read(String value, Type type, T empty) {
        // A value that isBlank rejects gives the caller's empty default without parsing, and a
        // parse that yields null gives it too, so no policy field is ever set to null.
        if (StringUtils.isBlank(value)) {
            return empty;
        }
        T policy = SerializationUtils.deserialize(value, type);
        return policy == null ? empty : policy;
    }

    @Override
    public void init(Map<ConfigKey, Object> keyValueMap) {
        // A null map is ignored. Each value is cast to String, so a non-String value throws
        // ClassCastException and leaves the later keys unapplied.
        if (keyValueMap != null) {
            for (Map.Entry<ConfigKey, Object> entry : keyValueMap.entrySet()) {
                propertySet(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Registers an empty default for every policy this class reads.
     */
    @Override
    public void prepare(Map<ConfigKey, Object> keyDefaultValueMap) {
        if (keyDefaultValueMap != null) {
            // Keys are picked by the POLICY_ name prefix, so a new or renamed constant changes
            // what gets a default. Each gets "", which read turns into an empty policy.
            for (ConfigKey key : ConfigKey.values()) {
                if (key.name().startsWith("POLICY_")) {
                    keyDefaultValueMap.put(key, "");
                }
            }
        }
    }
}
