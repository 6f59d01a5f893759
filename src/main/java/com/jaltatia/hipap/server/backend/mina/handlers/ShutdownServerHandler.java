/*
 * Handles a shutdown request by stopping the service, launching it and stopping it again. It then
 * waits 1.5 seconds before returning the reply that the dispatcher writes before exiting.
 */
package com.jaltatia.hipap.server.backend.mina.handlers;

import com.jaltatia.hipap.server.backend.HiPAPServerLauncher;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;

import net.sf.json.JSONObject;

public class ShutdownServerHandler implements BackendHandleInterface {
	private JSONObject jso;
	
	public ShutdownServerHandler(JSONObject jso) {
		this.jso = jso;
	}
	
	@Override
	public String handle() {
		HiPAPServerLauncher.stopService();
		
		HiPAPServerLauncher.launchService();
		HiPAPServerLauncher.stopService();
		
		ThreadUtil.sleep(1500);
		
		return new String("Pharos Control is shut down gracefully.\n");
	}
}
