/*
 * Runs a TdpClient through Init, Start, WaitRespose(100000) and Done, in that order.
 */
package com.jaltatia.hipap.server.tdp;

public class TdpDemo
{

	public static void main(String[] args)
	{
		TdpClient tdpClient = new TdpClient();
		tdpClient.Init();
		tdpClient.Start();
		
		tdpClient.WaitRespose(100000);
		tdpClient.Done();

	}

}
