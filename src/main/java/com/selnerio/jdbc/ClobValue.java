package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;

/********************************************************************
*
* ClobValue holds a CLOB value in memory (has no LOB-locator).
*/

public class ClobValue extends ClobBase 
{
    private char[] chars = null ;
    /**
     * Encoded form of chars. It is built on the first getAsciiStream() call and reused afterwards.
     */
    private byte[] bytes = null ;
    
    /******************************************************************
    *
    * ClobValue constructor
    */    
    ClobValue(Connection connection, StatementContext context, char[] chars) 
    {
        super(connection, context);
        this.chars = chars ;
    }  
    
    /******************************************************************
    *
    * length() returns a long containing the number of characters in the 
    * clob. 
    */
    public long length() 
    throws java.sql.SQLException
    {
        checkOpen();
        // Counted with countCharacters, so the result can differ from chars.length.
        return countCharacters(chars, 0, chars.length) ;
    }
    

    /******************************************************************
    *
    * getAsciiStream() gets a AsciiStream of this CLOB.  
    */
    public InputStream getAsciiStream() 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            checkOpen();
            if (bytes == null) {
                /* Encode once and shrink the buffer to the encoded length */
                bytes = new byte[chars.length];
                int charsWritten = SelnerioErrors.encodeSingleByte(bytes, 0, 
                    chars, 0, chars.length,context);
                if (charsWritten < bytes.length) {
                    byte [] temp = new byte[charsWritten];
                    System.arraycopy(bytes, 0, temp, 0, charsWritten);
                    bytes = temp;
                } 
            }
            return new SelnerioByteArrayInputStream(bytes);
        }
    }


    /********************************************************************
    *
    * getCharacterStream() gets the value of this CLOB as a Reader. 
    */
    public Reader getCharacterStream() 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            checkOpen();
            return new SelnerioCharArrayReader(chars);
        }
    }


    /********************************************************************
    *
    * getSubString() gets a substring of up to length chars of this CLOB. 
    * The pos argument is the position in the CLOB of the first character 
    * in the substring to retrieve.
    */
    public String getSubString( long pos, int length) 
    throws java.sql.SQLException
    {  
        checkArguments(pos, length);
        synchronized (connection) {
            checkOpen();
            // A start position past the end yields an empty string, not an error.
            if (pos > chars.length)
                return "" ;

            // Clamp to the chars left. For example, with 10 chars, pos 8 and length 5, the result
            // is 3 chars starting at index 7.
            length = (int)Math.min(
                length, chars.length - (pos - 1));  
            return new String(chars, (int)(pos - 1), length);
        }
    } 
    

    /********************************************************************
    *
    * position() gets the offset at which substring (inClob) starts.
    */
    public long position(Clob inClob, long start) 
    throws java.sql.SQLException
    {
        checkOpen();
        /* Check, only... do not decode unless pattern-length less... */
        if(inClob.length() >  (chars.length - (start - 1)))
            return -1 ;

        /* NOTE: gets the whole inner CLOB content into memory... */
        return position(inClob.getSubString(
            1, (int)inClob.length()), start);
    }

    
    /*******************************************************************
    *
    * position() gets the offset at which substring (sub) starts.
    */
    public long position(String sub, long start) 
    throws java.sql.SQLException
    {
        checkOpen();
        if (start > chars.length)
            return -1 ;
        // The search begins at char index start - 1. A hit is converted with countCharacters and
        // made 1-based, and a miss stays -1.
        int index = new String(chars).indexOf(sub, (int)(start - 1));
        return index >= 0 
            ? countCharacters(chars, 0, index) + 1 : index ;
    }

    /********************************************************************
    *
    * Corresponding java.sql.Clob methods are not implemented for 
    * ClobValue - an exception is thrown.
    */     
    public int setString( long pos, String str) 
    throws java.sql.SQLException
    {
        // Positioned updates and truncate are not supported on an in-memory CLOB. They always
        // throw.
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public int setString( long pos, String str, int idx, int len) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public OutputStream setAsciiStream( long pos) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public Writer setCharacterStream( long pos) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public void truncate( long len)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "Clob.truncate") ;
    }
}
