package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class DeviceUtil {

	private static String TAG = "DeviceUtil";

	/**
	 * Case-insensitive match anywhere in the interface name, so "wlan0", "eth1" and "ETH0" all
	 * qualify.
	 */
	private static final String WLAN_ETHERNET_PATTERN = ".*(?i)(wlan|eth).*";

	// Length of account hint created 
	private static final int ACCOUNT_HINT_LENGTH = 12;

	// max length for P2P device name
	private static final short MAX_P2P_DEVICE_NAME_LEN = 32;

	// Tablet Devices that are supported
	private final static String[] TABLET_DEVICES = new String[] {
		"soho",
		"apollo",
		"thor",
		"ariel",
		"full_ariel",
		"saturn",
		"thebes",
		"ford"
	};

	// Phone devices that are supported
	private final static String[] PHONE_DEVICES = new String[] {
		"kodiak"
    };

	// Legacy Duke Phones
	private final static String[] DUKE_PHONE_DEVICES = new String[] {
		"kodiak"
	};

	public static String getLocalWlanOrEthernetIPAddress() {
		return getLocalIPAddress(WLAN_ETHERNET_PATTERN);
	}

	/**
	 * Returns the first non-loopback IPv4 address of the first matching interface, in the order
	 * the system lists them. Returns null when none matches or the lookup fails.
	 */
	private static String getLocalIPAddress(final String pattern) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String intfName = intf.getName();
				if (!StringUtil.isEmpty(intfName)
						&& intfName.matches(pattern)) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& (inetAddress instanceof Inet4Address)) {
							Log.debug(TAG,
									"ip address="
											+ inetAddress.getHostAddress());
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.error(TAG, "getLocalIPAddress() failed", ex);
		} catch (NullPointerException ex) {
			// A null enumeration or name ends up here and is logged like a socket error, so the
			// caller still just gets null.
			Log.error(TAG, "getLocalIPAddress() failed", ex);
		}
		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits, joined by colons. {0x0A, (byte) 0xFF} gives
	 * "0a:ff", and an empty array gives "".
	 */
	public static String getMacAddress(byte[] hwAddress) {
		if (hwAddress == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (byte b : hwAddress) {
			if (buf.length() > 0) {
				buf.append(':');
			}
			buf.append(String.format("%02x", b));
		}
		return buf.toString();
	}

	/**
	 * Null or empty input returns null rather than an empty array. Leading whitespace yields a
	 * leading "" element, so " a b" gives ["", "a", "b"].
	 */
	public static String[] breakLineBySpace(String line) {
		if (StringUtil.isEmpty(line)) {
			return null;
		}

		String[] lineBroken = line.split("\\s+");
		return lineBroken;
	}

    /**
     * Set P2P Pairing device name
     */
    public static void setP2pDeviceName(Context context, String deviceName) {
        // Any failure here is logged and the device name is left unchanged: the service, the
        // reflective lookup or the invoke. The call never throws to the caller.
        try {
            WifiP2pManager p2pManager =
                    (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            Method method = p2pManager.getClass().getMethod("setDeviceName",
                    new Class[] { WifiP2pManager.Channel.class, String.class,
                            WifiP2pManager.ActionListener.class });
            if (method != null) {
                WifiP2pManager.Channel channel = p2pManager
                        .initialize(context, context.getMainLooper(), null);
                // max length allowed is 32, add ... to it
                if (deviceName.length() < MAX_P2P_DEVICE_NAME_LEN) {
                    method.invoke(p2pManager, channel, deviceName, null);
                } else {
                    // Names of 32 characters or more are cut to 29 characters plus "...", so they
                    // come out at exactly 32. A 40-character name keeps its first 29 characters.
                    method.invoke(p2pManager, channel,
                            deviceName.substring(0,
                                    MAX_P2P_DEVICE_NAME_LEN - "...".length())
                            + "...",
                            null);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Cannot set device name", e);
        }
    }

    /**
     * Method to find out if we are running on a Tablet Device. The tablets
     * which we support are listed in the TABLET_DEVICES array.
     * 
     * @return True if it is a Tablet device else false
     */
    @Deprecated
    public static boolean isTabletDevice() {
        return DeviceUtil.isDeviceType(TABLET_DEVICES);
    }

    /**
     * Method to find out if we are running on a Phone Device. The phones
     * which we support are listed in the PHONE_DEVICES array.
     *
     * @return True if it is a Phone device else false
     */
    @Deprecated
    public static boolean isPhoneDevice() {
        return DeviceUtil.isDeviceType(PHONE_DEVICES);
    }

    /**
     * Method to find out if we are running on a Legacy Duke Phone Device.
     * The phones which we support are listed in the DUKE_PHONE_DEVICES array.
     *
     * @return True if it is a Legacy Duke Phone device else false
     */
    @Deprecated
    public static boolean isDukePhoneDevice() {
        return DeviceUtil.isDeviceType(DUKE_PHONE_DEVICES);
    }

    /**
     * Exact, case-sensitive match of Build.DEVICE against the given names.
     */
    private static boolean isDeviceType(final String[] devices) {
        boolean isDeviceType = false;

        List<String> deviceTypeList = Arrays.asList(devices);
        final String deviceName = Build.DEVICE;
        if (deviceTypeList.contains(deviceName)) {
            isDeviceType = true;
        }
        return isDeviceType;
    }

    /**
     * Returns hash based on input string that can be
     * used to uniquely identify a user's account without disclosing any
     * of the account's identifying information.
     *
     * @param accountId to create hash from.
     * @return hash based on input string, or null if accountId
     * is empty.
     */
    public static String getAccountHint(
        final String accountId) {
        // The hint is the first 12 characters of the hash, or the whole hash if it is shorter. A
        // null or empty id gives null.
        String accountHint = null;
        if (!StringUtil.isEmpty(accountId)) {
            final String accountIdHash =
                EncryptionUtil.oneWayHash(accountId);

            final int accountHintLength =
                (accountIdHash.length() <= ACCOUNT_HINT_LENGTH)
                    ? accountIdHash.length()
                    : ACCOUNT_HINT_LENGTH;
            accountHint = accountIdHash.substring(0,
                accountHintLength);
        }
        return accountHint;
    }

    /**
     * The device must be non-null; only its numeric type is compared with the enum value.
     */
    public static boolean isKindleTablet(@NotNull Device device) {
        return DeviceType.KINDLE_TABLET.getValue() == device.getDeviceType();
    }

    public static boolean isFirePhone(@NotNull Device device) {
        return DeviceType.PHONE.getValue() == device.getDeviceType();
    }

    public static boolean isFireTVStick(@NotNull Device device) {
        return DeviceType.STREAMING_STICK.getValue() == device.getDeviceType();
    }

    public static boolean isFireTV(@NotNull Device device) {
        return DeviceType.SET_TOP_BOX.getValue() == device.getDeviceType();
    }

}
