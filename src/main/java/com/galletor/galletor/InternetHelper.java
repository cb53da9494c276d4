/*
 * Finds a local network address of the device for display, scanning interfaces in the order the
 * system lists them.
 */
package com.galletor.galletor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class InternetHelper {

    /**
     * Returns the text of the first non-loopback IPv4 address across all interfaces. It returns
     * the empty string if none qualifies or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4 && !useIPv4)
                            continue;
                        if (useIPv4 && !isIPv4) {
                            int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                            sAddr = delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                        return sAddr;
                    }
                }
            }
        } catch (Exception ex) { }
        return "";
    }

    /**
     * Shorthand for the IPv4 lookup.
     */
    public static String getIPAddress() {
        return getIPAddress(true);
    }
}
