/*
 * Answers network questions for the device: whether any network or Wi-Fi is connected, the current
 * Wi-Fi connection info, and a dotted IPv4 address for this device. Both connectivity checks go
 * through activeNetwork, which yields null when the service is missing. getIpAddress falls back
 * from the Wi-Fi address to scanning interfaces, then to loopback.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The address the TV reaches this device at: the Wi-Fi IPv4 address, or, when Wi-Fi reports
     * none, the first IPv4 address of an interface that is up and not loopback, else loopback.
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            // The int holds the address lowest byte first, so 0x0101A8C0 prints as 192.168.1.1.
            // Masking each shifted value drops the sign bits that >> copies down from a high top
            // octet.
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }
        try {
            // The first IPv4 address found wins; IPv6 addresses are skipped, and interfaces are
            // tried in whatever order the platform lists them.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the scan, such as a SocketException or a null interface list
            // reaching Collections.list, falls through to loopback.
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
