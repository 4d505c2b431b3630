/*
 * Adapts the Leap protocol engine to per-request module instances. Each request constructs a new
 * LEAPImpl, but only the first owns a Leap engine, and that owner is stored in the AuthInfo state
 * so later requests reuse it. Every method therefore works through stateHolder rather than this.
 * The engine must reach the PROCESS stage, through setParameters on the first request, before
 * process runs, and the stage becomes 3 once the engine reports the exchange finished.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.PersistentState;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.module.LEAP;

/**
 * This class uses the protocol class Leap to implement LEAP for
 * authentication servers.
 */
public class LEAPImpl extends LEAP
   {
   /**
    * The instance that owns the conversation's engine; it equals this only for the first request,
    * so leapEngine on later instances stays null.
    */
   private LEAPImpl stateHolder;
   private Leap leapEngine;

   public LEAPImpl(AuthInfo info) throws RADIUSException
      {
      // Slot 6 of the AuthInfo state carries the conversation from one request to the next.
      stateHolder = (LEAPImpl) info.getStateObject(PersistentState.STATE_LEAP);
      // Null means this is the first request; otherwise the stored owner's engine is forced to
      // PROCESS, because later requests skip setParameters.
      if (stateHolder == null)
         {
         // First request of the conversation: this instance holds the state
         stateHolder = this;
         leapEngine = new Leap();
         leapEngine.setStage(Leap.STATE_INITIALIZE);
         }
      else
         stateHolder.leapEngine.setStage(Leap.STATE_PROCESS);
      // Written back on every request, including the first, so the next request finds the owner.
      info.setStateObject(PersistentState.STATE_LEAP, stateHolder);
      }

   /**
    * Used by the server module to assemble the parameters for
    * the LEAP object.
    * 
    * @param userName
    *           The userName extracted from the RADIUS excchange or User-name attribute
    * @param leapIdentity
    *           The expected identity of the user, as set in the user database
    * @param passwordBytes
    *           The extracted password
    * @throws EAPException
    *            If the user name is null or empty
    */
   public final void setParameters(String userName, String leapIdentity, byte[] passwordBytes) throws EAPException
      {
      // Credentials are checked before the stage changes, so an EAPException for an empty user
      // name leaves the stage at INITIALIZE.
      stateHolder.leapEngine.setCredentials(userName, leapIdentity, passwordBytes);
      stateHolder.leapEngine.setStage(Leap.STATE_PROCESS);
      }

   /**
    * If this isn't invoked, the Identity prompt sent in step 1 of the
    * exchange will be "What's your name".
    * 
    * @param message
    *           The string to be used in the LEAP identity request.
    */
   public final void setIdentityRequestMessage(String message)
      {
      stateHolder.leapEngine.setIdentityRequestMessage(message);
      }

   /**
    * Process the server-side of the LEAP conversation. The conversation must be
    * in the PROCESS state.
    * 
    * @param info
    *           The AuthInfo instance for this authentication session.
    * @throws EAPException
    *            if the conversation is not in the PROCESS state or any part of
    *            the EAP exchange is incorrect.
    * @throws AccessRejectException
    *            If any part of the EAP exchange fails.
    */
   public final void process(AuthInfo info) throws EAPException, AccessRejectException
      {
      // On the first request this fails unless setParameters ran, since the constructor leaves the
      // stage at INITIALIZE.
      if (stateHolder.leapEngine.getStage() != Leap.STATE_PROCESS)
         throw new EAPException(new StringBuffer().append("LEAP").append(" Attempting to process data in the ")
               .append(stateHolder.getStateName()).append(" state. Must be in the STATE_PROCESS state.").toString());
      // Stage 3 is the value getStateName reports as COMPLETED; a false result leaves the stage at
      // PROCESS for the next round.
      if (stateHolder.leapEngine.process(info))
         stateHolder.leapEngine.setStage(3);
      }

   /**
    * Send an Access-Reject to the client.
    * 
    * @param a
    *           The attributes from the inbound RADIUS packet.
    * @param name
    *           The user name to include in the rejection message.
    * @throws AccessRejectException
    *            The exception that contains the response attributes.
    * @throws EAPException
    *            If the packet processing fails.
    */
   public final void createIdentityFailure(AttributeList a, String name) throws AccessRejectException, EAPException
      {
      String message = new StringBuffer().append("LEAP: Unknown User-Name '").append(name).append("'").toString();
      EAPPacket p = new LEAPPacket(a);
      AccessRejectException e = new AccessRejectException(message);
      // The Failure reuses the inbound packet identifier, and the method always ends by throwing,
      // with the response attributes carried inside the exception.
      AttributeList response = p.createFailure(p.getPacketIdentifier());
      e.setAttributes(response);
      throw e;
      }

   /**
    * Returns the current state of the LEAP conversation.
    * 
    * @return the current state. One of
    *         <ul>
    *         <li>1 (INITIALIZE)</li>
    *         <li>2 (PROCESS)</li>
    *         <li>3 (COMPLETED)</li>
    *         </ul>
    */
   public final int getState()
      {
      return stateHolder.leapEngine.getStage();
      }

   /**
    * @return A String representing the current state of the LEAP conversation.
    */
   public final String getStateName()
      {
      String s;
      switch (stateHolder.leapEngine.getStage())
         {
         case Leap.STATE_INITIALIZE:
            s = "INITIALIZE";
            break;
         case Leap.STATE_PROCESS:
            s = "PROCESS";
            break;
         case 3:
            s = "COMPLETED";
            break;
         default:
            s = new StringBuffer().append("UNKNOWN (").append(stateHolder.leapEngine.getStage()).append(")")
                  .toString();
            break;
         }
      return s;
      }
   }
