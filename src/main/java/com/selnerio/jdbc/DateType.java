package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

final class DateType extends DateTimeTypeBase {

    static private final char[] dashes = {'-','-'};

    DateType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
            throws java.sql.SQLException {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    }

    /** {@inheritDoc} */
    final int getDisplaySize()
    {
        return 10;
    }

    /** {@inheritDoc} */
    final int getSqlType()
    {
        return java.sql.Types.DATE;
    }

    /** {@inheritDoc} */
    final String computeTypeName()
    {
        return "DATE";
    }

    /** {@inheritDoc} */
    final Object getObject(StatementContext stmtCtx, ColumnValue buf)
            throws java.sql.SQLException {
        return getDate(buf);
    }


    /** {@inheritDoc} */
    final String getClassName()
    throws java.sql.SQLException {
	return "java.sql.Date";
    }

    /** {@inheritDoc} */
    final String getString(ColumnValue buf)
            throws java.sql.SQLException {
        Connection conn = buf.getConnection();
        char[]     allocated = conn.allocator.allocateChars(18);
        try {
            char[] fields = buf.readTimeFields(allocated, this, precision, typeCode);

            if (fields == null) 
                return null;

            fields[8 ] = (char)('0' + fields[0]);
            fields[9 ] = (char)('0' + fields[1]);
            fields[10] = (char)('0' + fields[2]);
            fields[11] = (char)('0' + fields[3]);

            fields[12] = '-';

            fields[13] = (char)('0' + fields[4]);
            fields[14] = (char)('0' + fields[5]);
            
            fields[15] = '-';

            fields[16] = (char)('0' + fields[6]);
            fields[17] = (char)('0' + fields[7]);
            
            return new String(fields, 8, 10);
        } finally {
            conn.allocator.releaseChars(allocated);
        }        
    }


    /** {@inheritDoc} */
    final Date getDate(ColumnValue buf)
            throws java.sql.SQLException {
        Connection conn = buf.getConnection();
        char[]     allocated = conn.allocator.allocateChars(8);
        try {
            char[] fields = buf.readTimeFields(allocated, this, precision, typeCode);
            
            if (fields == null) 
                return null;

            int year   = fields[0]*1000 + fields[1]*100 + fields[2]*10 + fields[3];
            int month  = fields[4]*10 + fields[5];
            int day    = fields[6]*10 + fields[7];

            if (year > 1582) {
                long ms = toEpochSecond(year, month, day, 0, 0, 0)*1000L;
                return new Date(ms - getZoneOffset(ms));
            } else {
                return new Date(year - 1900, month - 1, day);
            }
        } finally {
            conn.allocator.releaseChars(allocated);
        }
    }


    /** {@inheritDoc} */
    final Timestamp getTimestamp(ColumnValue buf)
            throws java.sql.SQLException {
        Connection conn = buf.getConnection();
        char[]     allocated = conn.allocator.allocateChars(18);
        try {
            char[] fields = buf.readTimeFields(allocated, this, precision, typeCode);

            if (fields == null) 
                return null;

            int year   = fields[0]*1000 + fields[1]*100 + fields[2]*10 + fields[3];
            int month  = fields[4]*10 + fields[5];
            int day    = fields[6]*10 + fields[7];

            if (year > 1582) {
                long ms = toEpochSecond(year, month, day, 0, 0, 0)*1000L;
                int offset = getZoneOffset(ms);            
                return new Timestamp(ms - offset);
            } else {
                return new Timestamp(year - 1900, month - 1, day, 0, 0, 0, 0);
            }
        } finally {
            conn.allocator.releaseChars(allocated);
        }
    }


    /** {@inheritDoc} */
    protected final BigDecimal getBigDecimal(ColumnValue buf)
	throws java.sql.SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /** {@inheritDoc} */
    final void setString(StatementContext stmtCtx, ColumnValue buf, String x)
            throws java.sql.SQLException {
	if (x == null) {
	    buf.setNullValue(this);
	    return;
	}

        try {
            Connection conn = buf.getConnection();
            int timeLen = x.length();
            char[] temp = conn.allocator.allocateChars(timeLen);
            try {
                x.getChars(0, timeLen, temp, 0);
                char[] fields = conn.allocator.allocateChars(timeLen + 20);
                try {
                    parseFields(fields, dashes, temp, 0, timeLen);

                    if (fields[1]-fields[0] != 4 || fields[2]-fields[1] != 2 || fields[3]-fields[2] != 2) {
                        throw SelnerioErrors.conversionError(x, typeCode, "Date not on YYYY-MM-DD format.");
                    }
                    int year = parseInt(fields, fields[0], fields[1]);
                    int month = parseInt(fields, fields[1], fields[2]);
                    int day = parseInt(fields, fields[2], fields[3]);
                    if (year > 9999 || year <= 0 || month > 12 || month <= 0) {
                        throw SelnerioErrors.createException(-22045);
                    }
                    if (day <= 0 || day > daysInMonth[month]) {
                        if (month != 2 || day != 29 || !isLeapYear(year)) {
                            throw SelnerioErrors.createException(-22045);
                        }
                    }

                    fields[1] = fields[3];
                    buf.writeDigits(this, precision, scale, fields);
                } finally {
                    conn.allocator.releaseChars(fields);
                }
            } finally {
                conn.allocator.releaseChars(temp);
            }
	} catch (java.sql.SQLException e) {
	    if (e.getSQLState().equals("22018")) {
		try {
		    setTimestamp(stmtCtx, buf, java.sql.Timestamp.valueOf(x));
		} catch (java.lang.IllegalArgumentException ignored) { throw e; }
	    } else throw e;
	}
    }

    /** {@inheritDoc} */
    final void setDate(ColumnValue buf, Date x)
            throws java.sql.SQLException {
	if (x != null) {
            Connection conn = buf.getConnection();
            char[]     fields = conn.allocator.allocateChars(20);
	    try {
                // fields[0] and fields[1] hold the start and end offsets of the encoded digits.
                fields[0] = '\u0002';
                char pos = 2;

                /*----------------------------------------------------------------- */
                /* Copy data to the buffer in repr used in the protocol.            */
                /*----------------------------------------------------------------- */
                pos += SelnerioErrors.formatDigits(fields, pos, 4, x.getYear()+1900);
                pos += SelnerioErrors.formatDigits(fields, pos, 2, x.getMonth()+1);
                pos += SelnerioErrors.formatDigits(fields, pos, 2, x.getDate());
                fields[1] = pos;

                /*----------------------------------------------------------------- */
                /* Send date downward.                                              */
                /*----------------------------------------------------------------- */
                buf.writeDigits(this, precision, scale, fields);
	    } finally {
                conn.allocator.releaseChars(fields);
	    }
        } else {
	    buf.setNullValue(this);
	}
    }

    /** {@inheritDoc} */
    final void setTimestamp(StatementContext stmtCtx, ColumnValue buf, Timestamp x)
            throws java.sql.SQLException {
	if (x != null) {
            Connection conn = buf.getConnection();
            char[]     fields = conn.allocator.allocateChars(20);
	    try {
                // fields[0] and fields[1] hold the start and end offsets of the encoded digits.
                fields[0] = '\u0002';
                buf.getConnection().ensureOpen();
                char pos = 2;

                /*----------------------------------------------------------------- */
                /* Copy data to the buffer in repr used in the protocol.            */                
                /*----------------------------------------------------------------- */
                pos += SelnerioErrors.formatDigits(fields, pos, 4, x.getYear()+1900);
                pos += SelnerioErrors.formatDigits(fields, pos, 2, x.getMonth()+1);
                pos += SelnerioErrors.formatDigits(fields, pos, 2, x.getDate());
                fields[1] = pos;

                /*----------------------------------------------------------------- */
                /* Send data downward.                                             */
                /*----------------------------------------------------------------- */
                buf.writeDigits(this, precision, scale, fields);

                if (x.getHours()   != 0 ||
                    x.getMinutes() != 0 ||
                    x.getSeconds() != 0 ||
                    x.getNanos()   != 0) {
                    if (stmtCtx != null) {
                        stmtCtx.addWarning(SelnerioErrors.toWarning(SelnerioErrors.createException(-22117, x.toString(), SelnerioErrors.typeName(typeCode))));
                    }
                }
	    } finally {
                conn.allocator.releaseChars(fields);
	    }
	} else {
	    buf.setNullValue(this);
	}
    }
}
