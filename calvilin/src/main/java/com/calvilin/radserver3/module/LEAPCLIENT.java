/*
 * Declares the client side of LEAP: an implementation built around a RADIUSClient receives the
 * user name, LEAP identity, password and shared attributes through the setters. authenticate then
 * runs the exchange, and getSessionKey returns the derived key.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.RADIUSClient;

import java.net.SocketException;

/**
 * The LEAP client module exposes methods for LEAP
 * authentication.
 */
public abstract class LEAPCLIENT
   {
   /**
    * Set once by the constructor and left for subclasses to use.
    */
   protected RADIUSClient client;

   public LEAPCLIENT(RADIUSClient client)
      {
      this.client = client;
      }

   public abstract void setUserName(String userName);
   public abstract void setLEAPIdentity(String leapIdentity);
   public abstract void setPassword(byte[] password);
   public abstract void setCommonAttributes(AttributeList attributes);
   public abstract boolean authenticate() throws SocketException, ClientSendException, ClientReceiveException, EAPException;
   public abstract byte[] getSessionKey();
   }
