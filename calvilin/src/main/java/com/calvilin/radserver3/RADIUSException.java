/*
 * Checked exception that carries only a message string.
 */
package com.calvilin.radserver3;

/**
 * Exception carrying a RADIUS error message.
 */
public final class RADIUSException extends Exception {
	public RADIUSException(String msg) {
		super(msg);
	}
}
