/*
 * Declares the server side of LEAP, the counterpart of LEAPCLIENT: an implementation receives the
 * user name, LEAP identity and password, then process advances the conversation by one RADIUS
 * request, and getState reports whether it is initialized, processing or completed.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;

/**
 * The LEAP server module exposes methods for LEAP
 * authentication.
 */
public abstract class LEAP
   {
   public abstract void setParameters(String userName, String leapIdentity, byte[] passwordBytes) throws EAPException;
   public abstract void setIdentityRequestMessage(String message);
   public abstract void process(AuthInfo info) throws EAPException, AccessRejectException;
   public abstract void createIdentityFailure(AttributeList a, String name) throws AccessRejectException, EAPException;
   public abstract int getState();
   public abstract String getStateName();
   }
