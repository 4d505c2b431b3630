/*
 * Runs a multi-round RADIUS exchange with an RSA ACE server. The constructor stores the caller's
 * attributes plus User-Name and the initial response. Each process call builds a new
 * Access-Request with the encrypted response as User-Password and any State attributes from the
 * last challenge, sends it, and records the outcome in one shared RSAACEInfo. info.state drives
 * the sequence: 1 before the first request, 2 while challenges continue, 3 after an Access-Accept
 * and 4 once finished. The handler, if set, is notified after every call.
 */
package com.calvilin.radserver3.auth.rsaace.client;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSEncrypt;
import com.calvilin.radserver3.radutil.Util;

public class RSAACEClient {

   private RADIUSClient client;
   /**
    * State attributes from the latest Access-Challenge, echoed in the next request; null
    * otherwise.
    */
   private Attribute[] stateAttributes = null;
   /**
    * Attributes common to every request; process adds User-Password and State to a new list built
    * from it, never to this one.
    */
   private AttributeList baseAttributes;
   /**
    * The single result object that every process call updates and returns.
    */
   private RSAACEInfo info = new RSAACEInfo();
   protected RSAACEHandler handler;

   /* This is the constructor which gets all information necessary for
    * the RADIUS/RSA ACE protocol process.
    */
   public
   RSAACEClient(RADIUSClient client,      // A handle to a RADIUS client. I need this for encrypting
                String userName,          // The username used for log on
                char[] password,          // This could be the RSA SecureID.
                AttributeList attributes, // A list of attributes from the original Access-Request packet
                //   which will be included in the packet which will be sent out.
                RSAACEHandler handler     // A handle to an RSAACEHandler instance. I will call
   //   rsaaceHandler on this instance on any packet I will get in return.
   ) {

      this.client = client;
      baseAttributes = new AttributeList(attributes);
      // User-Name
      baseAttributes.addAttribute(A.User_Name, userName);
      this.handler = handler;
      info.handler = this.handler;
      info.setResponse(Util.toUTF8(password));
      // initial state
      info.state = 1;

   }

   /** Sends the next Access-Request of the exchange with the ACE server
    * and processes its reply. This is called repeatedly until the
    * process is finished; the handler, if any, is notified each time.
    */
   public final
   RSAACEInfo process()
   throws ClientSendException, ClientReceiveException {

      // state 4: finished
      if (info.state == 4) {
         notifyHandler();
         return info;
      }

      // state 3: a completed state was already returned
      if (info.state == 3) {

         // A call after an Access-Accept is an error: state moves to 4 with error code -1.
         info.state = 4;
         info.errorCode = -1;
         info.errorMessage = "Already returned a completed state, "
                  + "this method must not be called again.";
         notifyHandler();
         return info;

      }

      // state 2: request in progress
      info.state = 2;

      // Construct a new packet from the base attributes, adding User-Password:
      AttributeList request = new AttributeList(baseAttributes);
      request.addAttribute(A.User_Password,
                     RADIUSEncrypt.encrypt(info.getResponseData(),
                                           client.getSecret(),
                                           client.getRequestAuthenticator())
                    );

      // Now add the state attributes, if we have any:
      if (stateAttributes != null) {
         request.mergeAttributes(stateAttributes);
      }

      // The condition for stateAttributes is: non null iff the previous response
      // from the server contained State attributes and
      //    null otherwise.
      stateAttributes = null;

      int stat = 0;

      try {
         
        client.reset();
        stat = client.authenticate(request);

      } catch (Exception e) {

         // Any exception from sending ends the exchange with error code -3 and the exception's
         // message.
         info.state = 4;
         info.errorCode = -3;
         info.errorMessage = e.getMessage();
         notifyHandler();
         return info;

      }

      // A nonzero client error ends the exchange with that code and text.
      if (client.getError() != 0) {
         info.state = 4;
         info.errorCode = client.getError();
         info.errorMessage = client.getErrorString();
         notifyHandler();
         return info;
      }

      // Stored before the status is examined, so the handler sees the reply attributes whatever
      // the outcome.
      info.attributes = client.getAttributes();

      switch (stat) {

         case 3: {

            // Access-Reject
            info.errorCode = -2;
            info.errorMessage = "Access-Reject recieved.";
            info.state = 4;

            break;

         }

         case 11: {

            // Access-Challenge: store the State attributes for later return:
            stateAttributes = client.getAttributes().getAttributeArray(A.State);
            // Get the Reply-Message which contains the ACE message:
            String message = info.attributes.getStringAttribute(A.Reply_Message);
            // Parse this message, assign value to info:
            info.parseMessage(message);
            // State stays 2, so the next process call answers this challenge with the State
            // attributes saved above.
            info.state = 2;

            break;

         }

         case 2: {

            // Access-Accept
            info.state = 3;

            break;

         }

         // Status 0, like any unlisted status, ends the exchange without this method setting an
         // error code.
         case 0: {

            info.state = 4;

            break;

         }

         default: {

            info.state = 4;

            break;
         }

      }

      notifyHandler();
      return info;

   }

   protected final
   void notifyHandler() {
      // A null handler is allowed; progress is then only visible through the returned info.
      if (handler != null) {
         handler.rsaaceHandler(info);
      }
   }

}
