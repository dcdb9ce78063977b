/*
 * Turns a client address string into a key for grouping clients by network. An IPv6 literal is cut
 * down to its /64 prefix, so all addresses in one /64 share a key. An IPv4 literal maps to its own
 * address. Null input and input that does not parse each get a fixed result.
 */
package com.dravanix.server.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Normalizes a client IP address into a bucket key.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ClientNetworkBucketKey {

	/**
	 * The length of an IPv6 address in bytes; the high half of it is kept as the /64 network
	 * prefix.
	 */
	private static final int IPV6_ADDRESS_BYTES = 16;
	private static final int IPV6_NETWORK_PREFIX_BYTES = 8;

	/**
	 * Parses {@code clientAddress} into a key: any IPv6 address collapses onto its {@code /64} prefix ({@code <prefix>/64}), while any other
	 * parsed address maps to its canonical literal. An address that cannot be parsed as a literal is returned unchanged, and a missing address
	 * maps to the shared {@code "unknown"} bucket.
	 *
	 */
	public static String of(final String clientAddress) {
		if (clientAddress == null) {
			return "unknown";
		}

		try {
			// ofLiteral only parses a numeric literal and does no DNS lookup, so a host name
			// throws IllegalArgumentException and is then returned as it came.
			final InetAddress address = InetAddress.ofLiteral(clientAddress);

			if (address instanceof Inet6Address) {
				final byte[] bytes = Arrays.copyOf(address.getAddress(), IPV6_ADDRESS_BYTES);
				// Zeroes the interface half, so "2001:db8:1:2:3:4:5:6" becomes
				// "2001:db8:1:2:0:0:0:0/64", in the uncompressed form that getHostAddress prints.
				Arrays.fill(bytes, IPV6_NETWORK_PREFIX_BYTES, IPV6_ADDRESS_BYTES, (byte) 0);
				return InetAddress.getByAddress(bytes).getHostAddress() + "/64";
			}

			return address.getHostAddress();
		} catch (IllegalArgumentException | UnknownHostException e) {
			// getByAddress declares the checked UnknownHostException, so it is caught here along
			// with a parse failure.
			return clientAddress;
		}
	}
}
