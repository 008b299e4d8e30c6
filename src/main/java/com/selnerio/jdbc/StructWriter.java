/*
 * Fills the attribute columns of one structured value, in declared order, from the calls of an
 * SQLData writeSQL or a similar writer. Each write method takes the next attribute through next(),
 * passes the value to that column's setter against the shared row, and rethrows a setter's error
 * through failed() so the message names the attribute. attrIndex is the only state kept between
 * calls, so the writes must come in the same order as the attributes; a write past the last one
 * fails with -22097.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLOutput;

/**
 * Writes a structured value's attributes in order, the counterpart of StructReader; each write
 * method fills exactly one attribute of the row. Unlike the reader it keeps its own position.
 */
final class StructWriter implements SQLOutput {

    /**
     * The attributes in declared order, the row that receives every value, and the index of the
     * next attribute to fill, which runs from 0 up to attributes.length.
     */
    private AbstractColumn attributes[];
    private ColumnValue row;
    private int attrIndex;

    /**
     * A new writer always starts at the first attribute, so a value needs a fresh writer.
     */
    StructWriter(AbstractColumn attributes[], ColumnValue row) {
	this.attributes = attributes;
	this.row = row;
	attrIndex = 0;
    }

    /**
     * Returns the attribute to write and moves past it, so a failed write still consumes its
     * attribute. Past the last attribute this throws -22097 and does not move.
     */
    private AbstractColumn next() throws java.sql.SQLException {
	// With 3 attributes, the fourth write sees attrIndex 3 and throws; attrIndex stays at 3, so
	// every later write throws the same error.
	if (attrIndex >= attributes.length) {
	    throw SelnerioErrors.createException(-22097);
	}
	return attributes[attrIndex++];
    }

    /**
     * Names the attribute just taken by next(), keeping SQL state, code, position and length.
     */
    private SQLException failed(SQLException e) {
	// Only valid after next() has returned, when attrIndex - 1 is the index of the attribute just
	// taken; the new exception does not carry the original as its cause.
	return new SQLException("On attribute " + attributes[attrIndex - 1].getName() + ": " + e.getMessage(),
				e.getSQLState(), e.getErrorCode(),
				e.getErrorPosition(), e.getErrorLength());
    }

    public final void writeString(String x) throws java.sql.SQLException {
	// next() sits outside the try, so its -22097 reaches the caller without the attribute prefix.
	AbstractColumn attribute = next();
	try { attribute.setString(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeBoolean(boolean x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setBoolean(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeByte(byte x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setByte(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeShort(short x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setShort(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeInt(int x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setInt(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeLong(long x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setLong(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeFloat(float x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setFloat(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeDouble(double x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setDouble(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeBigDecimal(BigDecimal x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setBigDecimal(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeBytes(byte[] x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setBytes(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeDate(java.sql.Date x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setDate(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeTime(java.sql.Time x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setTime(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeTimestamp(java.sql.Timestamp x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setTimestamp(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeCharacterStream(java.io.Reader x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setCharacterStreamSimple(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeAsciiStream(java.io.InputStream x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setAsciiStreamSimple(row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeBinaryStream(java.io.InputStream x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setBinaryStreamSimple(row, x); } catch (SQLException e) { throw failed(e); }
    }

    /**
     * A structured attribute takes the SQLData through its own StructType.setObject.
     */
    public final void writeObject(SQLData x) throws java.sql.SQLException {
	// writeObject and writeStruct both go through setObject, so the attribute column decides how
	// it stores the value.
	AbstractColumn attribute = next();
	try { attribute.setObject(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeRef(Ref x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setRef(); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeBlob(Blob x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setBlob(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeClob(Clob x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setClob(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeStruct(java.sql.Struct x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setObject(null, row, x); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeArray(Array x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setArray(); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeURL(java.net.URL x) throws java.sql.SQLException {
	AbstractColumn attribute = next();
	try { attribute.setURL(); } catch (SQLException e) { throw failed(e); }
    }

    public final void writeNString(String x) throws java.sql.SQLException {
	// Delegates, so it fills exactly one attribute and fails with the same wording as writeString.
	writeString(x);
    }

    public final void writeNClob(java.sql.NClob x) throws java.sql.SQLException {
	// An NClob is a Clob, so it goes through the Clob setter and fills one attribute.
	writeClob(x);
    }

    public final void writeRowId(java.sql.RowId x) throws java.sql.SQLException {
	// Throws without calling next(), so attrIndex does not move and the next write goes to this
	// same attribute.
	throw SelnerioErrors.createException(-22000, "SQLOutput.writeRowId");
    }

    public final void writeSQLXML(java.sql.SQLXML x) throws java.sql.SQLException {
	// As with writeRowId, no attribute is consumed before the error is thrown.
	throw SelnerioErrors.createException(-22000, "SQLOutput.writeSQLXML");
    }
}
