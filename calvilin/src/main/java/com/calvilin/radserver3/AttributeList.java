/*
 * The attributes of one packet in wire order, duplicates kept. loadRadiusAttributes parses an
 * attribute block and createRadiusAttributeBlock writes it back byte for byte; findPosition gives
 * an attribute's offset inside that block. The getters for one attribute read the first match and
 * return null (getInt 0, the arrays empty) when there is none. Adding or merging null does
 * nothing.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

public class AttributeList
{
    private Vector list = new Vector();

    public AttributeList()
    {
    }

    /** An independent copy of the list (the attributes themselves are shared). */
    public AttributeList(AttributeList l)
    {
        if (l != null)
            list.addAll(l.list);
    }

    public AttributeList(Attribute[] a)
    {
        mergeAttributes(a);
    }

    public void loadRadiusAttributes(byte[] buf, int off, int len)
    {
        loadRadiusAttributes(buf, off, len, true);
    }

    /**
     * Appends the attributes of the block buf[off, off+len). The values are always copied out of
     * buf, whatever copy says.
     *
     * @throws ArrayIndexOutOfBoundsException if an attribute is shorter than 2 bytes or runs past
     *         the end of the block
     */
    public void loadRadiusAttributes(byte[] buf, int off, int len, boolean copy)
    {
        int end = off + len;
        while (off < end)
        {
            if (off + 2 > end)
                throw new ArrayIndexOutOfBoundsException("attribute header at offset " + off + " runs past the end of the block");
            int l = buf[off + 1] & 0xff;
            if (l < 2 || off + l > end)
                throw new ArrayIndexOutOfBoundsException("attribute " + (buf[off] & 0xff) + " at offset " + off
                    + " has length " + l + ", " + (end - off) + " bytes left");
            byte[] v = new byte[l - 2];
            System.arraycopy(buf, off + 2, v, 0, v.length);
            list.add(new Attribute(buf[off], v));
            off += l;
        }
    }

    public byte[] createRadiusAttributeBlock()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < list.size(); i++)
            ((Attribute)list.get(i)).write(out);
        return out.toByteArray();
    }

    /** @return the byte offset of the first attribute tag inside the attribute block, or -1 */
    public int findPosition(int tag)
    {
        int pos = 0;
        for (int i = 0; i < list.size(); i++)
        {
            Attribute a = (Attribute)list.get(i);
            if (a.getTag() == tag)
                return pos;
            pos += a.getLength();
        }
        return -1;
    }

    private Attribute find(int tag)
    {
        for (int i = 0; i < list.size(); i++)
        {
            Attribute a = (Attribute)list.get(i);
            if (a.getTag() == tag)
                return a;
        }
        return null;
    }

    public boolean exists(int tag)
    {
        return find(tag) != null;
    }

    public byte[] getBinaryAttribute(int tag)
    {
        Attribute a = find(tag);
        return a == null ? null : a.getAttributeData();
    }

    public String getStringAttribute(int tag)
    {
        Attribute a = find(tag);
        return a == null ? null : a.getString();
    }

    /** @return the 4 or 16 byte address, or null */
    public InetAddress getIPAttribute(int tag)
    {
        Attribute a = find(tag);
        return a == null ? null : a.getIP();
    }

    public int getInt(int tag)
    {
        Attribute a = find(tag);
        return a == null ? 0 : a.getInt();
    }

    public Attribute[] getAttributeArray(int tag)
    {
        return getAttributeList(tag).getAttributes();
    }

    public AttributeList getAttributeList(int tag)
    {
        AttributeList l = new AttributeList();
        for (int i = 0; i < list.size(); i++)
            if (((Attribute)list.get(i)).getTag() == tag)
                l.list.add(list.get(i));
        return l;
    }

    /** The sub-attributes vendorType of the Vendor-Specific attributes of vendorId. */
    public Attribute[] getVendorSpecific(int vendorId, int vendorType)
    {
        AttributeList l = new AttributeList();
        for (int i = 0; i < list.size(); i++)
        {
            Attribute a = (Attribute)list.get(i);
            if (a.getTag() != A.Vendor_Specific || a.getVendorID() != vendorId)
                continue;
            Attribute[] sub = new VendorSpecific(a).getAttributes();
            for (int j = 0; j < sub.length; j++)
                if (sub[j].getTag() == vendorType)
                    l.list.add(sub[j]);
        }
        return l.getAttributes();
    }

    /** @return the encoded length of the list in bytes */
    public int getSize()
    {
        int n = 0;
        for (int i = 0; i < list.size(); i++)
            n += ((Attribute)list.get(i)).getLength();
        return n;
    }

    public int size()
    {
        return list.size();
    }

    public Attribute[] getAttributes()
    {
        return (Attribute[])list.toArray(new Attribute[list.size()]);
    }

    public Enumeration elements()
    {
        return list.elements();
    }

    /** @return the attribute at index i, or null */
    public Attribute getAttributeAt(int i)
    {
        return i < 0 || i >= list.size() ? null : (Attribute)list.get(i);
    }

    public void setAttributeAt(int i, Attribute a)
    {
        list.set(i, a);
    }

    /** Replaces the value of the first attribute tag where it stands, or adds one. */
    public void setAttribute(int tag, byte[] value)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (((Attribute)list.get(i)).getTag() == tag)
            {
                list.set(i, new Attribute(tag, value));
                return;
            }
        }
        addAttribute(tag, value);
    }

    public void addAttribute(Attribute a)
    {
        if (a != null)
            list.add(a);
    }

    public void addAttribute(int tag, byte[] value)
    {
        list.add(new Attribute(tag, value));
    }

    public void addAttribute(int tag, String value)
    {
        list.add(new Attribute(tag, value.getBytes(StandardCharsets.UTF_8)));
    }

    public void addAttribute(int tag, int value)
    {
        list.add(new Attribute(tag, ByteIterator.toBytes(value)));
    }

    /** Removes the first attribute tag. */
    public void delete(int tag)
    {
        list.remove(find(tag));
    }

    public void deleteAll(int tag)
    {
        for (int i = list.size() - 1; i >= 0; i--)
            if (((Attribute)list.get(i)).getTag() == tag)
                list.remove(i);
    }

    /** Appends the attributes of l in order. */
    public void mergeAttributes(AttributeList l)
    {
        if (l != null)
            list.addAll(l.list);
    }

    public void mergeAttributes(Attribute[] a)
    {
        for (int i = 0; a != null && i < a.length; i++)
            addAttribute(a[i]);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            sb.append(list.get(i)).append('\n');
        return sb.toString();
    }
}
