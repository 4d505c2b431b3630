/*
 * Runs the server side of a LEAP conversation as a step machine, advanced by one RADIUS request
 * per call to process. It checks the identity and sends an MS-CHAP challenge, then checks the
 * peer's NT response against one computed from the stored password. It then answers the peer's own
 * challenge and derives a session key, which is salt-encoded and returned in a vendor-specific
 * attribute with an Access-Accept. Every request must carry the expected EAP identifier, and
 * credentials must be set before the identity and response checks run. The stage field is only
 * stored here and is driven by the owning module.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSEncrypt;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.VendorSpecific;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;

/**
 * Provides support for server-side LEAP authentication.
 */
public class Leap
   {
   /* Phases of the conversation */
   protected static final int STATE_IDENTITY_STEP1         = 1;
   protected static final int STATE_CLIENT_CHALLENGE_STEP2 = 2;
   protected static final int STATE_MSCHAP_RESPONSE_STEP3  = 3;
   protected static final int STATE_SEND_SUCCESS_STEP4     = 4;
   protected static final int STATE_APC_REQUEST_STEP5      = 5;
   protected static final int STATE_SEND_APC_RESPONSE_STEP6 = 6;

   public static final int SEND_SUCCESS = 7;
   /** Version of the LEAP protocol. */
   public static final byte LEAPVersion = 1;


   /**
    * The prefix is 17 ASCII characters, which is why the attribute buffer below is sized at 17
    * plus the encoded key length.
    */
   private static final String SESSION_KEY_PREFIX_TEXT = "leap:session-key=";
   private static final byte[]  SESSION_KEY_PREFIX = Util.toUTF8(SESSION_KEY_PREFIX_TEXT);
   private static final int LEAP_TYPE          = 17;
   /**
    * 24 bytes is the NT response compared in step 3, and 8 bytes is the peer challenge used in
    * step 5.
    */
   private static final int NT_RESPONSE_LENGTH = 24;
   private static final int PEER_CHALLENGE_LENGTH = 8;

   /** Internal stage code: initialized. */
   protected static final int STATE_INITIALIZE = 1;
   /** Internal stage code: processing. */
   protected static final int STATE_PROCESS    = 2;


   /**
    * process handles only steps 1, 3 and 5; with any other value it returns false after the
    * identifier check.
    */
   private int step = STATE_IDENTITY_STEP1;
   private int stage; // Initialize, Process, or Completed
   private String identityRequestMessage = "What's your name";
   private byte[] password;
   private byte[] expectedIdentity;
   private byte[] userNameBytes;
   private MSChap mschap = new MSChap();
   /**
    * Starts at zero, so the first EAP message must carry identifier 0. It is incremented after
    * every accepted request and becomes the identifier of the reply.
    */
   private int packetId;
   private byte[] challenge;
   private byte[] ntResponse;

   /**
    * Start a new LEAP conversation
    * 
    * @throws RADIUSException If initialization fails.
    */
   public Leap() throws RADIUSException
      {
      // Starts at step 1; the stage stays 0 until the owner sets it.
      step = STATE_IDENTITY_STEP1;
      }

   /**
    * Sets the stage for this server.
    * 
    * @param stage
    *           The new stage
    */
   protected final void setStage(int stage)
      {
      this.stage = stage;
      }

   /**
    * Retrieves the stage for this server.
    */
   protected final int getStage()
      {
      return stage;
      }

   /**
    * Used by the server to assemble the parameters for the LEAP object.
    * 
    * @param userName
    *           The userName extracted from the RADIUS excchange or User-name attribute
    * @param leapIdentity
    *           The expected identity of the user, as set in the user database
    * @param passwordBytes
    *           The extracted password
    * @throws EAPException
    *            If the user name is <code>null</code> or empty
    */
   protected final void setCredentials(String userName, String leapIdentity, byte[] passwordBytes) throws EAPException
      {
      if (userName == null || userName.length() == 0) throw new EAPException("User-Name is null or empty");
      userNameBytes = Util.toUTF8(userName);
      // With no LEAP identity, the user name itself is the expected EAP identity. A null password
      // becomes an empty array, so the hash calls in process always get input.
      if (leapIdentity == null)
         expectedIdentity = userNameBytes;
      else
         expectedIdentity = Util.toUTF8(leapIdentity);
      password = (passwordBytes == null) ? new byte[0] : passwordBytes;
      }

   /**
    * If this isn't invoked, the Identity prompt sent in step 1 of the
    * exchange will be "What's your name".
    * 
    * @param leapIdentityRequest
    *           The string to be used in the LEAP identity request.
    */
   public final void setIdentityRequestMessage(String leapIdentityRequest)
      {
      identityRequestMessage = leapIdentityRequest;
      }

   /**
    * Process the server-side of the LEAP conversation.
    * <P>
    * An AccessRejectException will be thrown if the expected identity is not
    * present, if the challenge response does not match the expected value, or
    * if any part of the LEAP exchange fails.
    * 
    * @param info
    *           The AuthInfo instance for this authentication session.
    * @return <code>true</code> if the exchange has completed successfully, <code>false</code> otherwise.
    * @throws EAPException
    *            if any part of the EAP exchange is
    *            incorrect.
    * @throws AccessRejectException
    *            If any part of the EAP exchange fails.
    */
   public final boolean process(AuthInfo info) throws EAPException, AccessRejectException
      {
      // Identifier trace: an EAP-Start with id 0 gets an Identity request with id 1, and the
      // Identity reply with id 1 gets a challenge with id 2. The response with id 2 gets a Success
      // with id 3, and the peer request with id 3 gets the answer with id 4.
      AttributeList attrs = info.getRequestAttributeList();
      // 79 is the EAP-Message attribute
      if (!attrs.exists(A.EAP_Message)) throw new EAPException("RADIUS packet does not contain an EAP-Message.");
      LEAPPacket p = new LEAPPacket(attrs);

      // Use the Packet Identifier to make sure that the packet type makes sense
      if (packetId != p.getPacketIdentifier())
         {
         // The Failure carries the expected identifier, not the one received, because packetId is
         // incremented only after this check passes.
         throw reject(p.createFailure(packetId), new StringBuffer().append("Expecting packetId ").append(packetId)
               .append(", found ").append(p.getPacketIdentifier()).toString());
         }
      packetId++;
      switch (step)
         {
         case STATE_IDENTITY_STEP1: // Expect EAP-Start or an Identity

            // Check for start of EAP
            if (p.isEAPStart())
               {
               // The step stays at 1, so the Identity reply is handled by the next call.
               info.setResponseAttributes(p.createIdentityRequest(packetId, Util.toUTF8(identityRequestMessage)));
               info.setAccessChallenge();
               return false;
               }

            if (!p.isIdentity())
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("Expecting EAP Identity, found ")
                     .append(p.getCodeName()).toString());
               }

            // Ok, we have an Identity packet: check that it's valid
            byte[] messageIdentity = p.getIdentityBytes();
            // Accepted if the identity equals the expected one, or if the second comparison, which
            // starts at offset 2 of the expected identity, succeeds.
            if (!Util.cmp(expectedIdentity, messageIdentity)
                  && !Util.cmp(expectedIdentity, 2, messageIdentity, 0, messageIdentity.length))
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("EAP packet Identity [")
                     .append(Util.toUTF8(messageIdentity))
                     .append("doesn't match the expected identity [").append(Util.toUTF8(expectedIdentity)).toString());
               }

            // Create a challenge and send it out
            challenge = mschap.createChallenge();

            // The challenge just stored in the field is needed again in step 3 and for the step-5
            // session key; it goes out with the expected identity as the name.
            LEAPPacket r = new LEAPPacket(packetId, LEAPPacket.CODE_REQUEST, challenge, expectedIdentity);
            info.setResponseAttributes(r.toServerAttributeList());
            info.setAccessChallenge();
            // Step 2 is never entered; the conversation jumps straight to checking the NT
            // response.
            step = STATE_MSCHAP_RESPONSE_STEP3;
            break;
         // The reply must be an EAP Response of type 17. A wrong code raises an Access-Reject and
         // a wrong type an EAPException, each after a Failure has been set.
         case STATE_MSCHAP_RESPONSE_STEP3: // Check for MS-MSCHAP challenge response
            if (p.getCode() != LEAPPacket.CODE_RESPONSE)
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("EAP packet code is ")
                     .append(p.getCodeName()).append(" expecting RESPONSE").toString());
               }

            else if (p.getType() != LEAP_TYPE)
               {
               info.setResponseAttributes(p.createFailure(packetId));
               throw new EAPException(
                     new StringBuffer().append("LEAP: Expected type LEAP, got ").append(p.getTypeName()).toString());
               }

            // Verify client's challenge response

            byte[] responseValue = p.getLEAPData();
            // Only the first 24 bytes of LEAP data are compared; shorter data goes to the
            // comparison unchanged.
            if (responseValue.length > NT_RESPONSE_LENGTH)
               {
               byte[] temp = new byte[NT_RESPONSE_LENGTH];
               System.arraycopy(responseValue, 0, temp, 0, NT_RESPONSE_LENGTH);
               responseValue = temp;
               }

            try
               {
               // Kept in a field because the step-5 session key also hashes this NT response.
               ntResponse = mschap.NtChallengeResponse(challenge, password, false);
               }
            catch (RADIUSException e)
               {
               throw new AccessRejectException(new StringBuffer().append("Can't access DES encoding algorithm - ")
                     .append(e.getMessage()).toString());
               }

            // If the responses don't match then reject the response
            if (!Util.cmp(responseValue, ntResponse))
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("LEAP: incorrect NtChallengeResponse. ")
                     .append("Received 0x").append(Util.toHexString(responseValue)).toString());
               }

            // Matching responses - send a success and then wait for the next step
            info.setResponseAttributes(p.createSuccess(packetId));
            // The conversation continues (the step moves to 5 and process still returns false), so
            // the Success goes out in an Access-Challenge: a NAS returns State only after one.
            info.setAccessChallenge();
            step = STATE_APC_REQUEST_STEP5;
            break;

         case STATE_APC_REQUEST_STEP5:
            // Here the peer sends a LEAP Request whose first 8 bytes are used as its own challenge
            // to the server.
            if (p.getCode() != LEAPPacket.CODE_REQUEST)
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("EAP packet code is ")
                     .append(p.getCodeName()).append(" expecting RESPONSE").toString());
               }

            else if (p.getType() != LEAP_TYPE)
               {
               throw reject(p.createFailure(packetId), new StringBuffer().append("EAP packet code is ")
                     .append(p.getCodeName()).append(" expecting RESPONSE").toString());
               }

            // Verify client's challenge response
            byte[] peerChallenge = p.getLEAPData();
            if (peerChallenge.length > PEER_CHALLENGE_LENGTH)
               {
               byte[] temp = new byte[PEER_CHALLENGE_LENGTH];
               System.arraycopy(peerChallenge, 0, temp, 0, PEER_CHALLENGE_LENGTH);
               peerChallenge = temp;
               }
            // The hash of the NT password hash keys the answer to the peer challenge and also
            // feeds the session key.
            final byte[] passwordHash = mschap.NtPasswordHash(mschap.toUnicode(password));
            final byte[] passwordHashHash = mschap.HashNtPasswordHash(passwordHash);
            byte[] response;
            try
               {
               response = mschap.ChallengeResponse(peerChallenge, passwordHashHash);
               }
            catch (RADIUSException e)
               {
               throw new AccessRejectException(new StringBuffer().append("Can't access DES encoding algorithm - ")
                     .append(e.getMessage()).toString());
               }
            // The session key is the MD5 hash of the PasswordHashHash, the peer challenge,
            // the response to the peer challenge, the server challenge and the NT response.
            // It is salt-encoded before being sent.

            byte[] sessionKey = new byte[16];
            // All 16 MD5 bytes become the key, and changing the order of the updates would change
            // the key.
            final MessageDigest md5 = MD5Digest.get();
            md5.update(passwordHashHash);
            md5.update(peerChallenge);
            md5.update(response);
            md5.update(challenge);
            md5.update(ntResponse);
            System.arraycopy(md5.digest(), 0, sessionKey, 0, 16);
            // Salt encoding ties the key to this request's authenticator and the shared secret.
            byte[] sessionKeyEncoded = RADIUSEncrypt.saltEncode(sessionKey, info.getSecret(), info.getAuthenticator());

            // Vendor 9, sub-attribute 1, carries the text prefix followed directly by the encoded
            // key.
            VendorSpecific vs = new VendorSpecific(9);
            byte[] keyAttributeData = new byte[SESSION_KEY_PREFIX.length + sessionKeyEncoded.length];
            System.arraycopy(SESSION_KEY_PREFIX, 0, keyAttributeData, 0, SESSION_KEY_PREFIX.length);

            System.arraycopy(sessionKeyEncoded, 0, keyAttributeData, SESSION_KEY_PREFIX.length, sessionKeyEncoded.length);
            vs.addAttribute(new Attribute(1, keyAttributeData));
            AttributeList attrsResponse = new AttributeList();
            attrsResponse.addAttribute(vs.getAttribute());

            // The answer to the peer challenge goes back as a LEAP Response with the next
            // identifier, merged after the key attribute.
            LEAPPacket r2 = new LEAPPacket(packetId, LEAPPacket.CODE_RESPONSE, response, expectedIdentity);
            attrsResponse.mergeAttributes(r2.toServerAttributeList());
            info.setResponseAttributes(attrsResponse);
            info.setAccessAccept();
            // The only path that returns true, which lets the module mark the conversation
            // complete.
            return true;
         default:
            break;
         }
      // Reached after steps 1 and 3 and for any unhandled step.
      return false;
      }

   /**
    * The reject path sends only the attributes held by the exception, so the EAP-Failure goes
    * there.
    */
   private static AccessRejectException reject(AttributeList failure, String message)
      {
      AccessRejectException e = new AccessRejectException(message);
      e.setAttributes(failure);
      return e;
      }

   /**
    * @return the current step of the conversation
    */
   protected final int getStep()
      {
      return step;
      }

   /**
    * @return the name of the current step of the conversation
    */
   private final String getStepName()
      {
      String s;
      // Maps the step code to a label and shows unknown values by number.
      switch (step)
         {
         case STATE_IDENTITY_STEP1:
            s = "IDENTITY_STEP1";
            break;
         case STATE_CLIENT_CHALLENGE_STEP2:
            s = "CLIENT_CHALLENGE_STEP2";
            break;
         case STATE_MSCHAP_RESPONSE_STEP3:
            s = "MSCHAP_RESPONSE_STEP3";
            break;
         case STATE_SEND_SUCCESS_STEP4:
            s = "SEND_SUCCESS_STEP4";
            break;
         case STATE_APC_REQUEST_STEP5:
            s = "APC_REQUEST_STEP5";
            break;
         case STATE_SEND_APC_RESPONSE_STEP6:
            s = "SEND_APC_RESPONSE_STEP6";
            break;
         default:
            s = new StringBuffer().append("Unknown (").append(step).append(")").toString();
            break;
         }
      return s;
      }
   }
