package com.calvilin.radserver3.auth.rsaace.client;

/**
 * Interface to implement in order to be notified of the progress
 * of an RSA ACE exchange run by {@link RSAACEClient}.
 */
public interface RSAACEHandler {

   /**
    * Called whenever the RSA ACE client has processed a step of the exchange.
    *
    * @param info the current state of the exchange.
    * @see RSAACEInfo
    */
   public void rsaaceHandler(RSAACEInfo info);

}
