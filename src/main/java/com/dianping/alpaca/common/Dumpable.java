package com.dianping.alpaca.common;

import java.util.Map;

/**
 * A holder of settings that can write its current values into the status report.
 */
public interface Dumpable {

    /**
     * Adds the current values to statsInfo, keyed by setting name.
     */
    void dump(Map<String, Object> statsInfo);
}
