/*
 * Checked exception for server failures, built from a message or from another exception's message.
 */
package com.calvilin.radserver3;

/**
 * Exception thrown for RADIUS server errors.
 */
public final class RADIUSServerException extends Exception {
	public RADIUSServerException (String message) {
		super(message);
	}	

	public RADIUSServerException (Exception exception) {
		super (exception.getMessage ());
	}
}
