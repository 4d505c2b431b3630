package com.calvilin.radserver3;

/**
 * Creates the server log or the debug log.
 * @see RADIUSServer#setServerLogImplFactory
 * @see RADIUSServer#setDebugLogImplFactory
 */
public interface LogImplFactory {

	public LogImpl createLogImpl();
}
