/*
 * Groups an address, its two names, IPv4 bytes and a datagram channel.
 */
package com.jaltatia.hipap.server.tdp;

import java.net.InetAddress;
import java.nio.channels.DatagramChannel;

public class TDPIPAddr
{
	InetAddress	inetAddr;
	String		displayName;
	String		inetName;
	byte[]		ip4;
	DatagramChannel channel;
}
