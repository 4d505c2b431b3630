/*
 * Checked exception for an EAP packet that cannot be read or is not the one expected.
 */
package com.calvilin.radserver3;

/**
 * Exception thrown for EAP errors.
 */
public final class EAPException extends Exception {
	public EAPException(String message) {
		super(message);
	}
}
