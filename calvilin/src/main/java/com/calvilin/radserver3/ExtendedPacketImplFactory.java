package com.calvilin.radserver3;

/**
 * Creates the ExtendedPacketImpl.
 * @see RADIUSServer#setExtendedPacketImplFactory
 */
public interface ExtendedPacketImplFactory {

	public ExtendedPacketImpl createExtendedPacketImpl();
}
