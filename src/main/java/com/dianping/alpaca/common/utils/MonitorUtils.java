/*
 * Sends info and error messages, an error optionally with its throwable, to one log4j logger named
 * after this class.
 */
package com.dianping.alpaca.common.utils;

import org.apache.log4j.Logger;

public class MonitorUtils {
    private static final Logger log = Logger.getLogger(MonitorUtils.class);

    public static void logInfo(String msg) {
        log.info(msg);
    }

    public static void traceError(String msg) {
        log.error(msg);
    }

    public static void traceError(String msg, Throwable t) {
        log.error(msg, t);
    }
}
