/*
 * Answers a start-status request by polling the shared server status until it reaches a final
 * state. It gives up with the failure message after the time limit.
 */
package com.jaltatia.hipap.server.backend.mina.handlers;

import com.jaltatia.hipap.server.backend.PharosControlHeadless;

import net.sf.json.JSONObject;

public class CheckServerStartStatusHandler implements BackendHandleInterface {
	private static final int TIMEOUT = 10;
	
	private static final String START_COMPLETE = "Pharos Control server has launched successfully.\n";
	private static final String START_FAILED = "Failed to launch Pharos Control server.\n";
	private static final String PORT_OCCUPIED = "The server port is already being used. Please set another for the Web server.\n"; 
	private static final String STOPPED = "The server is already stopped.\n";
	private JSONObject jso;
	
	public CheckServerStartStatusHandler(JSONObject jso) {
		this.jso = jso;
	}
	
	
	@Override
	public String handle() {
		// Up to TIMEOUT checks one second apart, so about ten seconds at most; any status not
		// listed below sleeps and checks again.
		for (int i=0; i<TIMEOUT; i++) {
			switch (PharosControlHeadless.serverStatus) {
				case RUNNING:
					return new String(START_COMPLETE);
				case START_FAILED:
					return new String(START_FAILED);
				case PORT_OCCUPIED:
					return new String(PORT_OCCUPIED);
				case STOPPED:
					return new String(STOPPED);
				default:
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt only ends the current wait; the loop continues.
						e.printStackTrace();
					}
	
					break;
			}
		}
		
		return new String(START_FAILED);
	}
}
