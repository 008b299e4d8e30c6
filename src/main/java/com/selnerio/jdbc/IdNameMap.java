package com.selnerio.jdbc;

import java.util.Hashtable;

final class IdNameMap
{

    /**
     * Two-way id and name map. Names are stored in lowercase, so name lookups ignore case.
     */
    IdNameMap(Connection connection)
    {
        nameById = new Hashtable();
        idByName = new Hashtable();
    }

    final String getName(int i)
    {
        return (String)nameById.get(new Integer(i));
    }

    /**
     * An unknown name yields 0.
     */
    final int getId(String s)
    {
        Integer integer = (Integer)idByName.get(s.toLowerCase());
        if(integer != null)
            return integer.intValue();
        else
            return 0;
    }

    final void put(int i, String s)
    {
        Integer integer = new Integer(i);
        nameById.put(integer, s);
        idByName.put(s.toLowerCase(), integer);
    }

    private Hashtable nameById;
    private Hashtable idByName;
}
