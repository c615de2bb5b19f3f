/*
 * Builds a Route from a MAC address and an address string, putting the address in the IPv4 or IPv6
 * field depending on which check the validator passes. An address that passes neither check is
 * dropped, and null is returned when no IPv4, IPv6 or MAC value remains.
 */
package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.StringUtil;

import unnamed.IpAddressValidator;

public class RouteUtil {
	/**
	 * The argument is used as the IP address, so no MAC is set.
	 */
	public static Route createRoute(String hwAddress) {
		return RouteUtil.createRoute(null, hwAddress);
	}

	public static Route createRouteWithMacAddr(String macAddr) {
		return RouteUtil.createRoute(macAddr, null);
	}

	public static Route createRoute(String macAddress, String address) {
		String ipv4Address = null;
		String ipv6Address = null;

		if (address != null) {
			if (IpAddressValidator.isIPv4Address(address)) {
				ipv4Address = address;
			} else if (IpAddressValidator.isIPv6Address(address)) {
				ipv6Address = address;
			}
		}
		if (StringUtil.isEmpty(ipv4Address) && StringUtil.isEmpty(ipv6Address)
				&& StringUtil.isEmpty(macAddress)) {
			return null;
		}
		Route route = new Route();
		route.setHardwareAddr(macAddress);
		route.setIpv4(ipv4Address);
		route.setIpv6(ipv6Address);
		return route;
	}

}
