/*
 * One RADIUS attribute, type | length | value (RFC 2865 section 5), with the attribute numbers of
 * A. A tagged attribute (RFC 2868) keeps its tag byte inside the value until convertToTunnel
 * moves it into tunnelTag; the encoder writes it back, so the encoded bytes do not change. A
 * sub-attribute of a VendorSpecific carries its vendor-type as tag and the vendor id in vendor.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;
import com.calvilin.radserver3.radutil.Util;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class Attribute extends A
{
    private int tag;
    private byte[] data;
    private boolean tunnel;
    private int tunnelTag;

    /** vendor id of a sub-attribute, 0 for a standard attribute */
    int vendor;

    public Attribute(int tag, byte[] data)
    {
        this.tag = tag & 0xff;
        this.data = data == null ? new byte[0] : data;
    }

    /** A tagged attribute, encoded as tag, length, tunnelTag, data. */
    public Attribute(int tag, int tunnelTag, byte[] data)
    {
        this(tag, data);
        this.tunnel = true;
        this.tunnelTag = tunnelTag & 0xff;
    }

    /** A time value: seconds since 1970, 4 bytes. */
    public Attribute(int tag, Date date)
    {
        this(tag, ByteIterator.toBytes((int)(date.getTime() / 1000)));
    }

    public int getTag()
    {
        return tag;
    }

    /** The value, without the tag byte once convertToTunnel has taken it out. */
    public byte[] getAttributeData()
    {
        return data;
    }

    public int getDataLength()
    {
        return data.length;
    }

    /** The encoded length: type, length, tag byte if any, value. */
    public int getLength()
    {
        return data.length + (tunnel ? 3 : 2);
    }

    /**
     * The data type from the dictionaries: 0 unknown, 1 integer, 2 binary, 4 text, 8 date, 16 IPv4
     * address, plus 0x20 when tagged. The encryption bits are dropped, and octets and the IPv6
     * forms count as binary.
     */
    public int getDataType()
    {
        int t = dictionaryType() & ~(64 | 128);
        if (t > 0x3f)
            t = 2 | (t & 0x20);
        return t;
    }

    /** The type bits of the first dictionary that holds this attribute, 0 if none does. */
    private int dictionaryType()
    {
        int t = 0;
        RADIUSDictionary[] d = Dict.getDictionaries();
        for (int i = 0; i < d.length && t == 0; i++)
            t = d[i].getAttributeType(vendor, tag);
        return t;
    }

    /** The value read as a big-endian unsigned number of up to 4 bytes. */
    public int getInt()
    {
        int v = 0;
        for (int i = 0; i < data.length && i < 4; i++)
            v = (v << 8) | (data[i] & 0xff);
        return v;
    }

    /** @return the IPv4 or IPv6 address held, or null if the value is not one */
    public InetAddress getIP()
    {
        try
        {
            return InetAddress.getByAddress(data);
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    public String getString()
    {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** @return true if the value is UTF-8 text without control characters */
    public boolean isPrintable()
    {
        String s = getString();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\uFFFD' || Character.isISOControl(c))
                return false;
        }
        return true;
    }

    public boolean isPrintableAscii()
    {
        for (int i = 0; i < data.length; i++)
            if (data[i] < 0x20 || data[i] > 0x7e)
                return false;
        return true;
    }

    public boolean isTunnelAttribute()
    {
        return tunnel;
    }

    /**
     * Moves the first value byte into the tunnel tag (RFC 2868). A tagged text value whose first
     * byte is above 0x1F has no tag and stays as it is. Converting twice changes nothing.
     */
    public void convertToTunnel()
    {
        if (tunnel || data.length == 0)
            return;
        int t = dictionaryType();
        if ((data[0] & 0xff) > 0x1f && (t & 4) != 0 && (t & 128) == 0)
            return;
        tunnel = true;
        tunnelTag = data[0] & 0xff;
        byte[] v = new byte[data.length - 1];
        System.arraycopy(data, 1, v, 0, v.length);
        data = v;
    }

    public int getTunnelTag()
    {
        return tunnelTag;
    }

    public byte[] getTunnelValue()
    {
        return data;
    }

    /** @return the vendor id: of a Vendor-Specific attribute its first 4 value bytes */
    public int getVendorID()
    {
        if (tag != Vendor_Specific || data.length < 4)
            return vendor;
        return ByteIterator.toInt(data, 0);
    }

    /** Writes the wire form. */
    final void write(ByteArrayOutputStream out)
    {
        out.write(tag);
        out.write(getLength());
        if (tunnel)
            out.write(tunnelTag);
        out.write(data, 0, data.length);
    }

    public String toString()
    {
        String name = vendor == 0 ? AttributeName.lookup(tag) : vendor + ":" + tag;
        String tagText = tunnel ? tunnelTag + " " : "";
        String value = isPrintable() ? getString() : "0x" + Util.toHexString(data);
        return name + " = " + tagText + value;
    }
}
