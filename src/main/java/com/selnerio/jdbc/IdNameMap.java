/*
 * Keeps a two-way mapping between integer ids and names. Name keys are lower-cased on both put and
 * getId, so lookups ignore case, and an unknown name gives 0.
 */
package com.selnerio.jdbc;

import java.util.Hashtable;

final class IdNameMap
{

    IdNameMap(Connection connection)
    {
        nameById = new Hashtable();
        idByName = new Hashtable();
    }

    final String getName(int id)
    {
        return (String)nameById.get(new Integer(id));
    }

    final int getId(String name)
    {
        Integer id = (Integer)idByName.get(name.toLowerCase());
        if(id != null)
            return id.intValue();
        else
            return 0;
    }

    final void put(int id, String name)
    {
        Integer key = new Integer(id);
        nameById.put(key, name);
        idByName.put(name.toLowerCase(), key);
    }

    private Hashtable nameById;
    private Hashtable idByName;
}
