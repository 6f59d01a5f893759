/*
 * Common contract for request handlers: handle() produces the reply object.
 */
package com.jaltatia.hipap.server.backend.mina.handlers;

public interface BackendHandleInterface {
	public Object handle();
}
