/*
 * Wraps the EAP packet carried in a RADIUS request's attributes and builds EAP replies. The
 * constructor parses the packet from the AuthInfo request attributes. handleStartPacket answers an
 * EAP-Start with an Identity request and marks the response as Access-Challenge. validatePacket
 * checks the packet code and User-Name before handing the packet back.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

/** EAPInfo extracts and creates EAP attributes for use in EAP authentication requests.
 */
public final class EAPInfo
{
    /**
     * EAP code values, compared against packet.getCode().
     */
    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;
    
    private EAPPacket packet;
    private AuthInfo authInfo;
    
    public static final int IDENTITY = 0;

    /** Construct the EAPInfo object and extracts the EAPPacket from the request attributes.
     * @param authInfo AuthInfo whose request attributes contain "EAP-Message" attributes.
     */
    EAPInfo(AuthInfo authInfo)  throws EAPException
    {
        this.authInfo = authInfo;
        // Parsing happens once here; an EAPException from EAPPacket propagates, so no EAPInfo
        // exists without a parsed packet.
        packet = new EAPPacket(authInfo.getRequestAttributeList());
    }
        
    /** Returns the EAPPacket found in the "EAP-Message" RADIUS attribute. */
    public final EAPPacket getPacket()
    {
        return packet;
    }

    /** Attempts to handle a RADIUS Access-Request that contained EAP-START.
     *  
     *  <BR>
     *  If the input RADIUS request did contain an EAP-START message then
     *  this method will fill the response attributes with an EAP identity
     *  request.
     *  
     *  @param eapUsername Identity to put in the EAP Identity request;
     *                     null is sent as an empty identity.
     *  
     *  @return Returns true if a response was generated; false otherwise.
     */
    public final boolean handleStartPacket(String eapUsername)
    {
        // If the incoming packet is an EAP-Response message then we will
        // not write an EAP response back (to avoid a EAP packet loop).
        if(authInfo.getRequestType() == 1 &&
            packet.getType() == EAPPacket.IDENTITY &&
            packet.getCode() == RESPONSE)
            return false;
        
        // Only an EAP-Start is answered here.
        if(!packet.isEAPStart())
            return false;
        
        // Create an EAP Request message to hold the EAP Identitiy message.
        int responseId = 0;
        EAPPacket pkt = new EAPPacket();
        
        // If a username override was provided then put that identity in the
        // response.  If none was provided then use an empty identity.
        if(eapUsername == null)
            eapUsername = "";

        // The identifier is always 0, and the identity is sent as its UTF-8 bytes.
        AttributeList respAttrs = pkt.createIdentityRequest(responseId,
            Util.toUTF8(eapUsername));

        // The generated attribute list becomes the response attributes, then the response is
        // marked as an Access-Challenge.
        authInfo.setResponseAttributes(respAttrs);
        authInfo.setAccessChallenge();
        return true;
    }

    /**
     * Checks that the packet's code matches the expected code; any code other than REQUEST or
     * RESPONSE skips this check. It then checks that the request carries a User-Name and, when
     * radiusUsername is given, that Util.cmp finds it equal to the User-Name bytes. Each failure
     * throws EAPException; otherwise the parsed packet is returned.
     */
    private final EAPPacket validatePacket(byte[] radiusUsername,  int code)
        throws EAPException
    {
        if(code == RESPONSE && packet.getCode() != RESPONSE)
            throw new EAPException("EAP Packet code is not Response.");
            
        if(code == REQUEST && packet.getCode() != REQUEST)
            throw new EAPException("EAP Packet code is not Request.");
            
        // Attribute 1 is User-Name.
        byte [] eapUsername = authInfo.getRequestAttributeList().getBinaryAttribute(A.User_Name);
        if(eapUsername == null)
            throw new EAPException("User-Name attribute is missing.");

        if(radiusUsername != null &&
          !Util.cmp(radiusUsername,  eapUsername))
           /* Radius "User-Name" doesn't match "EAP-Message" data portion */
            throw new EAPException("User-Name attribute does not match EAP Identity.");

        return packet;
    }
}
