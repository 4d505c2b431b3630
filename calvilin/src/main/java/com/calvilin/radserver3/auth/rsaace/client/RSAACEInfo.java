/*
 * The state of one RSA ACE exchange, kept by RSAACEClient and handed to its RSAACEHandler after
 * every step. state is 1 before the first request, 2 while challenges continue, 3 after an
 * Access-Accept and 4 once finished. errorCode is 0 without error, -1 for a call after the
 * Access-Accept, -2 for an Access-Reject, -3 when sending failed, or the RADIUS client's error.
 * The handler reads the server's prompt and answers it through setResponse before the next
 * process call.
 */
package com.calvilin.radserver3.auth.rsaace.client;

import com.calvilin.radserver3.AttributeList;

public class RSAACEInfo {

   int state = 0;
   int errorCode = 0;
   String errorMessage = null;
   /**
    * Attributes of the latest reply from the server.
    */
   AttributeList attributes = null;
   RSAACEHandler handler = null;
   /**
    * The Reply-Message of the latest Access-Challenge; null when it had none.
    */
   private String message = null;
   /**
    * Sent as User-Password in the next request: first the password, then each answer.
    */
   private byte[] response = null;

   public
   RSAACEInfo() {
   }

   /** Keeps the Reply-Message of an Access-Challenge: the prompt the
    *  handler answers.
    */
   void parseMessage(String replyMessage) {
      message = replyMessage;
   }

   /** Sets the answer sent by the next process call.
    */
   public final void
   setResponse(byte[] response) {
      this.response = response;
   }

   public final byte[]
   getResponseData() {
      return response;
   }

   public final String
   getMessage() {
      return message;
   }

   public final int
   getState() {
      return state;
   }

   public final int
   getErrorCode() {
      return errorCode;
   }

   public final String
   getErrorMessage() {
      return errorMessage;
   }

   public final AttributeList
   getAttributes() {
      return attributes;
   }

}
