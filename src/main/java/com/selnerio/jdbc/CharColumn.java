/*
 * Represents a fixed-length CHARACTER column, or NATIONAL CHARACTER when national is set, whose
 * values ColumnValue reads and writes at charSize bytes per character. Getters fetch the text with
 * getString and then parse it: Long.parseLong for numbers, and the java.sql valueOf parsers for
 * dates and times, with fallbacks to timestamp forms that add truncation warnings to warningSink.
 * Setters format numbers, dates and booleans as text for setStringSimple, and the stream setters
 * wrap their input so each character is widened to charSize bytes. lengthFor and onWritten are
 * hooks: here lengthFor returns the declared length and onWritten does nothing.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

class CharColumn extends AbstractColumn
{

    CharColumn(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex, boolean national)
        throws SQLException
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
        assert descrSize >= 2 && descrSize >= 3 && descrSize > 0;
        // The declared length in characters is read two slots past offset in the descriptor map.
        length = source.getInt(offset + 1 + 1);
        this.national = national;
        // Three bytes per national character and one otherwise; this factor scales every byte
        // limit and stream length below.
        charSize = national ? 3 : 1;
    }

    protected int getDataLength()
    {
        // One byte plus the character bytes, so a national CHARACTER(10) gives 1 + 10 * 3 = 31.
        return 1 + length * charSize;
    }

    protected int lengthFor(ColumnValue values)
        throws SQLException
    {
        // Every read in this class sizes itself from this value, so an override changes getString,
        // getCharacters and the stream getters together.
        return length;
    }

    protected void onWritten(ColumnValue values, int count)
        throws SQLException
    {
    }

    Object getObject(StatementContext context, ColumnValue values)
        throws SQLException
    {
        return getString(values);
    }

    String getClassName()
        throws SQLException
    {
        return "java.lang.String";
    }

    final long getLong(ColumnValue values)
        throws SQLException
    {
        String s = getString(values);
        if(s == null)
            return 0L;
        try
        {
            return Long.parseLong(s.trim());
        }
        catch(NumberFormatException numberFormatException)
        {
            throw wrapException(false, SelnerioErrors.createException(-22047));
        }
    }

    String getString(ColumnValue values)
        throws SQLException
    {
        return values.readString(this, getAbsoluteOffset(values), lengthFor(values), charSize);
    }

    final int getCharacters(ColumnValue values, char chars[])
        throws SQLException
    {
        return values.readChars(chars, this, getAbsoluteOffset(values), lengthFor(values), charSize);
    }

    final Date getDate(ColumnValue values)
        throws SQLException
    {
        String s = getString(values);
        if(s == null)
            return null;
        String expected = "Date not on yyyy-mm-dd format";
        s = s.trim();
        // The plain yyyy-mm-dd form is tried first; if it fails, the value is retried as a
        // timestamp.
        try
        {
            return Date.valueOf(s);
        }
        catch(IllegalArgumentException ignored) { }
        Timestamp timestamp;
        try
        {
            timestamp = Timestamp.valueOf(s);
        }
        catch(IllegalArgumentException timestampException)
        {
            throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Date", expected));
        }
        // A string shorter than 19 characters is rejected even if Timestamp accepted it, because
        // the code below takes fixed positions 0 to 10 and 11 to 19.
        if(s.length() < 19)
            throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Date", expected));
        // Any time other than midnight, or any fraction, is dropped with a warning, so "2021-03-04
        // 10:00:00" returns 2021-03-04 and adds a warning.
        if(!s.substring(11, 19).equals("00:00:00") || timestamp.getNanos() != 0)
            warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
        return Date.valueOf(s.substring(0, 10));
    }

    final Time getTime(ColumnValue values)
        throws SQLException
    {
        String s = getString(values);
        if(s == null)
            return null;
        String expected = "Time not on hh:mm:ss[.x] format";
        s = s.trim();
        try
        {
            // Lengths 9 to 18 are read as hh:mm:ss plus a fraction. For "12:30:45.500" the dot
            // sits at index 8 and the fraction 500 is nonzero, so a warning is added and 12:30:45
            // is returned.
            if(s.length() > 8 && s.length() < 19)
            {
                if(s.charAt(8) != '.')
                    throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Time", expected));
                String fraction = s.substring(9, s.length());
                // A non-numeric fraction throws NumberFormatException, which is an
                // IllegalArgumentException, so it lands in the timestamp fallback below.
                if(Integer.valueOf(fraction).intValue() != 0)
                    warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
                return Time.valueOf(s.substring(0, 8));
            } else
            {
                return Time.valueOf(s);
            }
        }
        catch(IllegalArgumentException formatException)
        {
            Timestamp timestamp;
            try
            {
                // As a fallback, a full timestamp string supplies its time from positions 11 to
                // 19, and nonzero nanoseconds add a warning.
                timestamp = Timestamp.valueOf(s);
            }
            catch(IllegalArgumentException timestampException)
            {
                throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Time", expected));
            }
            if(s.length() < 19)
                throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Time", formatException.getMessage()));
            if(timestamp.getNanos() != 0)
                warningSink.addWarning(SelnerioErrors.toWarning(wrapException(false, SelnerioErrors.createException(-22040))));
            return Time.valueOf(s.substring(11, 19));
        }
    }

    final Timestamp getTimestamp(ColumnValue values)
        throws SQLException
    {
        String s = getString(values);
        if(s == null)
            return null;
        String expected = "Timestamp not on yyyy-mm-dd hh:mm:ss[.x] format";
        s = s.trim();
        try
        {
            // Three forms are tried in turn: a full timestamp, a bare date at midnight, and a bare
            // time on the connection's current date.
            return Timestamp.valueOf(s);
        }
        catch(IllegalArgumentException ignored) { }
        try
        {
            Date.valueOf(s);
            // Only an exact 10-character date gets " 00:00:00" appended; a shorter date that
            // Date.valueOf accepted is rejected.
            if(s.length() != 10)
                throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Timestamp", expected));
            return Timestamp.valueOf(s + " 00:00:00");
        }
        catch(IllegalArgumentException ignored) { }
        // A bare time such as 08:15:00 is joined to the connection's current date, in the form
        // "yyyy-mm-dd 08:15:00".
        Date date = values.getConnection().getCurrentDate();
        try
        {
            return Timestamp.valueOf(date.toString() + " " + s);
        }
        catch(IllegalArgumentException ignored) { }
        throw wrapException(false, SelnerioErrors.createException(-22021, SelnerioErrors.truncate(s, 30), "java.sql.Timestamp", expected));
    }

    InputStream getAsciiStream(StatementContext context, ColumnValue values)
        throws SQLException
    {
        // The stream covers the declared length at charSize bytes per character.
        return values.openStream(context, this, lengthFor(values), charSize);
    }

    final boolean getBoolean(ColumnValue values)
        throws SQLException
    {
        String s = getString(values);
        // NULL reads as false. Otherwise Boolean.valueOf returns true only for "true" in any
        // letter case after trimming, so "1" gives false.
        if(s == null)
            return false;
        else
            return Boolean.valueOf(s.trim());
    }

    final boolean isCaseSensitive()
    {
        return true;
    }

    final boolean isSigned()
    {
        return false;
    }

    /**
     * National values go through writeNationalString and others through writeString. A negative
     * result skips onWritten.
     */
    void setString(StatementContext context, ColumnValue values, String x)
        throws SQLException
    {
        int written;
        if(national)
            written = values.writeNationalString(this, length, x);
        else
            written = values.writeString(this, length, x);
        if(written >= 0)
            onWritten(values, written);
    }

    final void setDate(ColumnValue values, Date date)
        throws SQLException
    {
        if(date != null)
            setStringSimple(values, padToTen(date.toString()));
        else
            values.setNullValue(this);
    }

    final void setTime(ColumnValue values, Time time)
        throws SQLException
    {
        if(time != null)
            setStringSimple(values, time.toString());
        else
            values.setNullValue(this);
    }

    final void setTimestamp(StatementContext context, ColumnValue values, Timestamp timestamp)
        throws SQLException
    {
        if(timestamp != null)
            setStringSimple(values, padTimestamp(timestamp.toString()));
        else
            values.setNullValue(this);
    }

    final void setAsciiStream(StatementContext context, ColumnValue values, InputStream stream, int streamLength)
        throws SQLException
    {
        // The byte limit is length * charSize, which is the storage size without its leading byte.
        // Each ASCII byte is widened to charSize bytes, so streamLength * charSize bytes are written.
        int written = values.writeStream(this, length * charSize, new BlockInputStream(stream, streamLength, 1, charSize), streamLength * charSize);
        if(written >= 0)
            onWritten(values, written);
    }

    final void setAsciiStreamSimple(ColumnValue values, InputStream stream)
        throws SQLException
    {
        int written = values.writeStreamAll(this, length * charSize, stream);
        if(written >= 0)
            onWritten(values, written);
    }

    final void setLong(ColumnValue values, long value)
        throws SQLException
    {
        setStringSimple(values, Long.toString(value));
    }

    final void setDouble(ColumnValue values, double d)
        throws SQLException
    {
        // Infinite and NaN values are refused with the conversion error before anything is
        // written.
        if(Double.isInfinite(d) || Double.isNaN(d))
        {
            throw wrapSetException(SelnerioErrors.createException(-22047));
        } else
        {
            setStringSimple(values, Double.toString(d));
            return;
        }
    }

    final void setFloat(ColumnValue values, float f)
        throws SQLException
    {
        if(Float.isInfinite(f) || Float.isNaN(f))
        {
            throw wrapSetException(SelnerioErrors.createException(-22047));
        } else
        {
            setStringSimple(values, Float.toString(f));
            return;
        }
    }

    final void setBigDecimal(ColumnValue values, BigDecimal value)
        throws SQLException
    {
        if(value != null)
            setStringSimple(values, value.toString());
        else
            values.setNullValue(this);
    }

    final void setBoolean(ColumnValue values, boolean value)
        throws SQLException
    {
        // Stores the text "true" or "false".
        setStringSimple(values, (new Boolean(value)).toString());
    }

    InputStream getUnicodeStream(StatementContext context, ColumnValue values)
        throws SQLException
    {
        if(!national)
            return values.openUnicodeStream(context, this, lengthFor(values));
        else
            return values.openNationalUnicodeStream(context, this, lengthFor(values));
    }

    final void setUnicodeStream(StatementContext context, ColumnValue values, InputStream stream, int streamLength)
        throws SQLException
    {
        // streamLength bytes of 2-byte units are streamLength / 2 characters of charSize bytes each.
        BlockInputStream blockStream = new BlockInputStream(stream, streamLength, 2, charSize);
        int written = values.writeStream(this, length * charSize, blockStream, streamLength / 2 * charSize);
        if(written >= 0)
            onWritten(values, written);
    }

    Reader getCharacterStream(StatementContext context, ColumnValue values)
        throws SQLException
    {
        return values.openReader(this, lengthFor(values), national);
    }

    final void setCharacterStream(StatementContext context, ColumnValue values, Reader reader, int streamLength)
        throws SQLException
    {
        if(reader != null)
        {
            // Each character from the reader is encoded into charSize bytes, so streamLength
            // characters become streamLength * charSize bytes, within a limit of 15 bytes for a
            // national CHARACTER(5).
            EncodingInputStream encoded = new EncodingInputStream(reader, charSize, null);
            int written = values.writeStream(this, length * charSize, encoded, streamLength * charSize);
            if(written >= 0)
                onWritten(values, written);
        } else
        {
            values.setNullValue(this);
        }
    }

    final void setCharacterStreamSimple(ColumnValue values, Reader reader)
        throws SQLException
    {
        if(reader != null)
        {
            EncodingInputStream encoded = new EncodingInputStream(reader, charSize, null);
            // Reads the reader to its end, bounded by length * charSize bytes.
            int written = values.writeStreamAll(this, length * charSize, encoded);
            if(written >= 0)
                onWritten(values, written);
        } else
        {
            values.setNullValue(this);
        }
    }

    String computeTypeName()
    {
        // A national column of length 20 gives "NATIONAL CHARACTER(20)".
        return (national ? "NATIONAL " : "") + "CHARACTER(" + length + ")";
    }

    int getSqlType()
    {
        return java.sql.Types.CHAR;
    }

    int getDisplaySize()
    {
        // Display width is the character count, not the byte count.
        return length;
    }

    /**
     * Declared length in characters, read from the descriptor map; byte sizes multiply it by
     * charSize.
     */
    protected int length;
    boolean national;
    int charSize;

}
