package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Tables are loaded lazily from ErrorMappings.dat next to Connection. The file holds a short
 * count, then for each entry a short code, a short value and a 5-byte name.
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
                InputStream inputstream = Connection.class.getResourceAsStream("ErrorMappings.dat");
                DataInputStream datainputstream = new DataInputStream(inputstream);
                short count = datainputstream.readShort();
                codes = new short[count];
                values = new short[count];
                names = new byte[count * 5];
                for(int i = 0; i < count; i++)
                {
                    codes[i] = datainputstream.readShort();
                    values[i] = datainputstream.readShort();
                    datainputstream.readFully(names, i * 5, 5);
                }

                datainputstream.close();
            }
            catch(Exception exception)
            {
                codes = null;
                values = null;
                names = null;
            }
    }

    static int mapCode(int code)
    {
        load();
        int index;
        // Linear search by code. The mapped value sits at the same index.
        for(index = 0; code != codes[index]; index++);
        return values[index];
    }

    static String getErrorName(int code)
    {
        load();
        int index;
        for(index = 0; code != codes[index]; index++);
        // Names sit in fixed 5-byte slots, with entry index at index * 5, decoded in the platform
        // charset.
        return new String(names, index * 5, 5);
    }

    static short[] getCodes()
    {
        load();
        return codes;
    }

    private static short codes[] = null;
    private static short values[] = null;
    private static byte names[] = null;

}
