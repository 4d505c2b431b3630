/*
 * Checked exception: a RADIUSClient request could not be sent.
 */
package com.calvilin.radserver3;

/**
 * Exception thrown when a request cannot be sent.
 */
public final class ClientSendException extends Exception {
	public ClientSendException(String message) {
		super(message);
	}
}
