/*
 * Names of attribute values, read from the dictionaries that Dict holds.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

public final class AV
{
    /** Registers a dictionary with Dict. */
    public static void addDictionary(RADIUSDictionary dict)
    {
        Dict.addDictionary(dict);
    }

    /** @return the name of value of standard attribute attr, or "" if none is known */
    public static String lookup(int attr, int value)
    {
        RADIUSDictionary[] d = Dict.getDictionaries();
        for (int i = 0; i < d.length; i++)
        {
            String s = d[i].getSymbolicName(0, attr, value);
            if (s != null)
                return s;
        }
        return "";
    }
}
