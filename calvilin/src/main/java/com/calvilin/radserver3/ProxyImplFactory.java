package com.calvilin.radserver3;

/**
 * Creates the ProxyImpl.
 * @see RADIUSServer#setProxyImplFactory
 */
public interface ProxyImplFactory {

	public ProxyImpl createProxyImpl();
}
