/*
 * Runs stored procedure calls as a prepared statement that also returns OUT values by 1-based
 * index. registerOutParameter stores a java.sql.Types code per slot in paramTypes, which
 * initParamTypes() fills with 0 for slots still awaiting a value and -1 for the rest. execute()
 * refuses to run while any 0 slot remains; for type group 3 it then sizes a reusable buffer,
 * builds bindBuffer from it and runs the call. Getters check open state and bindBuffer through
 * prepareParameter() and read from the column descriptors of firstColumnMeta(); only
 * getObject(int) dispatches on the registered type. Getters, registration and execute() lock the
 * connection, and every parameter-name method throws.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.Ref;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/********************************************************************
*
* 'CallableStatement' implements the interface java.sql.CallableStatement
* and adds member methods that are specific to stored procedure calls.
*/

public final class CallableStatement extends PreparedStatement
    implements NullFlagHolder, java.sql.CallableStatement 
{  
    /**
     * Buffer taken from the connection by execute() on the call path, offered back for reuse on
     * each later execution and handed to the connection by close(); it stays null if execute()
     * never takes that path.
     */
    private MimBuf buffer ;
    /**
     * Last value given to setWasNull(); nothing in this class resets it, so it keeps its value
     * across execute() and clearParameters() until setWasNull() is called again.
     */
    private boolean wasNull = false ;

                                               /* Registered SQL types of
                                                  the OUT parameters. 0 marks
                                                  a parameter whose value is
                                                  not yet available. */
    private short[] paramTypes ;  
    
/********************************************************************
*/

    CallableStatement(Connection connection, char[] sqlChars, 
                      int sqlLength, int options, int resultSetType, 
                      int resultSetConcurrency, int resultSetHoldability) 
    throws java.sql.SQLException
    {
        // Order matters here. The superclass builds the descriptor, which must exist before it is
        // linked to this statement. paramTypes is then sized from the descriptor's column count
        // and filled by initParamTypes().
        super(connection, sqlChars, sqlLength, options, resultSetType,
            resultSetConcurrency, resultSetHoldability) ; 
        programIdentCode = 215;
        firstColumnMeta().bindHandler(this);
        // One slot per descriptor column, so parameter index ix maps to slot ix - 1; a descriptor
        // with no columns gives an empty array and every index check then applies to nothing.
        paramTypes = new short[firstColumnMeta().columnCount] ; 
        initParamTypes();
    } 
        
    /******************************************************************
    *
    * getBigDecimal() (by col index) gets the BigDecimal with
    *                the given scale
    */
    public final BigDecimal getBigDecimal(int ix, int scale) 
    throws java.sql.SQLException
    {
        // Every getter locks the connection. It then calls prepareParameter() so that the open
        // state, the bind buffer and the index are checked before columns.get(ix - 1) is
        // reached. ix is 1-based.
        synchronized (connection) {
            prepareParameter(ix);
            // The scale argument goes to the column's scaled conversion; the scale given to
            // registerOutParameter is not stored and plays no part here.
            return firstColumnMeta().columnList.getColumn(ix - 1).getScaledBigDecimal(bindBuffer, scale);
        }
    }


    /******************************************************************
    *
    * getBoolean() (by col index) gets the value in the indexed param/col 
    *              as a boolean. 
    */
    public final boolean getBoolean(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // Typed getters like this one do not consult paramTypes: they read the column whatever
            // type was registered, or whether one was registered at all, and the column does any
            // conversion.
            return firstColumnMeta().columnList.getColumn(ix - 1).getBoolean(bindBuffer);
        }
    }


    /******************************************************************
    *
    * getByte() (by col index) gets the byte in the indexed column as an 
    *           8bit integer. 
    */
    public final byte getByte(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getByte(bindBuffer);
        }
    }


    /******************************************************************
    *
    * getBytes() (by col index)
    */
    public final byte[] getBytes(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getBytes(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getDate() (by col index)
    */
    public final Date getDate(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // Reads from the bind buffer of the most recent execute(), since execute() replaces
            // bindBuffer each time it takes the call path.
            return firstColumnMeta().columnList.getColumn(ix - 1).getDate(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getDouble() (by col index)
    */
    public final double getDouble(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getDouble(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getFloat() (by col index)
    */
    public final float getFloat(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getFloat(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getInt() (by col index) gets the int in  
    *          the indexed column as a 32bit signed integer. 
    */
    public final int getInt(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getInt(bindBuffer);
        }
    }


    /******************************************************************
    *
    * getLong() (by col index)
    */
    public final long getLong(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getLong(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getObject() (by col index)
    */
    public final Object getObject(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            AbstractColumn column = firstColumnMeta().columnList.getColumn(ix - 1);

            // Only the Types.OTHER branch assigns retVal and leaves the switch to reach the final
            // return; every other listed type returns directly.
            Object retVal;
            // Dispatch is on the type stored by registerOutParameter. A slot that was never
            // registered still holds 0 or -1 from initParamTypes(). -1 equals Types.LONGVARCHAR, so
            // that slot is read as a String. 0 is Types.NULL, which falls to the default branch
            // and throws.
            switch (paramTypes[ix-1]) {
            case Types.BIT:
            case Types.BOOLEAN:
                // BIT and BOOLEAN both come back boxed as Boolean.
                return new Boolean(column.getBoolean(bindBuffer));
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
                return column.getString(bindBuffer);
            case Types.NUMERIC:
            case Types.DECIMAL:
                // The unscaled read is used, so a scale given at registration is not applied to
                // the returned BigDecimal.
                return column.getBigDecimal(bindBuffer);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // SMALLINT and TINYINT are widened, so registering Types.SMALLINT (5) makes
                // getObject return an Integer, not a Short.
                return new Integer(column.getInt(bindBuffer));
            case Types.REAL:
                // REAL maps to Float, while FLOAT is grouped with DOUBLE below and returned as
                // Double, following the standard JDBC type mapping.
                return new Float(column.getFloat(bindBuffer));
            case Types.FLOAT:
            case Types.DOUBLE:
                return new Double(column.getDouble(bindBuffer));
            case Types.DATE:
                return column.getDate(bindBuffer);
            case Types.TIME:
                return column.getTime(bindBuffer);
            case Types.TIMESTAMP:
                return column.getTimestamp(bindBuffer);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return column.getBytes(bindBuffer);
            case Types.BIGINT:
                // BIGINT is the only type boxed as Long.
                return new Long(column.getLong(
                    bindBuffer));
            case Types.OTHER:
                // OTHER and STRUCT both ask the column for its object form, passing this statement
                // along with the bind buffer.
                retVal = column.getObject(this, bindBuffer);
                break;
            case Types.STRUCT:
                return column.getObject(this, bindBuffer);
            case Types.BLOB:
                return column.getBlob(this, bindBuffer);
            case Types.CLOB:
                return column.getClob(this, bindBuffer);
            default: 
                // Any registered type not listed above, for example Types.ARRAY (2003), fails here
                // with the stored number as message text, "2003".
                throw SelnerioErrors.createException(
                    -22082, 
                    String.valueOf(paramTypes[ix-1]));                   
            }
            return retVal;
        }
    } 


    /******************************************************************
    *
    * getShort() (by col index)
    */
    public final short getShort(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // getShort and getByte read the column directly, whereas getObject would box a
            // SMALLINT or TINYINT slot as Integer.
            return firstColumnMeta().columnList.getColumn(ix - 1).getShort(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getString() (by col index)
    */
    public final String getString(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // getString ignores paramTypes as well, so a slot registered as INTEGER is still
            // handed to the column's string conversion.
            return firstColumnMeta().columnList.getColumn(ix - 1).getString(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getTime() (by col index) gets the value in the indexed column
    *           as a java.sql.Time. 
    */
    public final Time getTime(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getTime(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getTimestamp() (by col index) gets the value in the indexed 
    *           column as a java.sql.Timestamp. 
    */
    public final Timestamp getTimestamp(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getTimestamp(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * registerOutParameter() (by col index)
    */
    public final void registerOutParameter(int ix, int sqlType) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            // Only checkOpen() is needed: registration does not depend on bindBuffer, so types can
            // be registered before the first execute(), and for 0 slots must be, or execute()
            // fails in checkParameters().
            checkOpen();
            firstColumnMeta().checkListedColumn(ix);
            // The type is narrowed to short. The java.sql.Types constants used in getObject all
            // fit, for example CLOB 2005 and LONGVARBINARY -4. A registration also overwrites the
            // 0 marker, so checkParameters() no longer reports this slot.
            paramTypes[ix - 1] = (short)sqlType;
        }
    } 


    /******************************************************************
    *
    * registerOutParameter() (by col index)
    */
    public final void registerOutParameter(int ix, int sqlType, int scale) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            checkOpen();
            firstColumnMeta().checkListedColumn(ix);
            // Same store as the two-argument form; scale is dropped. An sqlType outside the short
            // range wraps, for example 40000 is stored as -25536, which getObject then rejects
            // with "-25536".
            paramTypes[ix - 1] = (short)sqlType;
        }
    } 


    /******************************************************************
    *
    * wasNull() informs if the value in the 
    *           registered OUT param is NULL.
    */
    public final boolean wasNull() 
    throws java.sql.SQLException
    {
        synchronized (connection) { 
            // The flag changes only through setWasNull(); no getter in this class sets it, so
            // isNull(ix) is the per-index test available here.
            return wasNull;
        }
    } 


    /******************************************************************
    *
    * getArray() (by col index)
    */
    public final java.sql.Array getArray(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // Array and Ref reads pass no bind buffer, yet prepareParameter() still requires one,
            // so both fail before the first execute().
            return firstColumnMeta().columnList.getColumn(ix - 1).getArray();
        }
    } 


    /******************************************************************
    *
    * getBigDecimal() (by col index)
    */
    public final BigDecimal getBigDecimal(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getBigDecimal(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * getBlob() (by col index)
    */
    public final java.sql.Blob getBlob(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            BlobBase blob = firstColumnMeta().columnList.getColumn(ix - 1).getBlob(
                this, bindBuffer);
            // noCache is set only after the locator was built without throwing, and only when
            // autoCommitMode equals 88; nothing here clears it again.
            if (connection.autoCommitMode == 88) {
                noCache = true ;
            }
            return blob;
        }
    } 


    /******************************************************************
    *
    * getClob() (by col index)
    */
    public final java.sql.Clob getClob(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            ClobBase clob = firstColumnMeta().columnList.getColumn(ix - 1).getClob(this, bindBuffer);
            // Same rule as in getBlob(): the flag is raised after a successful read when
            // autoCommitMode equals 88.
            if (connection.autoCommitMode == 88) {
                noCache = true ;
            }
            return clob;
        }
    } 


    /******************************************************************
    *
    * getDate() (by col index)
    */
    public final Date getDate(int ix, Calendar cal) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // The Calendar goes to the column's calendar-aware conversion and is passed through
            // unchanged, null included.
            return firstColumnMeta().columnList.getColumn(ix - 1).getDateWithCalendar(bindBuffer, cal);
        }
    } 


    /******************************************************************
    *
    * getObject() (by col index)
    */
    public final Object getObject(int ix, Map map)
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // Unlike getObject(ix), this form ignores paramTypes, so it also works for a slot
            // never registered; the column and the map decide the result.
            return firstColumnMeta().columnList.getColumn(ix - 1).getObjectMapped(this, bindBuffer, map);
        }
    } 


    /******************************************************************
    *
    * getRef() (by col index)
    */
    public final Ref getRef(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getRef();
        }
    } 


    /******************************************************************
    *
    * getTime() (by col index)  
    */
    public final Time getTime(int ix, Calendar cal) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getTimeWithCalendar(bindBuffer, cal);
        }
    } 


    /******************************************************************
    *
    * getTimestamp() (by col index)
    */
    public final Timestamp getTimestamp(int ix, Calendar cal) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            return firstColumnMeta().columnList.getColumn(ix - 1).getTimestampWithCalendar(bindBuffer, cal);
        }
    } 


    /******************************************************************
    *
    * registerOutParameter() (by col index, type name is ignored)
    */
    public final void registerOutParameter(int ix, int sqlType, String typeName) 
    throws java.sql.SQLException
    {
        // typeName is discarded; the delegate takes the connection lock, so none is taken here.
        registerOutParameter(ix, sqlType);
    }


    /******************************************************************
    *
    * initParamTypes() (see paramTypes) 
    */
    private void initParamTypes() 
    {
        // Slot rule: 0 when the column exists and its value is not yet available, and -1
        // otherwise. A null column also gets -1. checkParameters() looks only for the 0 slots.
        for (int i=0; i<paramTypes.length; ++i)     
            paramTypes[i]= (short)((firstColumnMeta().columnList.getColumn(i) != null &&
                    !firstColumnMeta().columnList.getColumn(i).isColumn()) ? 0 : -1);
    } 


    /******************************************************************
    *
    * setWasNull() (set wasNull flag)
    */
    public final void setWasNull(boolean wasNull) 
    {
        // Writes the field without the connection lock that wasNull() takes around its read.
        this.wasNull = wasNull;
    }


    /******************************************************************
    *
    * prepareParameter() Checks the status of the CallableStatement:
    *  <li> The statement should be open. 
    *  <li> The parameter buffer should exist.
    *  <li> Valid column index. 
    *
    * Parameters:
    *    ix - the parameter index to check.
    */
    private void prepareParameter(int ix) 
    throws java.sql.SQLException
    {
        // checkOpen() runs first. bindBuffer stays null until execute() binds it, so reading a
        // parameter before any execution fails with this error before the index is even checked.
        checkOpen();
        if (bindBuffer != null)
            firstColumnMeta().checkListedColumn(ix);
        else
            throw SelnerioErrors.createException(-22070);
    } 


    /********************************************************************
    *
    *           URL() (by col index) 
    */
    public final URL getURL(int ix) 
    throws java.sql.SQLException
    {
        // Fails for every index, without checking open state or bindBuffer.
        throw SelnerioErrors.createException(-22000, "SQL DATALINK type");
    } 


    /******************************************************************
    *
    * registerOutParameter() (by param name)
    */
    public final void registerOutParameter(String paramName, int sqlType) 
    throws java.sql.SQLException
    {
        // Name-based access is not offered: this and every other method taking a parameter name
        // throws -22000 at once, before any open-state or argument check, so a closed statement
        // gives the same error.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 
    

    /***************************************************************************
    *
    * registerOutParameter() (by param name)
    */
    public final void registerOutParameter(String paramName, int sqlType, int scale) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }


    /***************************************************************************
    *
    * registerOutParameter() (by param name)
    */
    public final void registerOutParameter(
            String paramName, int sqlType, String typeName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }


    public final void setURL(String parameterName, URL val) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setNull(String paramName, int sqlType) 
    throws java.sql.SQLException
    {
        // No null value is recorded; the call fails before sqlType or typeName is looked at.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setNull(String paramName, int sqlType, String typeName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setBoolean(String paramName, boolean x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setByte(String paramName, byte x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setShort(String paramName, short x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setInt(String paramName, int x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setLong(String paramName, long x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setFloat(String paramName, float x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setDouble(String paramName, double x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setBigDecimal(String paramName, BigDecimal x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setString(String paramName, String x) 
    throws java.sql.SQLException
    {
        // The string is not kept anywhere, and the exception leaves parameter state unchanged.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setBytes(String paramName, byte [] x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setDate(String paramName, Date x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setTime(String paramName, Time x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setTimestamp(String paramName, Timestamp x) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setAsciiStream(String paramName, InputStream x, int length) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setBinaryStream(String paramName, InputStream x, int length) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setObject(
        String paramName, Object x, int targetSqlType, int scale) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setObject(String paramName, Object x, int targetSqlType) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setObject(String paramName, Object x) 
    throws java.sql.SQLException
    {
        // Like the scaled and typed setObject forms above, this one never reads x.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setCharacterStream(
        String paramName, Reader reader, int length) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 

     
    public final void setDate(String paramName, Date x, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setTime(String paramName, Time x, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final void setTimestamp(String paramName, Timestamp x, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final String 
    getString(String paramName) 
    throws java.sql.SQLException
    {
        // Reading by name fails even after a successful execute(), since no name is ever mapped to
        // an index.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final boolean getBoolean(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final byte getByte(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final short getShort(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final int getInt(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final long getLong(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final float getFloat(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final double getDouble(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final byte[] getBytes(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Date getDate(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Time getTime(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Timestamp getTimestamp(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final Object getObject(String paramName) 
    throws java.sql.SQLException
    {
        // Fails regardless of any registration made by index.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 

    
    public final java.math.BigDecimal getBigDecimal(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final Object getObject(String paramName, java.util.Map map) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Ref getRef(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Blob  getBlob(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Clob getClob(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Array getArray(String paramName) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Date getDate(String paramName, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Time getTime(String paramName, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.sql.Timestamp 
    getTimestamp(String paramName, Calendar cal) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


    public final java.net.URL 
    getURL(String paramName) 
    throws java.sql.SQLException
    {
        // Fails the same way as getURL(int), but with the parameter-name message instead of the
        // DATALINK one.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    } 


/********************************************************************
   ==================================================================
   Other local methods
   ==================================================================
********************************************************************/

    /*********************************************************************
    *
    * isNull() informs if an OUT parameter is null. 
    * The method isNull() does not exist in the JDBC API.
    */
    public final boolean isNull(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // Reads the null state from the column for this index in the bind buffer, independent
            // of the wasNull flag.
            return firstColumnMeta().columnList.getColumn(ix - 1).isNull(bindBuffer);
        }
    } 


    /******************************************************************
    *
    * clearParameters() (clears parameters
    *                    and refresh <code>paramTypes</code>)
    */
    public final void clearParameters() 
    throws java.sql.SQLException
    {
        // The superclass clears first; the reset that follows drops every registration, so slots
        // go back to 0 or -1 and each 0 slot must be registered again before the next execute()
        // passes checkParameters().
        super.clearParameters();
        initParamTypes();
    }


    /******************************************************************
    *
    * close() 
    * Closes this statement and returns its buffer to the connection.
    */
    public final void close() 
    throws java.sql.SQLException
    {
        // The superclass closes first, then buffer goes back to the connection.
        super.close();
        connection.returnBuffer(buffer);
        // getObject, registerOutParameter and execute reach paramTypes only after an open-state
        // check, so they meet that check before the dropped array.
        paramTypes = null;
    }


    /******************************************************************
    *
    * checkParameters()
    * Checks if value has been received for columns that needs buffering, 
    * if not an exception is thrown.
    */
    protected final void checkParameters() 
    throws java.sql.SQLException
    {           
        /* Check if lazy transports have been consumed
           only columns that have been set, but were not retrieved! */
        super.checkParameters();
        // A slot still at 0 with a listed column means a value that needed reading was never
        // retrieved. The error carries the 1-based parameter index, for example slot 2 is reported
        // as 3. This check runs after the superclass check.
        for (int i=0; i<paramTypes.length; ++i)
            if (paramTypes[i] == 0 && firstColumnMeta().columnList != null 
                    && firstColumnMeta().columnList.getColumn(i) != null)
                throw SelnerioErrors.createException(-22051, i + 1);
            
    }  

    /********************************************************************
     * 
     * PreparedStatement methods
     * =========================
     * execute()
     */
    
    public final boolean execute() 
    throws java.sql.SQLException
    {
        synchronized (connection) {

            /* Check consistency and refresh. */
       
            if (batchBuffer != null) {
                // A non-null batchBuffer stops execute() before the open check and before any
                // parameter check.
                throw SelnerioErrors.createException(-22066);
            }
            checkOpen();
            // Every slot still 0, that is a listed column whose isColumn() is false and which was
            // not registered, makes this throw -22051 with its 1-based index, and nothing is
            // executed.
            checkParameters();
            // clearStatement() runs only after both checks pass, so a failed check returns before
            // it.
            clearStatement();
            boolean result = false;
            
            // Group 3 runs the call directly into a new bind buffer; any other group is handed to
            // the superclass's dispatchResult(), and bindBuffer is not replaced on that path.
            switch(ResultSetMetaData.typeGroup(firstColumnMeta().kind)) {
                case 3:
                    int dataSize = RowLayout.computeSize(firstColumnMeta().projectedColumns);
                    // The buffer must hold the larger of the two row layouts; for example sizes 40
                    // and 64 give 64, and with the extra 100 bytes 164 are requested below.
                    dataSize = Math.max(dataSize, 
                            RowLayout.computeSize(firstColumnMeta().columnList));
                    // The old buffer is offered for reuse and the result kept in buffer, which
                    // close() later returns to the connection.
                    buffer = connection.reuseBuffer(buffer, 
                            dataSize + 100);
                    // The bind buffer is created from the reused buffer and the current bindBuffer,
                    // and the result replaces bindBuffer. prepareParameter() depends on bindBuffer
                    // being non-null.
                    bindBuffer = buffer.createBindBuffer(bindBuffer);
                    // The header of paramBuffer is copied into the new bind buffer before the call
                    // runs.
                    bindBuffer.copyHeader(paramBuffer);
                    updateCount = bindBuffer.executeCall(this, bindBuffer, 0, 
                            statementId, 1);
                    // Whatever executeCall assigned, updateCount ends at -1 on this path and
                    // result stays false.
                    updateCount = -1;
                    break;
                default:
                    result = super.dispatchResult();
            }

            return result;
        }
    }

    /******************************************************************
    *
    * getCharacterStream() (by col index)
    */
    public final Reader getCharacterStream(int ix) 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            prepareParameter(ix);
            // As with getBlob and getClob, the column receives this statement along with the bind
            // buffer to build its reader.
            return firstColumnMeta().columnList.getColumn(ix - 1).getCharacterStream(this, bindBuffer);
        }
    } 

    public final Reader getNCharacterStream(int ix) 
    throws java.sql.SQLException
    {
        // National-character reads share the plain path, including its lock, open check and index
        // check.
        return getCharacterStream(ix);
    }

    public final String getNString(int ix) 
    throws java.sql.SQLException
    {
        return getString(ix);
    }

    public final java.sql.NClob getNClob(int ix) 
    throws java.sql.SQLException
    {
        // NClob is not offered by index, unlike getClob(int).
        throw SelnerioErrors.createException(-22000, "NClob");
    }

    public final java.sql.RowId getRowId(int ix) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "SQL ROWID type");
    }

    public final java.sql.SQLXML getSQLXML(int ix) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "SQL XML type");
    }

    public final <T> T getObject(int ix, Class<T> type) 
    throws java.sql.SQLException
    {
        // Typed getObject fails for every index and class without any open-state check.
        throw SelnerioErrors.createException(-22000, "getObject with a type");
    }

    public final <T> T getObject(String paramName, Class<T> type)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final java.sql.RowId getRowId(String paramName)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setRowId(String paramName, java.sql.RowId x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNString(String paramName, String x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNCharacterStream(String paramName, Reader x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNClob(String paramName, java.sql.NClob x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setClob(String paramName, Reader x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setBlob(String paramName, InputStream x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNClob(String paramName, Reader x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final java.sql.NClob getNClob(String paramName)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setSQLXML(String paramName, java.sql.SQLXML x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final java.sql.SQLXML getSQLXML(String paramName)
    throws java.sql.SQLException
    {
        // As in every name-based method, the argument is never read.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final String getNString(String paramName)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final Reader getNCharacterStream(String paramName)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final Reader getCharacterStream(String paramName)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setBlob(String paramName, java.sql.Blob x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setClob(String paramName, java.sql.Clob x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setAsciiStream(String paramName, InputStream x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setBinaryStream(String paramName, InputStream x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setCharacterStream(String paramName, Reader x, long length)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setAsciiStream(String paramName, InputStream x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setBinaryStream(String paramName, InputStream x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setCharacterStream(String paramName, Reader x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNCharacterStream(String paramName, Reader x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setClob(String paramName, Reader x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setBlob(String paramName, InputStream x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }

    public final void setNClob(String paramName, Reader x)
    throws java.sql.SQLException
    {
        // Last of the name-based setters; like the rest it throws -22000 without touching the
        // statement's state.
        throw SelnerioErrors.createException(-22000, "procedure parameter names");
    }
}
