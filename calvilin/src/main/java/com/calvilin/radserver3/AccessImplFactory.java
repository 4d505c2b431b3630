package com.calvilin.radserver3;

/**
 * Creates the AccessImpl.
 * @see RADIUSServer#setAccessImplFactory
 */
public interface AccessImplFactory {

	public AccessImpl createAccessImpl();
}
