/*
 * A Vendor-Specific attribute (26): vendor id (4 bytes) followed by sub-attributes of that vendor,
 * each vendor-type | length | value (RFC 2865 section 5.26). A value whose sub-attributes do not
 * parse is kept as it came, so getAttribute gives it back unchanged. addVendor keeps a table of
 * vendor names by id.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class VendorSpecific
{
    private static Hashtable vendors = new Hashtable();

    private int vendorId;
    private Vector attributes = new Vector();

    /** The value as received, while it holds no standard sub-attributes. */
    private byte[] raw;

    public static void addVendor(String name, int vendorId)
    {
        vendors.put(Integer.valueOf(vendorId), name);
    }

    public VendorSpecific(int vendorId)
    {
        this.vendorId = vendorId;
    }

    /** Takes apart a Vendor-Specific attribute. */
    public VendorSpecific(Attribute vsa)
    {
        vendorId = vsa.getVendorID();
        byte[] d = vsa.getAttributeData();
        AttributeList l = new AttributeList();
        try
        {
            l.loadRadiusAttributes(d, 4, d.length - 4);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            raw = d;
            return;
        }
        if (d.length < 4)
            raw = d;
        Attribute[] a = l.getAttributes();
        for (int i = 0; i < a.length; i++)
            addAttribute(a[i]);
    }

    public void addAttribute(Attribute a)
    {
        a.vendor = vendorId;
        attributes.add(a);
    }

    public void addAttribute(int vendorType, byte[] value)
    {
        addAttribute(new Attribute(vendorType, value));
    }

    public int size()
    {
        return attributes.size();
    }

    public Attribute getAttributeAt(int i)
    {
        return (Attribute)attributes.get(i);
    }

    public void setAttributeAt(int i, Attribute a)
    {
        a.vendor = vendorId;
        attributes.set(i, a);
    }

    public Attribute[] getAttributes()
    {
        return (Attribute[])attributes.toArray(new Attribute[attributes.size()]);
    }

    /** @return the Vendor-Specific attribute holding the vendor id and the sub-attributes */
    public Attribute getAttribute()
    {
        if (raw != null)
            return new Attribute(A.Vendor_Specific, raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteIterator.toBytes(vendorId), 0, 4);
        for (int i = 0; i < attributes.size(); i++)
            ((Attribute)attributes.get(i)).write(out);
        return new Attribute(A.Vendor_Specific, out.toByteArray());
    }
}
