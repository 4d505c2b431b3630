package com.calvilin.radserver3;

/**
 * Creates the NASCallBack.
 * @see RADIUSServer#setNASCallBackFactory
 */
public interface NASCallBackFactory {

	public NASCallBack createNASCallBack();
}
