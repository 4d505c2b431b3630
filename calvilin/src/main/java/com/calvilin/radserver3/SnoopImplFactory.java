package com.calvilin.radserver3;

/**
 * Creates the SnoopImpl.
 * @see RADIUSServer#setSnoopImplFactory
 */
public interface SnoopImplFactory {

	public SnoopImpl createSnoopImpl();
}
