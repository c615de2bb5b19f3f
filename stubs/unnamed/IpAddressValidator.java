// Stand-in (thrift-style runtime): tells IPv4 and IPv6 address literals apart.
package unnamed;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Tells IPv4 by a dotted-decimal regex; tells IPv6 by hex digits and colons, then by InetAddress
 * parsing the literal as an Inet6Address.
 */
public final class IpAddressValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_HEX = Pattern.compile("^[0-9a-fA-F:]+$");

    private IpAddressValidator() {
    }

    public static boolean isIPv4Address(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /** An IPv6 literal (hex groups and colons, "::" allowed). */
    public static boolean isIPv6Address(String address) {
        if (address == null || !IPV6_HEX.matcher(address).matches() || !address.contains(":")) {
            return false;
        }
        try {
            return InetAddress.getByName(address) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
