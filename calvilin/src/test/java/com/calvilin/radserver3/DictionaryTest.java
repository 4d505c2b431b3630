/*
 * Checks that adding the DefaultDictionary many times keeps one copy, and how value and attribute
 * names are looked up.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.radserver3.dictionary.DefaultDictionary;

import org.junit.jupiter.api.Test;

class DictionaryTest
{
    @Test
    void namesComeFromOneCopyOfTheDefaultDictionary()
    {
        for (int i = 0; i < 3; i++)
            AV.addDictionary(new DefaultDictionary());
        Dict.addDictionary(new DefaultDictionary());
        assertEquals(1, Dict.getDictionaries().length);

        assertEquals("Start", AV.lookup(40, 1));
        assertEquals("Interim-Update", AV.lookup(40, 3));
        // An unknown value gives an empty name, while an unknown attribute number gives
        // "Attribute-" and the number.
        assertEquals("", AV.lookup(40, 99));
        assertEquals("Login-User", AV.lookup(6, 1));
        assertEquals("NAS-IP-Address", AttributeName.lookup(4));
        assertEquals("Attribute-250", AttributeName.lookup(250));
    }
}
