/*
 * Returns the textual form of the first non-loopback IPv4 address, found by walking each network
 * interface and each of its addresses in enumeration order.
 */
package com.dianping.alpaca.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtils {

    /**
     * Returns null when this machine has no IPv4 address but loopback.
     */
    public static String getFirstNoLoopbackIP4Address() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // IPv6 addresses are passed over, so a host with only IPv6 and loopback addresses
                // gets null.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
