/*
 * Supplies the fixed client version that each heartbeat reports.
 */
package com.dianping.alpaca.client;

public class Version {
    public static String getVersion() {
        return "0.2.2";
    }
}
