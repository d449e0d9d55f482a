package com.dianping.alpaca.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Matching of a request's value against the policies; a null value or collection matches nothing.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean contains(String value, Collection<String> collection) {
        // Exact and case-sensitive, unlike the matchers below.
        return value != null && collection != null && collection.contains(value);
    }

    public static boolean ignoreCaseContains(String value, Collection<String> collection) {
        if (value == null || collection == null) {
            return false;
        }
        for (String item : collection) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the value starts with one of the prefixes, in any case.
     */
    public static boolean startWithIgnoreCaseContains(String value, Collection<String> prefixes) {
        if (value == null || prefixes == null) {
            return false;
        }
        String lowerValue = value.toLowerCase();
        for (String prefix : prefixes) {
            // Null prefixes are skipped rather than failing the call.
            if (prefix != null && lowerValue.startsWith(prefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the value holds every word of one of the groups, in any case.
     */
    public static boolean ignoreCaseContainAll(String value, Collection<? extends Collection<String>> groups) {
        if (value == null || groups == null) {
            return false;
        }
        String lowerValue = value.toLowerCase();
        for (Collection<String> words : groups) {
            // An empty group is skipped, so it can never match every value.
            if (isEmpty(words)) {
                continue;
            }
            boolean all = true;
            for (String word : words) {
                // A null word fails its group. The group ["bot", "java"] matches "Java-Bot/1.0"
                // but not "Java/1.8".
                all &= word != null && lowerValue.contains(word.toLowerCase());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
