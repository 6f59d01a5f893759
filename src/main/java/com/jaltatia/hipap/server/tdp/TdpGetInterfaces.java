package com.jaltatia.hipap.server.tdp;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class TdpGetInterfaces
{
	/**
	 * Diagnostic dump of every network interface and its addresses to stdout.
	 */
	public static void main(String[] args)
	{
		Enumeration<NetworkInterface> netInterfaces = null;
        try
		{
			 netInterfaces = NetworkInterface.getNetworkInterfaces();
			 while(netInterfaces.hasMoreElements())
			 {
                 NetworkInterface ni = netInterfaces.nextElement();
                 // The leading CRLF leaves a blank line before each interface's block.
                 System.out.println("\r\n+----------+-------------------+-----------------------+------------+");
                 System.out.println("DisplayName = [" + ni.getDisplayName() + "]");
                 System.out.println("Name = [" + ni.getName() + "]");

                 Enumeration<InetAddress> ips = ni.getInetAddresses();
                 InetAddress localInet = null;
                 while(ips.hasMoreElements())
                 {
                 	localInet = ips.nextElement();
                 	if(localInet == null)
                 	{
                 	    continue;
                 	}
                 	// These checks are independent, so one address can print several flag lines.
                 	if(localInet.isAnyLocalAddress())
                 	{
                 	    System.out.println("isAnyLocalAddress");
                 	}
                 	if(localInet.isLinkLocalAddress())
                 	{
                 	    System.out.println("isLinkLocalAddress");
                 	}
                 	if(localInet.isLoopbackAddress())
                 	{
                 	    System.out.println("isLoopbackAddress");
                 	}
                 	if(localInet.isMCGlobal())
                 	{
                 	    System.out.println("isMCGlobal");
                 	}
                 	if(localInet.isMulticastAddress())
                 	{
                 	    System.out.println("isMulticastAddress");
                 	}
                 	if(localInet.isMCSiteLocal())
                 	{
                 	    System.out.println("isMCSiteLocal");
                 	}
                 	if(localInet.isMCOrgLocal())
                 	{
                 	    System.out.println("isMCOrgLocal");
                 	}
                 	// Any other InetAddress subclass falls through to the UNKNOWN branch.
                 	if(localInet instanceof Inet6Address)
                 	{
                        System.out.println("IPV6 = [" + localInet.getHostAddress() + "]");
                 	}
                 	else if(localInet instanceof Inet4Address)
                 	{
                 		System.out.println("IPV4 = [" + localInet.getHostAddress() + "]");
                 	}
                 	else
                 	{
                 		System.out.println("UNKNOWN IP = [" + localInet.getHostAddress() + "]");
                 	}
                 }
			 }

        }
		catch (Exception e)
		{
			// Any exception, including one from the enumeration, is printed and ends the whole
			// listing.
			e.printStackTrace();
		}

	}

}
