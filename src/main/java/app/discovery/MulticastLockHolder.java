/*
 * Holds what service discovery needs for one service type and port: the NsdManager, a set of
 * registered names, and an optional Wi-Fi multicast lock. The short constructor fetches both
 * system services and throws MissingDependencyException when either is unavailable. The full
 * constructor creates the lock only when asked to and only when the app holds the multicast-state
 * permission.
 */
package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;

import java.util.LinkedHashSet;

public final class MulticastLockHolder {
    /**
     * Stays null when the lock was not requested, the permission is missing, or
     * createMulticastLock returned null.
     */
    public WifiManager.MulticastLock multicastLock;
    public final NsdManager nsdManager;
    public final int port;
    /**
     * Keeps insertion order and rejects duplicate names.
     */
    public final LinkedHashSet registeredNames;
    public final String serviceType;

    public MulticastLockHolder(Context context, String serviceType, boolean enableMulticastLock, int port) throws MissingDependencyException {
        // The WifiManager is looked up before the NsdManager, so a device missing both reports the
        // WifiManager first.
        this(context, serviceType, enableMulticastLock, port, requireWifiManager(context), requireNsdManager(context));
    }

    public static boolean hasMulticastPermission(Context context) {
        // checkPermission returning 0, PackageManager.PERMISSION_GRANTED, means the permission is
        // held; any other value counts as denied.
        if (KeyboardUtils.checkPermission(context, "android.permission.CHANGE_WIFI_MULTICAST_STATE") == 0) {
            return true;
        }
        return false;
    }

    public MulticastLockHolder(Context context, String serviceType, boolean enableMulticastLock, int port, WifiManager wifiManager, NsdManager nsdManager) {
        this.serviceType = serviceType;
        this.port = port;
        this.nsdManager = nsdManager;
        this.registeredNames = new LinkedHashSet<>();
        if (enableMulticastLock && hasMulticastPermission(context)) {
            WifiManager.MulticastLock createMulticastLock = wifiManager.createMulticastLock("multicastLock");
            this.multicastLock = createMulticastLock;
            if (createMulticastLock != null) {
                // A reference-counted lock needs one release for each acquire before multicast
                // reception is actually turned off.
                createMulticastLock.setReferenceCounted(true);
            }
        }
    }

    private static WifiManager requireWifiManager(Context context) throws MissingDependencyException {
        WifiManager wifiManager = SystemServices.getWifiManager(context);
        if (wifiManager != null) {
            return wifiManager;
        }
        throw new MissingDependencyException("WifiManager");
    }

    private static NsdManager requireNsdManager(Context context) throws MissingDependencyException {
        NsdManager nsdManager = SystemServices.getNsdManager(context);
        if (nsdManager != null) {
            return nsdManager;
        }
        throw new MissingDependencyException("NsdManager");
    }
}
