/*
 * Keeps one process-wide static registry of RADIUSDictionary objects. addDictionary consults
 * hasDictionary so that a dictionary equal to one already held is not added twice, and
 * getDictionaries hands callers an array snapshot rather than the set itself.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Dict
{
    /**
     * Wrapped with Collections.synchronizedSet, but iteration and toArray below still lock the set
     * explicitly, because the wrapper does not guard iteration.
     */
    private static Set dictionaries = Collections.synchronizedSet(new HashSet());

    /** Adds a dictionary unless an equal one is already registered. */
    public static void addDictionary(RADIUSDictionary dict)
    {
        if(hasDictionary(dict))
            return;
        
        dictionaries.add(dict);
    }

    public static boolean hasDictionary(RADIUSDictionary dict)
    {
        synchronized(dictionaries)
        {
            Iterator iter = dictionaries.iterator();
            while(iter.hasNext())
            {
                RADIUSDictionary d = (RADIUSDictionary)iter.next();
                // Uses the argument's equals, so a null dict throws NullPointerException here.
                if(dict.equals(d))
                    return true;
            }
                
            return false;
        }
    }

    /** Returns the current set of RADIUSDictionaries. */
    public static RADIUSDictionary[] getDictionaries()
    {
        synchronized(dictionaries)
        {
            return (RADIUSDictionary[])dictionaries.toArray(
                new RADIUSDictionary[dictionaries.size()] );
        }
    }

}
