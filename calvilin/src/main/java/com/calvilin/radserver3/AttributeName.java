/*
 * Names of the standard attributes, read from the dictionaries that Dict holds.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

public final class AttributeName
{
    /** @return the name of standard attribute tag, or "Attribute-" and the number if none is known */
    public static String lookup(int tag)
    {
        RADIUSDictionary[] d = Dict.getDictionaries();
        for (int i = 0; i < d.length; i++)
        {
            String s = d[i].getAttributeName(0, tag);
            if (s != null)
                return s;
        }
        return "Attribute-" + tag;
    }
}
