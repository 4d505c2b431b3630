/*
 * Base of the dictionaries: subclass constructors fill it with vendors, attributes (keyed by the
 * current vendor and the attribute number), their type bits and the names of their integer
 * values. setTunnel and setEncryptionType add their bit to the attribute's type. Two dictionaries
 * with the same content are equal, so Dict keeps one copy however often one is added.
 */
package com.calvilin.radserver3.dictionary;

import java.util.HashMap;
import java.util.Map;

public abstract class RADIUSDictionary
{
    private int vendorId;

    /** vendor name to vendor id */
    private Map vendors = new HashMap();

    /** (vendor, code) key to attribute name, and to its type bits */
    private Map names = new HashMap();
    private Map types = new HashMap();

    /** attribute name to a map of value to symbol; the first symbol given a value keeps it */
    private Map symbols = new HashMap();

    protected RADIUSDictionary()
    {
    }

    private static Long key(int vendor, int code)
    {
        return Long.valueOf(((long)vendor << 8) | (code & 0xff));
    }

    protected void addVendor(String name, int id)
    {
        vendors.put(name, Integer.valueOf(id));
    }

    /** Selects the vendor of the attributes added, tunnelled or encrypted next. */
    protected void setVendorId(int id)
    {
        vendorId = id;
    }

    /** Adds or replaces attribute code of the current vendor. */
    protected void addAttribute(String name, int code, int type)
    {
        names.put(key(vendorId, code), name);
        types.put(key(vendorId, code), Integer.valueOf(type));
    }

    protected void setSymbolicIntValue(String attribute, String symbol, int value)
    {
        Map values = (Map)symbols.get(attribute);
        if (values == null)
        {
            values = new HashMap();
            symbols.put(attribute, values);
        }
        values.putIfAbsent(Integer.valueOf(value), symbol);
    }

    /** Marks attribute code of the current vendor as tagged (RFC 2868). */
    protected void setTunnel(int code)
    {
        types.put(key(vendorId, code), Integer.valueOf(getAttributeType(vendorId, code) | 32));
    }

    /** 64: User-Password hiding, 128: salted encoding, for attribute code of the current vendor. */
    protected void setEncryptionType(int code, int encType)
    {
        types.put(key(vendorId, code), Integer.valueOf(getAttributeType(vendorId, code) | encType));
    }

    /** @return the attribute's name, or null if this dictionary does not hold it */
    public String getAttributeName(int vendor, int code)
    {
        return (String)names.get(key(vendor, code));
    }

    /** @return the attribute's type bits, 0 if this dictionary does not hold it */
    public int getAttributeType(int vendor, int code)
    {
        Integer t = (Integer)types.get(key(vendor, code));
        return t == null ? 0 : t.intValue();
    }

    /** @return the name of the attribute's value, or null if there is none */
    public String getSymbolicName(int vendor, int code, int value)
    {
        Map values = (Map)symbols.get(getAttributeName(vendor, code));
        return values == null ? null : (String)values.get(Integer.valueOf(value));
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof RADIUSDictionary))
            return false;
        RADIUSDictionary d = (RADIUSDictionary)o;
        return vendors.equals(d.vendors) && names.equals(d.names)
            && types.equals(d.types) && symbols.equals(d.symbols);
    }

    public int hashCode()
    {
        return names.hashCode();
    }
}
