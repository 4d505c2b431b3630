/*
 * Checked exception: no reply reached a RADIUSClient within its timeout. The caller may retry.
 */
package com.calvilin.radserver3;

/**
 * Exception thrown when no reply arrives.
 */
public final class ClientReceiveException extends Exception {
	public ClientReceiveException(String message) {
		super(message);
	}
}
