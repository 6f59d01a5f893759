/*
 * Constants shared by endpoints, plus the lifecycle every subclass implements: Init, Start, Done
 * and setStop. BROADCAST_ADDR as an int has all 32 bits set.
 */
package com.jaltatia.hipap.server.tdp;

public abstract class TdpEndpoint
{
	public static class SEND_MODE
	{
		public static final int BROADCAST	= 0x01;
		public static final int UNICAST		= 0x02;
	}

	public static class SERVER_OPTION
	{
		public static final int		SERVER_PORT			= 20002;
		public static final int		BROADCAST_ADDR			= 0xFFFFFFFF;
	}

	public abstract void Init();
	public abstract void Start();
	public abstract void Done();
	public abstract void setStop(boolean b);
}
