/*
 * Wraps an EAP packet whose type data carries a three-byte LEAP header. It either strips that
 * header from received EAP data or builds outbound LEAP type data from a challenge and a user
 * name.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;

/**
 * The LEAPPacket is an internal class used by the LEAP class to encapsulate
 * the LEAP-specific processing of multiple EAP pakcets.
 */
public class LEAPPacket extends EAPPacket
   {
   /** Codes common to the EAP-family of protocols. Used when construct or deconstructing EAP packets. **/
   static final int CODE_UNSET    = 0;
   static final int CODE_REQUEST  = 1;
   static final int CODE_RESPONSE = 2;
   static final int CODE_SUCCESS  = 3;
   static final int CODE_FAILURE  = 3;

   static final byte LEAP_VERSION    = 1;
   /**
    * Header layout: the version comes first and byte 2 holds the challenge length; byte 1 is left
    * zero when building.
    */
   static final int HEADER_LENGTH  = 3;
   static final int RESPONSE_LENGTH= 8;

   private byte[] leapData;


   /**
    * @param attributes The attributes received from the RADIUS client.
    * @throws EAPException if there is a problem extracting the EAP data
    */
   public LEAPPacket(AttributeList attributes) throws EAPException {
      super(attributes);
      leapData = getLEAPData();
   }


   public LEAPPacket(int id, int code, byte[] challenge, byte[] userName) {
      setLEAPData(id, code, challenge, userName);
   }


   public LEAPPacket() { }


   public final byte[] getLEAPData() throws EAPException {
      if (leapData == null) {
         byte[] data = super.getData();
         // Type data shorter than the header yields an empty array. The result is cached, so the
         // EAP data is read only once; for example, 27 bytes of type data give 24 LEAP bytes.
         if (data.length < HEADER_LENGTH) leapData = new byte[0];
         else {
            leapData = new byte[data.length - HEADER_LENGTH];
            System.arraycopy(data, HEADER_LENGTH, leapData, 0, leapData.length);
         }
      }
      return leapData;
   }


   public final void setLEAPData(int id, int code, byte[] challenge, byte[] userName) {
      // For example, an 8-byte challenge and a 5-byte user name give a 16-byte packet with byte 2
      // set to 8, and the name follows the challenge.
      byte[] packet = new byte[HEADER_LENGTH + challenge.length + userName.length];
      packet[0] = LEAP_VERSION;
      packet[2] = (byte) challenge.length;
      System.arraycopy(challenge, 0, packet, HEADER_LENGTH, challenge.length);
      System.arraycopy(userName,  0, packet, HEADER_LENGTH + challenge.length, userName.length);
      // 17 is the EAP type for LEAP
      super.setData(17, packet);
      super.setCode(code);
      super.setPacketIdentifier(id);
   }
}
