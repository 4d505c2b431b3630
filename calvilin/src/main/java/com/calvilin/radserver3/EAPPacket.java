/*
 * An EAP packet (RFC 3748) as RADIUS carries it in EAP-Message attributes (RFC 3579): the
 * attributes' values, joined in order, are the packet. An empty EAP-Message is an EAP-Start. The
 * create methods build a packet and return it as EAP-Message attributes.
 */
package com.calvilin.radserver3;

/**
 * Reads and builds EAP packets.
 */
public class EAPPacket
{
    /** EAP codes */
    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;
    public static final int SUCCESS = 3;
    public static final int FAILURE = 4;

    /** EAP types */
    public static final int IDENTITY = 1;

    /** RADIUS EAP-Message attribute */
    private static final int EAP_MESSAGE = 79;
    /** Largest value of one attribute */
    private static final int MAX_ATTRIBUTE_DATA = 253;

    private int code;
    private int identifier;
    /** Type of a Request or Response, 0 otherwise */
    private int type;
    /** Type-Data of a Request or Response */
    private byte[] data = new byte[0];
    private boolean start;

    public EAPPacket()
    {
    }

    /**
     * Reads the packet from the EAP-Message attributes of a RADIUS packet.
     * @throws EAPException if the packet is shorter than its header or its Length field says
     */
    public EAPPacket(AttributeList attributes) throws EAPException
    {
        Attribute[] parts = attributes.getAttributeArray(EAP_MESSAGE);
        int total = 0;
        for (int i = 0; i < parts.length; i++)
            total += parts[i].getAttributeData().length;
        byte[] b = new byte[total];
        total = 0;
        for (int i = 0; i < parts.length; i++) {
            byte[] part = parts[i].getAttributeData();
            System.arraycopy(part, 0, b, total, part.length);
            total += part.length;
        }
        if (total == 0) {
            start = true;
            return;
        }
        if (total < 4)
            throw new EAPException("EAP packet too short: " + total + " bytes.");
        code = b[0] & 0xff;
        identifier = b[1] & 0xff;
        int length = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        if (length < 4 || length > total)
            throw new EAPException("EAP packet length " + length + " does not fit the " + total + " bytes received.");
        if (code == REQUEST || code == RESPONSE) {
            if (length < 5)
                throw new EAPException("EAP " + getCodeName() + " without a type.");
            type = b[4] & 0xff;
            data = new byte[length - 5];
            System.arraycopy(b, 5, data, 0, data.length);
        }
    }

    /** True for an EAP-Start: an empty EAP-Message. */
    public final boolean isEAPStart()
    {
        return start;
    }

    public final boolean isIdentity()
    {
        return (code == REQUEST || code == RESPONSE) && type == IDENTITY;
    }

    public final int getCode()
    {
        return code;
    }

    public final String getCodeName()
    {
        switch (code) {
            case REQUEST: return "Request";
            case RESPONSE: return "Response";
            case SUCCESS: return "Success";
            case FAILURE: return "Failure";
            default: return "Unknown(" + code + ")";
        }
    }

    public final int getPacketIdentifier()
    {
        return identifier;
    }

    public final int getType()
    {
        return type;
    }

    public final String getTypeName()
    {
        switch (type) {
            case 1: return "Identity";
            case 2: return "Notification";
            case 3: return "Nak";
            case 4: return "MD5-Challenge";
            case 5: return "One-Time Password";
            case 6: return "Generic Token Card";
            case 13: return "EAP-TLS";
            case 17: return "LEAP";
            default: return "Unknown(" + type + ")";
        }
    }

    /** The Type-Data of a Request or Response. */
    public final byte[] getData()
    {
        return data;
    }

    /** The identity of an Identity Response (or the message of an Identity Request). */
    public final byte[] getIdentityBytes()
    {
        return data;
    }

    public final void setCode(int code)
    {
        this.code = code;
        start = false;
    }

    public final void setPacketIdentifier(int identifier)
    {
        this.identifier = identifier & 0xff;
    }

    public final void setData(int type, byte[] data)
    {
        this.type = type;
        this.data = data;
    }

    /** This packet as EAP-Message attributes. */
    public final AttributeList toServerAttributeList()
    {
        int length = (code == REQUEST || code == RESPONSE) ? 5 + data.length : 4;
        byte[] b = new byte[length];
        b[0] = (byte) code;
        b[1] = (byte) identifier;
        b[2] = (byte) (length >>> 8);
        b[3] = (byte) length;
        if (length > 4) {
            b[4] = (byte) type;
            System.arraycopy(data, 0, b, 5, data.length);
        }
        AttributeList list = new AttributeList();
        for (int i = 0; i < length; i += MAX_ATTRIBUTE_DATA) {
            byte[] part = new byte[Math.min(MAX_ATTRIBUTE_DATA, length - i)];
            System.arraycopy(b, i, part, 0, part.length);
            list.addAttribute(EAP_MESSAGE, part);
        }
        return list;
    }

    /** A packet of the given code, identifier, type and type data. */
    public static EAPPacket create(int code, int identifier, int type, byte[] data)
    {
        EAPPacket p = new EAPPacket();
        p.setCode(code);
        p.setPacketIdentifier(identifier);
        p.setData(type, data);
        return p;
    }

    public final AttributeList createSuccess(int identifier)
    {
        return create(SUCCESS, identifier, 0, new byte[0]).toServerAttributeList();
    }

    public final AttributeList createFailure(int identifier)
    {
        return create(FAILURE, identifier, 0, new byte[0]).toServerAttributeList();
    }

    public final AttributeList createIdentityRequest(int identifier, byte[] message)
    {
        return create(REQUEST, identifier, IDENTITY, message).toServerAttributeList();
    }

    /** An MD5-Challenge style Request: Value-Size, then the challenge value. */
    public final AttributeList createMD5Request(int type, int identifier, byte[] challenge)
    {
        byte[] value = new byte[1 + challenge.length];
        value[0] = (byte) challenge.length;
        System.arraycopy(challenge, 0, value, 1, challenge.length);
        return create(REQUEST, identifier, type, value).toServerAttributeList();
    }
}
