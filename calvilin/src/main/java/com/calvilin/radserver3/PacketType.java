/*
 * A RADIUS packet code as registered for one port type (0 authentication, 1 accounting, 2
 * DM/CoA). priority is 1 for a request and 0 for a response; disableType is 1 for a type the
 * server handles itself and 0 once disable() has diverted it to the extended packet handler.
 */
package com.calvilin.radserver3;

public class PacketType
{
    int code;
    int priority;
    int portType;
    int disableType;

    public PacketType()
    {
    }

    PacketType(int code, int priority, int portType, int disableType)
    {
        this.code = code;
        this.priority = priority;
        this.portType = portType;
        this.disableType = disableType;
    }

    /** @return the name of packet code code, "Unknown(code)" for one without a name */
    public String getName(int code)
    {
        switch (code)
        {
            case 1: return "Access-Request";
            case 2: return "Access-Accept";
            case 3: return "Access-Reject";
            case 4: return "Accounting-Request";
            case 5: return "Accounting-Response";
            case 11: return "Access-Challenge";
            case 12: return "Status-Server";
            case 13: return "Status-Client";
            case 40: return "Disconnect-Request";
            case 41: return "Disconnect-ACK";
            case 42: return "Disconnect-NAK";
            case 43: return "CoA-Request";
            case 44: return "CoA-ACK";
            case 45: return "CoA-NAK";
            default: return "Unknown(" + code + ")";
        }
    }

    public String getName()
    {
        return getName(code);
    }

    public String getTypeName()
    {
        return getName(code);
    }

    public int getType()
    {
        return code;
    }

    /** Diverts this type to the extended packet handler. */
    void disable()
    {
        disableType = 0;
    }

    public boolean isExtended()
    {
        return disableType == 0;
    }

    public boolean isRequest()
    {
        return priority == 1;
    }

    public boolean isResponse()
    {
        return priority == 0;
    }

    public boolean isAuthentication()
    {
        return portType == 0;
    }

    public boolean isAccounting()
    {
        return portType == 1;
    }

    public boolean isDynAuth()
    {
        return portType == 2;
    }

    boolean matches(int code, int portType)
    {
        return this.code == code && this.portType == portType;
    }

    /** @return the text after the proxy character in User-Name, "" if there is none */
    public String extractRealm(AttributeList list, char proxyChar)
    {
        String user = list.getStringAttribute(A.User_Name);
        int i = user == null ? -1 : user.indexOf(proxyChar);
        return i < 0 ? "" : user.substring(i + 1);
    }

    public String toString()
    {
        return getName() + " port type " + portType + (isRequest() ? " request" : " response")
            + (isExtended() ? " extended" : "");
    }
}
