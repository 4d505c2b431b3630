/*
 * Runs the peer side of a LEAP conversation against a RADIUS server through the RADIUSClient,
 * mirroring Leap's server side: it answers the Identity request, answers the server's challenge
 * with the MS-CHAP NT response, sends its own challenge after the EAP-Success, and checks the
 * server's answer in the final Access-Accept, whose session key it decodes. A Request for any
 * other EAP type is answered with a Nak asking for LEAP.
 */
package com.calvilin.radserver3.module.leapclient;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSEncrypt;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.module.LEAPCLIENT;
import com.calvilin.radserver3.module.leap.LEAPPacket;
import com.calvilin.radserver3.radutil.Util;

import java.net.SocketException;

/**
 * Provides support for client-side LEAP authentication.
 */
public class LEAPCLIENTImpl extends LEAPCLIENT
   {
   private static final byte[] SESSION_KEY_PREFIX = Util.toUTF8("leap:session-key=");
   private static final int LEAP_TYPE = 17;
   private static final int CHALLENGE_LENGTH = 8;
   /** Bounds the number of Access-Challenges one authenticate call answers. */
   private static final int MAX_ROUNDS = 10;

   private String userName;
   private byte[] leapIdentity;
   private byte[] password = new byte[0];
   private AttributeList commonAttributes = new AttributeList();
   private byte[] sessionKey;

   public LEAPCLIENTImpl(RADIUSClient client)
      {
      super(client);
      }

   public final void setUserName(String userName)
      {
      this.userName = userName;
      }

   /**
    * @param leapIdentity
    *           The identity sent in the EAP Identity response; the user name when not set.
    */
   public final void setLEAPIdentity(String leapIdentity)
      {
      this.leapIdentity = (leapIdentity == null) ? null : Util.toUTF8(leapIdentity);
      }

   public final void setPassword(byte[] password)
      {
      this.password = (password == null) ? new byte[0] : password;
      }

   /**
    * @param attributes
    *           Attributes added to every Access-Request (NAS-IP-Address, Calling-Station-Id, ...).
    */
   public final void setCommonAttributes(AttributeList attributes)
      {
      commonAttributes = (attributes == null) ? new AttributeList() : attributes;
      }

   /**
    * Runs the LEAP exchange.
    * 
    * @return <code>true</code> if the server sent an Access-Accept with the right answer to the
    *         peer challenge, <code>false</code> on an Access-Reject, an EAP-Failure, a wrong answer or
    *         a reply the client refused (see RADIUSClient.getError()).
    * @throws EAPException
    *            If the user name is not set or a reply's EAP-Message cannot be decoded.
    */
   public final boolean authenticate() throws SocketException, ClientSendException, ClientReceiveException, EAPException
      {
      if (userName == null || userName.length() == 0) throw new EAPException("User-Name is null or empty");
      sessionKey = null;
      byte[] name = Util.toUTF8(userName);
      byte[] identity = (leapIdentity == null) ? name : leapIdentity;
      byte[] peerChallenge = null;
      EAPPacket out = EAPPacket.create(EAPPacket.RESPONSE, 0, EAPPacket.IDENTITY, identity);
      Attribute[] state = new Attribute[0];
      try
         {
         MSChap mschap = new MSChap();
         for (int round = 0; round < MAX_ROUNDS; round++)
            {
            AttributeList request = new AttributeList(commonAttributes);
            request.addAttribute(A.User_Name, userName);
            request.mergeAttributes(out.toServerAttributeList());
            request.mergeAttributes(state);
            request.addAttribute(A.Message_Authenticator, new byte[16]);
            // The next request gets a new authenticator, so keep the one the key is hidden with.
            byte[] authenticator = client.getRequestAuthenticator();
            int code = client.authenticate(request);
            if (code != 2 && code != 11) return false;
            AttributeList response = client.getAttributes();
            LEAPPacket p = new LEAPPacket(response);
            if (code == 2)
               {
               // Access-Accept: the server's answer to the peer challenge, and the session key
               Attribute[] key = response.getVendorSpecific(9, 1);
               if (peerChallenge == null || p.getCode() != EAPPacket.RESPONSE || p.getType() != LEAP_TYPE
                     || key.length != 1) return false;
               byte[] hashHash = mschap.HashNtPasswordHash(mschap.NtPasswordHash(mschap.toUnicode(password)));
               // The 24-byte answer is followed by the user name
               byte[] answer = mschap.ChallengeResponse(peerChallenge, hashHash);
               if (!Util.cmp(p.getLEAPData(), 0, answer, 0, answer.length)) return false;
               byte[] value = key[0].getAttributeData();
               if (!Util.cmp(value, 0, SESSION_KEY_PREFIX, 0, SESSION_KEY_PREFIX.length)) return false;
               byte[] encoded = new byte[value.length - SESSION_KEY_PREFIX.length];
               System.arraycopy(value, SESSION_KEY_PREFIX.length, encoded, 0, encoded.length);
               sessionKey = RADIUSEncrypt.saltDecode(encoded, client.getSecret(), authenticator);
               return true;
               }
            // Access-Challenge: its State goes back with the next request
            state = response.getAttributeArray(A.State);
            int id = p.getPacketIdentifier();
            if (p.getCode() == EAPPacket.SUCCESS)
               {
               // Now the peer challenges the server
               peerChallenge = mschap.createChallenge();
               out = new LEAPPacket(id, EAPPacket.REQUEST, peerChallenge, name);
               }
            else if (p.getCode() != EAPPacket.REQUEST)
               return false;
            else if (p.isIdentity())
               out = EAPPacket.create(EAPPacket.RESPONSE, id, EAPPacket.IDENTITY, identity);
            else if (p.getType() == LEAP_TYPE && p.getLEAPData().length >= CHALLENGE_LENGTH)
               {
               byte[] challenge = new byte[CHALLENGE_LENGTH];
               System.arraycopy(p.getLEAPData(), 0, challenge, 0, CHALLENGE_LENGTH);
               out = new LEAPPacket(id, EAPPacket.RESPONSE, mschap.NtChallengeResponse(challenge, password, false), name);
               }
            else
               out = EAPPacket.create(EAPPacket.RESPONSE, id, 3, new byte[] { LEAP_TYPE }); // Nak
            }
         }
      catch (RADIUSException e)
         {
         throw new EAPException(new StringBuffer().append("LEAP: ").append(e.getMessage()).toString());
         }
      return false;
      }

   /**
    * @return the session key of the last successful authenticate, or <code>null</code>.
    */
   public final byte[] getSessionKey()
      {
      return sessionKey;
      }
   }
