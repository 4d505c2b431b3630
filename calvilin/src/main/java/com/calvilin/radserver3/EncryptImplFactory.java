package com.calvilin.radserver3;

/**
 * Creates the EncryptImpl.
 * @see RADIUSServer#setEncryptImplFactory
 */
public interface EncryptImplFactory {

	public EncryptImpl createEncryptImpl();
}
