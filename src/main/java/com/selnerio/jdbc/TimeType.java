package com.selnerio.jdbc;

/*
 *  TIME column type.
 */

final class TimeType extends DateTimeTypeBase {

    /**
     * The separators between hour, minute, second and fraction. parseFields splits on them into
     * four fields.
     */
    private static final char[] separators = { ':', ':', '.' };

    TimeType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
        throws java.sql.SQLException {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    }

    /**
     * hh:mm:ss takes the six digits plus two colons, and one more for the '.' that getString adds
     * only when scale > 0.
     */
    final int getDisplaySize() {
        if (scale == 0)
            return precision + 2;
        else
            return precision + 3;
    }

    final int getSqlType() {
        return java.sql.Types.TIME;
    }

    final String computeTypeName() {
        return new StringBuffer().append("TIME(").append(scale).append(")").toString();
    }

    final Object getObject(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return getTime(buffer);
    }

    final String getClassName() throws java.sql.SQLException {
        return "java.sql.Time";
    }

    final String getString(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        // Slots 0..14 receive the digit values (2+2+2+9). The text is built from slot 15 on, and
        // its longest form is 8 + 1 + 9 = 18 chars.
        char[] allocated = connection.allocator.allocateChars(15+18);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            converted[15] = (char)(converted[0] + '0');
            converted[16] = (char)(converted[1] + '0');
            converted[17] = ':';
            converted[18] = (char)(converted[2] + '0');
            converted[19] = (char)(converted[3] + '0');
            converted[20] = ':';
            converted[21] = (char)(converted[4] + '0');
            converted[22] = (char)(converted[5] + '0');
            if (scale > 0) {
                converted[23] = '.';
                for (int digit = 0; digit < scale; digit++)
                    converted[digit + 24] = (char)(converted[digit + 6] + '0');
            }
            return new String(converted, 15, 8 + (scale > 0 ? 1 : 0) + scale);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    final java.sql.Time getTime(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        char[] allocated = connection.allocator.allocateChars(15);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            int hour = converted[0] * 10 + converted[1];
            int minute = converted[2] * 10 + converted[3];
            int second = converted[4] * 10 + converted[5];
            // A Time holds whole seconds, so a nonzero fraction digit is dropped with a warning.
            for (int digit = 0; digit < scale; digit++)
                if (converted[digit + 6] != 0) {
                    warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
                    break;
                }
            long milliseconds = ((hour * 60 + minute) * 60 + second) * 1000;
            int zoneOffset = getZoneOffset(milliseconds);
            return new java.sql.Time(milliseconds - zoneOffset);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    /**
     * The date part comes from the connection's current date, as in TimestampType.setTime.
     */
    final java.sql.Timestamp getTimestamp(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        char[] allocated = connection.allocator.allocateChars(15);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            java.sql.Date date = connection.getCurrentDate();
            int hour   = converted[0] * 10 + converted[1];
            int minute = converted[2] * 10 + converted[3];
            int second = converted[4] * 10 + converted[5];
            int fraction = converted[6];
            for (int digit = 0; digit < 8; digit++)
                fraction = fraction * 10 + converted[digit + 7];
            long milliseconds = toEpochSecond(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), hour, minute, second) * 1000l;
            int zoneOffset = getZoneOffset(milliseconds);
            java.sql.Timestamp timestamp = new java.sql.Timestamp(milliseconds - zoneOffset);
            timestamp.setNanos(fraction);
            return timestamp;
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    // Like the numeric and boolean conversions in DateTimeTypeBase, this raises -22006.

    final java.math.BigDecimal getBigDecimalDefault(ColumnValue buffer) throws java.sql.SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    final void setString(StatementContext context, ColumnValue buffer, String v) throws java.sql.SQLException {
        // A null string writes SQL NULL.
        if (v == null) {
            buffer.setNullValue(this);
            return;
        }
        try {
            Connection connection = buffer.getConnection();
            int rawLength = v.length();
            char[] rawChars = connection.allocator.allocateChars(rawLength);
            try {
                v.getChars(0, rawLength, rawChars, 0);
                char[] auxArray = connection.allocator.allocateChars(rawLength + 7 + 28);
                try {
                    // The hour runs from auxArray[0] to auxArray[1], and so on, and the fraction
                    // runs from auxArray[3] to auxArray[4].
                    parseFields(auxArray, separators, rawChars, 0, rawLength);
                    if ((auxArray[1] - auxArray[0] != 2) || (auxArray[2] - auxArray[1] != 2) || (auxArray[3] - auxArray[2] != 2) || (auxArray[4] - auxArray[3] > 9))
                        throw SelnerioErrors.conversionError(v, typeCode, "Time not on HH:MM:SS format");
                    int hour = parseInt(auxArray, auxArray[0], auxArray[1]), minute = parseInt(auxArray, auxArray[1], auxArray[2]), second = parseInt(auxArray, auxArray[2], auxArray[3]);
                    if (hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0)
                        throw SelnerioErrors.createException(-22045);
                    // Dropped fraction digits are warned about first, then the fraction is cut or
                    // zero-padded to the column's digits.
                    warnTruncation(context, auxArray, auxArray[3], auxArray[4], v);
                    if (auxArray[4] - auxArray[3] > scale)
                        auxArray[4] = (char)(auxArray[3] + (char)scale);
                    else
                        auxArray[4] += SelnerioErrors.formatDigits(auxArray, auxArray[4], scale - (auxArray[4] - auxArray[3]), 0);
                    auxArray[1] = auxArray[4];
                    buffer.writeDigits(this, precision, scale, auxArray);
                }
                finally {
                    connection.allocator.releaseChars(auxArray);
                }
            }
            finally {
                connection.allocator.releaseChars(rawChars);
            }
        }
        catch (java.sql.SQLException exception) {
            // On SQL state 22018, try the value as a timestamp before giving up.
            if (exception.getSQLState().equals("22018")) {
                try {
                    setTimestamp(context, buffer, java.sql.Timestamp.valueOf(v));
                    return;
                } catch(IllegalArgumentException e) {}
            }
            throw exception;
        }
    }

    final void setTime(ColumnValue buffer, java.sql.Time v) throws java.sql.SQLException {
        if (v != null) {
            Connection connection = buffer.getConnection();
            char[] allocated = connection.allocator.allocateChars(35);
            try {
                allocated[0] = (char)2;
                char hourEnd = (char)(2 + SelnerioErrors.formatDigits(allocated, 2, 2, v.getHours()));
                char minuteEnd = (char)(hourEnd + SelnerioErrors.formatDigits(allocated, hourEnd, 2, v.getMinutes()));
                char secondEnd = (char)(minuteEnd + SelnerioErrors.formatDigits(allocated, minuteEnd, 2, v.getSeconds()));
                // The fraction is always zero, because only whole seconds are taken from the Time.
                allocated[1] = (char)(secondEnd + SelnerioErrors.formatDigits(allocated, secondEnd, scale, 0));
                buffer.writeDigits(this, precision, scale, allocated);
            }
            finally {
                connection.allocator.releaseChars(allocated);
            }
        }
        else
            buffer.setNullValue(this);
    }

    /**
     * Only the time of day is stored; the date part is dropped.
     */
    final void setTimestamp(StatementContext context, ColumnValue buffer, java.sql.Timestamp v) throws java.sql.SQLException {
        if (v != null) {
            Connection connection = buffer.getConnection();
            char[] allocated = connection.allocator.allocateChars(35);
            try {
                allocated[0] = (char)2;
                char hourEnd = (char)(2 + SelnerioErrors.formatDigits(allocated, 2, 2, v.getHours()));
                char minuteEnd = (char)(hourEnd + SelnerioErrors.formatDigits(allocated, hourEnd, 2, v.getMinutes()));
                char secondEnd = (char)(minuteEnd + SelnerioErrors.formatDigits(allocated, minuteEnd, 2, v.getSeconds()));
                // As in TimestampType: all nine nanosecond digits are formatted for
                // warnTruncation, then only scale of them are kept.
                warnTruncation(context, allocated, secondEnd, (char)(secondEnd + SelnerioErrors.formatDigits(allocated, secondEnd, 9, v.getNanos())), v);
                allocated[1] = (char)(secondEnd + scale);
                buffer.writeDigits(this, precision, scale, allocated);
            }
            finally {
                connection.allocator.releaseChars(allocated);
            }
        }
        else
            buffer.setNullValue(this);
    }

}
