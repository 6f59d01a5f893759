/*
 * Command-line listing of the machine's network interfaces. For each interface it prints the
 * display name and name, then for each address the names of the InetAddress class tests that hold,
 * followed by the address text tagged as IPv4, IPv6 or unknown. Output goes only to standard out,
 * and nothing is kept from one interface to the next.
 */
package com.jaltatia.hipap.server.tdp;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class TdpGetInterfaces
{
	public static void main(String[] args)
	{
		Enumeration<NetworkInterface> netInterfaces = null;
        try
		{
			 netInterfaces = NetworkInterface.getNetworkInterfaces();
			 while(netInterfaces.hasMoreElements())
			 {
                 NetworkInterface ni = netInterfaces.nextElement();
                 System.out.println("\r\n+----------+-------------------+-----------------------+------------+");
                 System.out.println("DisplayName = [" + ni.getDisplayName() + "]");
                 System.out.println("Name = [" + ni.getName() + "]");

                 Enumeration<InetAddress> ips = ni.getInetAddresses();
                 InetAddress inetAddr = null;
                 while(ips.hasMoreElements())
                 {
                 	inetAddr = ips.nextElement();
                 	if(inetAddr == null)
                 	{
                 	    continue;
                 	}
                 	// These tests are separate ifs, not else-if, so one address can print several
                 	// labels or none; an ordinary unicast address passes none of the multicast
                 	// tests.
                 	if(inetAddr.isAnyLocalAddress())
                 	{
                 	    System.out.println("isAnyLocalAddress");
                 	}
                 	if(inetAddr.isLinkLocalAddress())
                 	{
                 	    System.out.println("isLinkLocalAddress");
                 	}
                 	if(inetAddr.isLoopbackAddress())
                 	{
                 	    System.out.println("isLoopbackAddress");
                 	}
                 	if(inetAddr.isMCGlobal())
                 	{
                 	    System.out.println("isMCGlobal");
                 	}
                 	if(inetAddr.isMulticastAddress())
                 	{
                 	    System.out.println("isMulticastAddress");
                 	}
                 	if(inetAddr.isMCSiteLocal())
                 	{
                 	    System.out.println("isMCSiteLocal");
                 	}
                 	if(inetAddr.isMCOrgLocal())
                 	{
                 	    System.out.println("isMCOrgLocal");
                 	}
                 	// Inet6Address is checked first; any other InetAddress subclass falls through
                 	// to the UNKNOWN line.
                 	if(inetAddr instanceof Inet6Address)
                 	{
                        System.out.println("IPV6 = [" + inetAddr.getHostAddress() + "]");
                 	}
                 	else if(inetAddr instanceof Inet4Address)
                 	{
                 		System.out.println("IPV4 = [" + inetAddr.getHostAddress() + "]");
                 	}
                 	else
                 	{
                 		System.out.println("UNKNOWN IP = [" + inetAddr.getHostAddress() + "]");
                 	}
                 }
			 }

        }
		catch (Exception e)
		{
			// One exception anywhere ends the whole listing, including interfaces not yet printed.
			e.printStackTrace();
		}

	}

}
