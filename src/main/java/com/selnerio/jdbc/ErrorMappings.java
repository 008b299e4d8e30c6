package com.selnerio.jdbc;

import java.io.DataInputStream;

/**
 * Tables are loaded lazily from ErrorMappings.dat next to Connection. The file holds a short
 * count, then for each entry a short code, a short message number and a 5-byte SQLSTATE.
 */
final class ErrorMappings
{

    ErrorMappings()
    {
    }

    private static synchronized void load()
    {
        if(codes == null)
            try
            {
                DataInputStream stream = new DataInputStream(Connection.class.getResourceAsStream("ErrorMappings.dat"));
                short count = stream.readShort();
                codes = new short[count];
                messageNumbers = new short[count];
                sqlStates = new byte[count * 5];
                for(int i = 0; i < count; i++)
                {
                    codes[i] = stream.readShort();
                    messageNumbers[i] = stream.readShort();
                    stream.readFully(sqlStates, i * 5, 5);
                }

                stream.close();
            }
            catch(Exception exception)
            {
                codes = null;
                messageNumbers = null;
                sqlStates = null;
            }
    }

    static int mapCode(int code)
    {
        load();
        int index;
        // Linear search by code. The message number sits at the same index.
        for(index = 0; code != codes[index]; index++);
        return messageNumbers[index];
    }

    static String getSqlState(int code)
    {
        load();
        int index;
        for(index = 0; code != codes[index]; index++);
        // SQLSTATEs sit in fixed 5-byte slots, with entry index at index * 5, decoded in the platform
        // charset.
        return new String(sqlStates, index * 5, 5);
    }

    static short[] getCodes()
    {
        load();
        return codes;
    }

    private static short codes[] = null;
    private static short messageNumbers[] = null;
    private static byte sqlStates[] = null;

}
