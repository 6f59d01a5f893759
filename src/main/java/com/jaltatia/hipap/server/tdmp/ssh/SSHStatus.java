/*
 * Result of SSHConn.buildSSHConn: connected, failed, or credentials rejected.
 */
package com.jaltatia.hipap.server.tdmp.ssh;


public enum SSHStatus {
	OK,
	ERROR,
	INVALID_CREDENTIAL;
}
