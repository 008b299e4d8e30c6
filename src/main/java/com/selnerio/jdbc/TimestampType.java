/*
 * Converts a TIMESTAMP column between its stored digit form and strings or java.sql date, time and
 * timestamp objects. Reads go through buffer.readTimeFields, which fills a pooled char array with
 * 23 digit values (4 for the year, 2 each for month, day, hour, minute and second, then 9 fraction
 * digits) or returns null, in which case each getter returns null. Writers build one contiguous
 * run of digits in a pooled array whose slot 0 holds the run's start and slot 1 its end, and pass
 * it to buffer.writeDigits with precision and scale. Each pooled array comes from the connection's
 * allocator and is handed back in a finally block, so none may be kept after its method returns.
 * Fraction digits beyond scale are passed to warnTruncation before they are cut.
 */
package com.selnerio.jdbc;

/*
 *  TIMESTAMP column type.
 */

final class TimestampType extends DateTimeTypeBase {

    /**
     * These are the six separators between year, month, day, hour, minute, second and fraction, in
     * that order. parseFields splits on them into seven fields.
     */
    private static final char[] separators = { '-', '-', ' ', ':', ':', '.' };

    TimestampType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
        throws java.sql.SQLException {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    }

    /**
     * The value is one larger with fraction digits, matching the '.' that getString adds only when
     * scale > 0.
     */
    final int getDisplaySize() {
        if (scale == 0)
            return precision + 5;
        else
            return precision + 6;
    }

    final int getSqlType() {
        return java.sql.Types.TIMESTAMP;
    }

    /**
     * With scale 6 the name is TIMESTAMP(6); precision does not appear in it.
     */
    final String computeTypeName() {
        return new StringBuffer().append("TIMESTAMP(").append(scale).append(")").toString();
    }

    /**
     * Delegates to getTimestamp, so a null from readTimeFields gives a null object here too.
     */
    final Object getObject(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return getTimestamp(buffer);
    }

    final String getClassName() throws java.sql.SQLException {
        return "java.sql.Timestamp";
    }

    final String getString(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        // Slots 0 to 22 receive the digit values and slots 23 to 51 the text built from them in
        // the same array; 29 text slots fit the longest form, 19 chars plus '.' plus nine fraction
        // digits.
        char[] allocated = connection.allocator.allocateChars(23+29);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            // Each slot holds a digit value from 0 to 9, not a character, so adding '0' gives the
            // digit character; slots 0 to 3 become the four year characters.
            converted[23] = (char)(converted[ 0] + '0');
            converted[24] = (char)(converted[ 1] + '0');
            converted[25] = (char)(converted[ 2] + '0');
            converted[26] = (char)(converted[ 3] + '0');
            converted[27] = '-';
            converted[28] = (char)(converted[ 4] + '0');
            converted[29] = (char)(converted[ 5] + '0');
            converted[30] = '-';
            converted[31] = (char)(converted[ 6] + '0');
            converted[32] = (char)(converted[ 7] + '0');
            converted[33] = ' ';
            converted[34] = (char)(converted[ 8] + '0');
            converted[35] = (char)(converted[ 9] + '0');
            converted[36] = ':';
            converted[37] = (char)(converted[10] + '0');
            converted[38] = (char)(converted[11] + '0');
            converted[39] = ':';
            converted[40] = (char)(converted[12] + '0');
            converted[41] = (char)(converted[13] + '0');
            // Only scale fraction slots are copied, starting at slot 14; with scale 0 the '.' is
            // left out as well.
            if (scale > 0) {
                converted[42] = '.';
                for (int digit = 0; digit < scale; digit++)
                    converted[digit + 43] = (char)(converted[digit + 14] + '0');
            }
            // For example, with scale 3 the result is YYYY-MM-DD HH:MM:SS.fff, which is
            // 23 chars. With 0 it is 19 chars and has no '.'.
            return new String(converted, 23, 19 + (scale > 0 ? 1 : 0) + scale);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    final java.sql.Date getDate(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        char[] allocated = connection.allocator.allocateChars(23);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            // Digit values combine by position, so slots 0 to 3 holding 2, 0, 2, 4 give the year
            // 2024.
            int year = converted[0] * 1000 + converted[1] * 100 + converted[2] * 10 + converted[3];
            int month = converted[4] * 10 + converted[5];
            int day = converted[6] * 10 + converted[7];
            // Any nonzero hour, minute, second or fraction digit means the time part is dropped,
            // so warning -22040 is added, but the date is still returned.
            if ((converted[8] | converted[9] | converted[10] | converted[11] | converted[12] | converted[13] |
                    converted[14] | converted[15] | converted[16] | converted[17] | converted[18] | converted[19] |
                    converted[20] | converted[21] | converted[22]) != 0)
                warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
            // Years after 1582 get epoch seconds for the wall-clock midnight, minus the zone
            // offset looked up at that value; other years use the deprecated field constructor,
            // which takes year - 1900 and a zero-based month in the JVM's default time zone.
            if (year > 1582) {
                long seconds = toEpochSecond(year, month, day, 0, 0, 0);
                return new java.sql.Date(seconds * 1000l - getZoneOffset(seconds * 1000l));
            }
            else
                return new java.sql.Date(year - 1900, month - 1, day);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    final java.sql.Time getTime(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        char[] allocated = connection.allocator.allocateChars(23);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            // Only slots 8 to 13 feed the time, so the result lies on the epoch day before the
            // zone offset is applied.
            int hour = converted[8] * 10 + converted[9];
            int minute = converted[10] * 10 + converted[11];
            int second = converted[12] * 10 + converted[13];
            // Only the first scale fraction digits are checked. The date digits are
            // ignored entirely.
            for (int digit = 0; digit < scale; digit++)
                if (converted[digit + 14] != 0) {
                    warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
                    break;
                }
            // int arithmetic is enough here: the largest value, 23:59:59, gives 86,399,000
            // milliseconds.
            long milliseconds = ((hour * 60 + minute) * 60 + second) * 1000;
            // The offset is looked up at the time-of-day milliseconds taken as an instant and
            // subtracted, so the wall-clock time is read as local time.
            int zoneOffset = getZoneOffset(milliseconds);
            return new java.sql.Time(milliseconds - zoneOffset);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    final java.sql.Timestamp getTimestamp(ColumnValue buffer) throws java.sql.SQLException {
        Connection connection = buffer.getConnection();
        char[] allocated = connection.allocator.allocateChars(23);
        try {
            char[] converted = buffer.readTimeFields(allocated, this, precision, typeCode);
            if (converted == null)
                return null;
            // Fields are built from the digit slots as in getDate; for example slots 8 and 9
            // holding 1 and 7 give hour 17.
            int year   = converted[0] * 1000 + converted[1] *  100 + converted[ 2] * 10 + converted[ 3];
            int month  = converted[4] *   10 + converted[5];
            int day    = converted[6] *   10 + converted[7];
            int hour   = converted[8] *   10 + converted[9];
            int minute = converted[10] *  10 + converted[11];
            int second = converted[12] *  10 + converted[13];
            // All nine fraction slots form the nanoseconds whatever scale is. For
            // example, digits 1,2,3 then zeros give 123000000.
            int fraction = converted[14];
            for (int digit = 0; digit < 8; digit++)
                fraction = fraction * 10 + converted[digit + 15];
            // Same split at 1582 as getDate; setNanos then replaces the sub-second part, which is
            // zero here because milliseconds comes from whole seconds.
            if (year > 1582) {
                long seconds = toEpochSecond(year, month, day, hour, minute, second);
                long milliseconds = seconds * 1000l;
                int zoneOffset = getZoneOffset(milliseconds);
                java.sql.Timestamp timestamp = new java.sql.Timestamp(milliseconds - zoneOffset); // Wall clock --> epoch milliseconds
                timestamp.setNanos(fraction);
                return timestamp;
            }
            else
                return new java.sql.Timestamp(year - 1900, month - 1, day, hour, minute, second, fraction);
        }
        finally {
            connection.allocator.releaseChars(allocated);
        }
    }

    // Like the numeric and boolean conversions in DateTimeTypeBase, this raises -22006.

    final java.math.BigDecimal getBigDecimalDefault(ColumnValue buffer) throws java.sql.SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Parses a YYYY-MM-DD HH:MM:SS string with an optional fraction, checks field widths and
     * ranges, fits the fraction to scale and writes the digits; a null string stores SQL NULL.
     */
    final void setString(StatementContext context, ColumnValue buffer, String v) throws java.sql.SQLException {
        if (v == null) {
            buffer.setNullValue(this);
            return;
        }
        try {
            Connection connection = buffer.getConnection();
            int rawLength = v.length();
            // The string is copied into a pooled char array because parseFields reads chars;
            // auxArray is sized from the input length with extra room for the field bounds and
            // digits.
            char[] rawChars = connection.allocator.allocateChars(rawLength);
            try {
                v.getChars(0, rawLength, rawChars, 0);
                char[] auxArray = connection.allocator.allocateChars(rawLength + 7 + 28);
                try {
                    // After parseFields, slots 0 to 7 of auxArray hold field bounds: field k runs
                    // from auxArray[k] to auxArray[k+1], and the fraction from auxArray[6] to
                    // auxArray[7].
                    parseFields(auxArray, separators, rawChars, 0, rawLength);
                    /* Check the field widths: a 4-digit year, 2-digit fields and at most 9 fraction digits. */
                    if ((auxArray[1] - auxArray[0] != 4) || (auxArray[2] - auxArray[1] != 2) || (auxArray[3] - auxArray[2] != 2) || (auxArray[4] - auxArray[3] != 2) || (auxArray[5] - auxArray[4] != 2) || (auxArray[6] - auxArray[5] != 2) || (auxArray[7] - auxArray[6] > 9))
                        throw SelnerioErrors.conversionError(v, typeCode, "Timestamp not on YYYY-MM-DD HH:MM:SS format");
                    /* Parse the fields; the fraction is scaled to nanoseconds. */
                    int year = parseInt(auxArray, auxArray[0], auxArray[1]), month = parseInt(auxArray, auxArray[1], auxArray[2]), day = parseInt(auxArray, auxArray[2], auxArray[3]), hour = parseInt(auxArray, auxArray[3], auxArray[4]), minute = parseInt(auxArray, auxArray[4], auxArray[5]), second = parseInt(auxArray, auxArray[5], auxArray[6]), nanosecond = 0;
                    // The fraction is scaled to nanoseconds by one multiplication by 10 per
                    // missing digit: a single digit 5 parses to 5, and eight multiplications give
                    // 500000000.
                    if (auxArray[7] > 0) { nanosecond = parseInt(auxArray, auxArray[6], auxArray[7]); int digit = auxArray[7]; while (digit++ - auxArray[6] < 9) nanosecond *= 10; }
                    // Out-of-range fields raise -22045; the year must lie in 1 to 9999 and the
                    // month in 1 to 12 before daysInMonth is indexed by month.
                    if (year > 9999 || year <= 0 || month > 12 || month <= 0)
                        throw SelnerioErrors.createException(-22045);
                    // A day must lie within daysInMonth for its month, except that February 29
                    // passes through the second clause when isLeapYear(year) holds, so 2024-02-29
                    // is accepted.
                    if (!((day > 0 && day <= TimestampType.daysInMonth[month]) || (month == 2 && day == 29 && isLeapYear(year))))
                        throw SelnerioErrors.createException(-22045);
                    if (hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0 || nanosecond > 999999999 || nanosecond < 0)
                        throw SelnerioErrors.createException(-22045);
                    /* Warn about dropped fraction digits, then truncate or zero-pad the fraction to the column's digits. */
                    warnTruncation(context, auxArray, auxArray[6], auxArray[7], v);
                    // Extra digits are cut by moving the end position back. Missing digits are
                    // zero-filled, so with scale 3, "5" becomes "500". warnTruncation
                    // runs first because it needs the full digits.
                    if (auxArray[7] - auxArray[6] > scale)
                        auxArray[7] = (char)(auxArray[6] + (char)scale);
                    else
                        auxArray[7] += SelnerioErrors.formatDigits(auxArray, auxArray[7], scale - (auxArray[7] - auxArray[6]), 0);
                    /* Store the end position and write the value. */
                    auxArray[1] = auxArray[7];
                    // writeDigits takes slot 0 as the start and slot 1 as the end of a contiguous
                    // digit run, the same layout setDate builds; since auxArray[0] is the year
                    // start, the run spans the year through the fitted fraction.
                    buffer.writeDigits(this, precision, scale, auxArray);
                }
                finally {
                    // The finally blocks return both pooled arrays before the catch below runs, so
                    // the retry does not hold them.
                    connection.allocator.releaseChars(auxArray);
                }
            }
            finally {
                connection.allocator.releaseChars(rawChars);
            }
        }
        catch (java.sql.SQLException exception) {
            String sqlState = exception.getSQLState();
            // On SQL state 22018, try the value as a date and then as a time before giving up.
            if (sqlState.equals("22018")) {
                try {
                    // Date.valueOf and Time.valueOf report a wrong format with
                    // IllegalArgumentException, which moves on to the next try; if both fail, the
                    // original exception is rethrown, while an SQLException from setDate or
                    // setTime propagates as is.
                    setDate(buffer, java.sql.Date.valueOf(v));
                    return;
                } catch(IllegalArgumentException e) {}
                try {
                    setTime(buffer, java.sql.Time.valueOf(v));
                    return;
                } catch(IllegalArgumentException e) {}
            }
            throw exception;
        }
    }

    /**
     * Writes the date with a midnight time: after 8 date digits, 6 + scale zeros fill hour,
     * minute, second and fraction, so with scale 3 the run ends at 2 + 8 + 9 = 19.
     */
    final void setDate(ColumnValue buffer, java.sql.Date v) throws java.sql.SQLException {
        if (v != null) {
            Connection connection = buffer.getConnection();
            char[] allocated = connection.allocator.allocateChars(35);
            try {
                allocated[0] = (char)2; // Digits start at index 2; index 1 receives the end position
                // The result of formatDigits is used as the count of digits it wrote and added to
                // the previous end to get the next start; the deprecated getters give local-time
                // fields, with the year offset by 1900 and a zero-based month.
                char yearEnd = (char)(2 + SelnerioErrors.formatDigits(allocated, 2, 4, v.getYear() + 1900));
                char monthEnd = (char)(yearEnd + SelnerioErrors.formatDigits(allocated, yearEnd, 2, v.getMonth() + 1));
                char dayEnd = (char)(monthEnd + SelnerioErrors.formatDigits(allocated, monthEnd, 2, v.getDate()));
                allocated[1] = (char)(dayEnd + SelnerioErrors.formatDigits(allocated, dayEnd, 6 + scale, 0));
                buffer.writeDigits(this, precision, scale, allocated);
            }
            finally {
                connection.allocator.releaseChars(allocated);
            }
        }
        else
            buffer.setNullValue(this);
    }

    final void setTime(ColumnValue buffer, java.sql.Time v) throws java.sql.SQLException {
        if (v != null) {
            Connection connection = buffer.getConnection();
            char[] allocated = connection.allocator.allocateChars(35);
            try {
                allocated[0] = (char)2;
                // A Time carries no date, so the date digits come from the connection's current
                // date.
                java.sql.Date date = buffer.getConnection().getCurrentDate();
                char yearEnd = (char)(2 + SelnerioErrors.formatDigits(allocated, 2, 4, date.getYear() + 1900));
                char monthEnd = (char)(yearEnd + SelnerioErrors.formatDigits(allocated, yearEnd, 2, date.getMonth() + 1));
                char dayEnd = (char)(monthEnd + SelnerioErrors.formatDigits(allocated, monthEnd, 2, date.getDate()));
                char hourEnd = (char)(dayEnd + SelnerioErrors.formatDigits(allocated, dayEnd, 2, v.getHours()));
                char minuteEnd = (char)(hourEnd + SelnerioErrors.formatDigits(allocated, hourEnd, 2, v.getMinutes()));
                char secondEnd = (char)(minuteEnd + SelnerioErrors.formatDigits(allocated, minuteEnd, 2, v.getSeconds()));
                // Only scale zero digits follow the seconds; the Time's milliseconds are not
                // written.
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
     * Fields come from the Timestamp's deprecated local-time getters, and the fraction from
     * getNanos rather than the milliseconds.
     */
    final void setTimestamp(StatementContext context, ColumnValue buffer, java.sql.Timestamp v) throws java.sql.SQLException {
        if (v != null) {
            Connection connection = buffer.getConnection();
            char[] allocated = connection.allocator.allocateChars(35);
            try {
                allocated[0] = (char)2;
                char yearEnd = (char)(2 + SelnerioErrors.formatDigits(allocated, 2, 4, v.getYear() + 1900));
                char monthEnd = (char)(yearEnd + SelnerioErrors.formatDigits(allocated, yearEnd, 2, v.getMonth() + 1));
                char dayEnd = (char)(monthEnd + SelnerioErrors.formatDigits(allocated, monthEnd, 2, v.getDate()));
                char hourEnd = (char)(dayEnd + SelnerioErrors.formatDigits(allocated, dayEnd, 2, v.getHours()));
                char minuteEnd = (char)(hourEnd + SelnerioErrors.formatDigits(allocated, hourEnd, 2, v.getMinutes()));
                char secondEnd = (char)(minuteEnd + SelnerioErrors.formatDigits(allocated, minuteEnd, 2, v.getSeconds()));
                // All nine nanosecond digits are formatted so warnTruncation can see the ones
                // beyond scale. Then the end is set to keep only scale of them,
                // so nanos 123456789 with scale 3 keep 123.
                warnTruncation(context, allocated, secondEnd, (char)(secondEnd + SelnerioErrors.formatDigits(allocated, secondEnd, 9, v.getNanos())), v);
                // Digits past secondEnd + scale stay in the array but fall outside the run that
                // writeDigits reads.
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
