/*
 * Parses a fixed attribute block into an AttributeList, checks lookups, vendor and tunnel
 * handling, then encodes it back to the same bytes; it also checks tagged text and that truncated
 * blocks are refused.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AttributeListTest
{
    /**
     * Truncates each int to a byte, so values are written as plain numbers and characters.
     */
    static byte[] bytes(int... v)
    {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte)v[i];
        return b;
    }

    // User-Name "bob", Vendor-Specific 311 with MS-MPPE-Encryption-Policy and -Types,
    // Tunnel-Type tag 1 = VLAN, Class twice, Message-Authenticator.
    static final byte[] BLOCK = bytes(
        1, 5, 'b', 'o', 'b',
        26, 18, 0, 0, 1, 55, 7, 6, 0, 0, 0, 1, 8, 6, 0, 0, 0, 6,
        64, 6, 1, 0, 0, 13,
        25, 3, 'a', 25, 4, 'b', 'c',
        80, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    @Test
    void blockParsesAndEncodesToTheSameBytes()
    {
        Dict.addDictionary(new com.calvilin.radserver3.dictionary.DefaultDictionary());
        // The block sits after 20 leading bytes, as in a packet, and is loaded by offset and
        // length.
        byte[] packet = new byte[20 + BLOCK.length];
        System.arraycopy(BLOCK, 0, packet, 20, BLOCK.length);
        AttributeList l = new AttributeList();
        l.loadRadiusAttributes(packet, 20, BLOCK.length, true);

        assertEquals(6, l.size());
        assertEquals(2, l.getAttributeArray(25).length);
        assertEquals("bob", l.getStringAttribute(1));
        assertEquals(BLOCK.length, l.getSize());
        // The position counts from the block's start, not from the packet's, and a missing
        // attribute gives -1.
        assertEquals(36, l.findPosition(80));
        assertEquals(-1, l.findPosition(79));
        assertEquals(0, l.getAttributeArray(79).length);
        assertNull(l.getBinaryAttribute(79));

        Attribute vsa = l.getAttributeAt(1);
        assertEquals(311, vsa.getVendorID());
        Attribute[] types = l.getVendorSpecific(311, 8);
        assertEquals(1, types.length);
        assertEquals(6, types[0].getInt());
        // Replaces the vendor attribute with one rebuilt through VendorSpecific; the final
        // comparison shows the rebuild keeps its bytes.
        l.setAttributeAt(1, new VendorSpecific(vsa).getAttribute());

        Attribute tunnel = l.getAttributeAt(2);
        assertEquals(33, tunnel.getDataType());
        tunnel.convertToTunnel();
        // A second conversion leaves the tag and value as they were.
        tunnel.convertToTunnel();
        assertEquals(1, tunnel.getTunnelTag());
        assertEquals(13, tunnel.getInt());

        // Sets Message-Authenticator to sixteen zero bytes before encoding, so the output can
        // equal the block.
        l.setAttribute(80, new byte[16]);
        assertArrayEquals(BLOCK, l.createRadiusAttributeBlock());
    }

    @Test
    void taggedTextKeepsAFirstByteAboveTheTagRange()
    {
        Dict.addDictionary(new com.calvilin.radserver3.dictionary.DefaultDictionary());
        Attribute a = new Attribute(66, bytes('h', 'o', 's', 't'));
        a.convertToTunnel();
        // The first byte is not taken as a tag, so the text stays whole and the length is two
        // header bytes plus four.
        assertEquals(0, a.getTunnelTag());
        assertEquals("host", a.getString());
        assertEquals(6, a.getLength());
    }

    @Test
    void truncatedBlockIsRefused()
    {
        AttributeList l = new AttributeList();
        // Dropping the last byte cuts Message-Authenticator short, and the exception message names
        // that attribute.
        Exception e = assertThrows(ArrayIndexOutOfBoundsException.class,
            () -> l.loadRadiusAttributes(BLOCK, 0, BLOCK.length - 1, true));
        assertTrue(e.getMessage().contains("attribute 80"), e.getMessage());
        assertThrows(ArrayIndexOutOfBoundsException.class,
            () -> new AttributeList().loadRadiusAttributes(bytes(1, 0, 1, 0), 0, 4));
        assertThrows(ArrayIndexOutOfBoundsException.class,
            () -> new AttributeList().loadRadiusAttributes(bytes(1, 3, 'x', 2), 0, 4));
    }
}
