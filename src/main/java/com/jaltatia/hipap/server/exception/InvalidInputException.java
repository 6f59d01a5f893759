package com.jaltatia.hipap.server.exception;

/**
 * Checked exception of the service layer. The message is a language key that the web handlers
 * return as ERR_MSG.
 */
public class InvalidInputException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidInputException() {
		super();
	}

	public InvalidInputException(String key) {
		super(key);
	}
}
