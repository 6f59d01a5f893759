/*
 * Commands that a backend request JSON carries under its request key.
 */
package com.jaltatia.hipap.server.backend.mina;

public enum BackendRequest {
	LIST_USER,
	KICK_USER,
	START_STATUS,
	SHUTDOWN,
	START_WEB,
	STOP_WEB;
}
