/*
 * Reads the attributes of a structured value one after another for an SQLInput consumer, walking
 * the StructType's attribute array with the cursor attrIndex, which lives on the type object and
 * not on this reader. Each read method checks the cursor against the array length, asks the
 * attribute at the cursor to decode its value from the row buffer, and advances the cursor in a
 * finally block. A failure from an attribute is rethrown with the attribute name prefixed to its
 * message, keeping state, error code, position and length. Calls must follow attribute order, and
 * wasNull refers to the attribute read last.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLInput;
import java.util.Map;

/**
 * Every read is positional, since the SQLInput methods take no attribute name or index, so the
 * caller's call sequence must match the attribute order.
 */
final class StructReader implements SQLInput {

    /**
     * Holds the attribute array and the read cursor; because the cursor is a field of this shared
     * object, two readers over the same type move a single position between them.
     */
    private StructType type;
    /**
     * Row buffer that the attributes decode from; stream, LOB and object reads pass it after a
     * null first argument.
     */
    private ColumnValue row;
    /**
     * Used only by readObject, which hands it to getObjectMapped.
     */
    private Map typeMap;

    /**
     * Resetting the cursor here makes each new reader start at the first attribute, even if an
     * earlier reader over the same type stopped partway.
     */
    StructReader(StructType type, ColumnValue row, Map typeMap) {
	this.type = type;
	this.row = row;
	this.typeMap = typeMap;

	// Reset field index.
	type.attrIndex = 0;
    }

    /**
     * Throws error -22097 once the cursor has passed the last attribute; with three attributes, a
     * fourth read sees attrIndex 3 and fails. Callers run it before their try block, so this
     * failure does not advance the cursor.
     */
    private final void checkIndex() throws java.sql.SQLException {
	if (type.attrIndex >= type.attributes.length) {
	    throw SelnerioErrors.createException(-22097);
	}
    }

    public final Array readArray()
	throws java.sql.SQLException{
	checkIndex();
	// The unqualified SQLException here is the package's own class, since java.sql.SQLException is
	// not imported, so only that type is caught and wrapped and any other exception passes through
	// unchanged.
	try {
	    // Array, Ref and URL reads are asked of the attribute without the row buffer.
	    return type.attributes[type.attrIndex].getArray();
	} catch (SQLException e) {
	    // The wrapper only prefixes the attribute name, giving messages like "On attribute NAME:
	    // original message", and copies state, vendor code, position and length from the caught
	    // exception.
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    // The cursor advances even when the read throws, so a failed attribute is skipped and the
	    // next call reads the following one.
	    type.attrIndex++;
	}
    }

    public final java.io.InputStream readAsciiStream()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getAsciiStream(null, row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final BigDecimal readBigDecimal()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getBigDecimal(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final java.io.InputStream readBinaryStream()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getBinaryStream(null, row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final Blob readBlob()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getBlob(null, row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final boolean readBoolean()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getBoolean(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final byte readByte()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getByte(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final byte[] readBytes()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getBytes(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final java.io.Reader readCharacterStream()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getCharacterStream(null, row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final Clob readClob()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getClob(null, row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final java.sql.Date readDate()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getDate(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final double readDouble()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getDouble(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final float readFloat()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getFloat(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final int readInt()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getInt(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final long readLong()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getLong(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final Object readObject()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    // Passes the reader's type map along with the row, with the same null first argument the
	    // stream and LOB reads use.
	    return type.attributes[type.attrIndex].getObjectMapped(null, row, typeMap);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final Ref readRef()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getRef();
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final short readShort()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getShort(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final String readString()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getString(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final java.sql.Time readTime()
	throws java.sql.SQLException{
	checkIndex();
	try  {
	    return type.attributes[type.attrIndex].getTime(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final java.sql.Timestamp readTimestamp()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getTimestamp(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final boolean wasNull()
	throws java.sql.SQLException{
	// Before any read there is no previous attribute, so this reports false instead of indexing at
	// -1.
	if (type.attrIndex == 0) return false;
	try {
	    // Looks at attrIndex-1, the attribute read last, even if that read threw; unlike the read
	    // methods it neither checks bounds nor moves the cursor.
	    return type.attributes[type.attrIndex-1].isNull(row);
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex-1].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	}
    }

    public final java.net.URL readURL()
	throws java.sql.SQLException{
	checkIndex();
	try {
	    return type.attributes[type.attrIndex].getURL();
	} catch (SQLException e) {
	    throw new SQLException("On attribute " + type.attributes[type.attrIndex].getName() + ": " + e.getMessage(),
				   e.getSQLState(), e.getErrorCode(),
				   e.getErrorPosition(), e.getErrorLength());
	} finally {
	    type.attrIndex++;
	}
    }

    public final String readNString()
	throws java.sql.SQLException{
	// Delegates to readString, so it consumes one attribute and wraps errors the same way.
	return readString();
    }

    public final java.sql.NClob readNClob()
	throws java.sql.SQLException{
	// Throws -22000 naming the method before any bounds check, so the cursor stays where it was.
	throw SelnerioErrors.createException(-22000, "SQLInput.readNClob");
    }

    public final java.sql.RowId readRowId()
	throws java.sql.SQLException{
	throw SelnerioErrors.createException(-22000, "SQLInput.readRowId");
    }

    public final java.sql.SQLXML readSQLXML()
	throws java.sql.SQLException{
	throw SelnerioErrors.createException(-22000, "SQLInput.readSQLXML");
    }

    /**
     * Here type is the Class parameter, which shadows the field. The value comes from readObject
     * and is then cast, so a mismatched class throws ClassCastException after the cursor has
     * already advanced, while a null value passes the cast unchanged.
     */
    public final <T> T readObject(Class<T> type)
	throws java.sql.SQLException{
	return type.cast(readObject());
    }
}
