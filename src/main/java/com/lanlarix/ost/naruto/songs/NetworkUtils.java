/*
 * Reports whether the device has any active non-loopback network interface, by walking the
 * interfaces Java lists.
 */
package com.lanlarix.ost.naruto.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers getNetworkInterfaces returning null.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only the interface's state is read; an interface that is up does not prove a
                // host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: offline
        }
        return false;
    }
}
