/*
 * Declares the lifecycle an endpoint implements: Init, Start (which may throw IOException), Stop,
 * Done for cleanup, and isStop to report the stopped state.
 */
package com.jaltatia.hipap.server.tdmp.pakcet;

import java.io.IOException;

public abstract class TdmpEndpoint 
{
/*
 * 初始化操作
 */
	public abstract void Init(); 

/*
 * 启动
 */	
	public abstract void Start() throws IOException;

/*
 * 停止，退出
 */	
	public abstract void Stop();

/*
 * 清理资源
 */	
	public abstract void Done();
	
/*
 * 返回stop状态
 */
	public abstract boolean isStop();
	
	
	public static class SERVER_OPTION
	{
		/**
		 * Port number available to endpoint implementations.
		 */
		public final static int SERVER_PORT = 20003;
	}
}
