/*
 * Base for date and time column types in which every numeric and boolean getter and setter raises
 * -22006. Static helpers split trimmed text into digit groups, turn digit ranges into saturated
 * ints, test leap years, count epoch seconds from calendar fields and find the default zone's
 * offset. warnTruncation adds a -22116 warning to a statement context when fraction digits beyond
 * the column's scale are not all zero.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.TimeZone;

class DateTimeTypeBase extends ColumnType {
  /**
   * Indexed by month 1 to 12, with slot 0 left at zero and February given as 28, so callers must
   * handle leap years themselves.
   */
  protected static final byte[] daysInMonth;

  DateTimeTypeBase(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex) throws SQLException {
    super(source, nameSegment, offset, descrSize, nullable, columnIndex);
  }

  // DATE, TIME and TIMESTAMP values cannot be read or written as numeric or boolean types, so
  // these raise -22006.

  final long getLong(ColumnValue buffer) throws SQLException {
    throw wrapException(false, SelnerioErrors.createException(-22006));
  }

  final double getDouble(ColumnValue buffer) throws SQLException {
    throw wrapException(false, SelnerioErrors.createException(-22006));
  }

  final float getFloat(ColumnValue buffer) throws SQLException {
    throw wrapException(false, SelnerioErrors.createException(-22006));
  }

  final BigDecimal getScaledBigDecimal(ColumnValue buffer, int scale) throws SQLException {
    throw wrapException(false, SelnerioErrors.createException(-22006));
  }

  final boolean getBoolean(ColumnValue buffer) throws SQLException {
    throw wrapException(false, SelnerioErrors.createException(-22006));
  }

  final void setBoolean(ColumnValue buffer, boolean v) throws SQLException {
    throw wrapSetException(SelnerioErrors.createException(-22006));
  }

  final void setBigDecimal(ColumnValue buffer, BigDecimal v) throws SQLException {
    throw wrapSetException(SelnerioErrors.createException(-22006));
  }

  final void setFloat(ColumnValue buffer, float v) throws SQLException {
    throw wrapSetException(SelnerioErrors.createException(-22006));
  }

  final void setDouble(ColumnValue buffer, double v) throws SQLException {
    throw wrapSetException(SelnerioErrors.createException(-22006));
  }

  final void setLong(ColumnValue buffer, long v) throws SQLException {
    throw wrapSetException(SelnerioErrors.createException(-22006));
  }

  /**
   * Assumes every char in the range is a digit, since only 48 is subtracted; an empty range gives
   * 0.
   */
  protected static int parseInt(char[] chars, int start, int end) {
    int value = 0;

    while(start < end) {
      // Past 214748363 one more digit could overflow an int, so the result saturates at
      // Integer.MAX_VALUE.
      if (value > 214748363) return Integer.MAX_VALUE;

      value = value * 10 + (chars[start++] - 48);
    }

    return value;
  }

  protected final void warnTruncation(StatementContext context, char[] chars, int start, int end, Object value) {
     // Nothing is warned when the digits fit within scale. Example: with scale 3, '123' returns
     // here, while '123450' goes on to parse '450'.
     if (end - start <= this.scale) return;
     else {
      int fraction = parseInt(chars, start + this.scale, end);
      // Trailing zeros lose nothing, so '123000' at scale 3 gives 0 and no warning; without a
      // context the warning is dropped.
      if (fraction == 0) return;
      else {
         if (context != null) {
            String name = SelnerioErrors.quote(this.getName());
            String digits = Integer.toString(this.scale);
            String plural = this.scale != 1 ? "s" : "";
            context.addWarning(SelnerioErrors.toWarning(SelnerioErrors.createException(-22116, name, value.toString(), digits, plural)));
         }

      }
    }
  }

  // Copies the digit groups of the trimmed text into output from index 10 on;
  // output[0] holds the first group's start and output[1..9] each group's end.
  protected final void parseFields(char[] output, char[] separators, char[] text, int start, int end) throws SQLException {
    int field = 0;
    int outPos = 10;
    int separator = -1;
    int previous = -1;
    int sepIndex = 0;
    int from = start;
    int to = end;

    // Leading and trailing blanks are trimmed, but errors still quote the untrimmed text.
    for (; from < to && text[from] == ' '; from++) {
    }

    for (; from < to && text[to - 1] == ' '; to--) {
    }

    int pos = from;
    field++;
    // '\n' is char 10, the output index where the first copied group starts.
    output[0] = '\n';
    String error;
    while (true) {
      // The loop ends when input runs out, when separators are used up (separator 0), after nine
      // groups, or once output is full. Example: '12:30:45' with separators ':' ':' gives ends 12,
      // 14, 16 in output[1..3], then output[4..9] are zero.
      if (pos < to && separator != 0 && field < 10 && outPos < output.length) {
        previous = separator;
        // Once the separators array is used up, the last group must run to the end of the text.
        separator = separators.length > sepIndex ? separators[sepIndex++] : 0;
        // Each group must start with a digit, so an empty group or two separators in a row fails.
        if (pos >= to || text[pos] < '0' || text[pos] > '9') {
          error = new StringBuffer().append("Expected digit at offset ").append(pos).toString();
          break;
        }

        while (pos < to && text[pos] >= '0' && text[pos] <= '9' && outPos < output.length) {
          output[outPos++] = text[pos++];
        }

        output[field++] = (char) outPos;
        // When input runs out, control goes back to the loop test, which fails and leads to the
        // end checks below. Example: '12:30' with separators ':' ':' ends while ':' is still
        // expected, which raises 'Premature end'.
        if (pos >= to) {
          continue;
        }

        if (text[pos] == separator) {
          pos++;
          continue;
        }
      }

      // A '.' that is still expected when input runs out is not an error; the fraction group is
      // recorded as empty. Example: with ':' ':' '.', '12:30:45' makes group 4 end where group 3
      // did.
      if (separator == 46) {
        previous = separator;
        separator = 0;
        output[field++] = (char) outPos;
      }

      if (outPos > output.length) {
        error = "Was not recognized as holding such a value";
      } else if (pos < to) {
        error = new StringBuffer().append("Unexpected character at offset ").append(pos).toString();
      } else if (separator != 0) {
        error = new StringBuffer().append("Premature end at offset ").append(pos).toString();
      } else {
        if (previous == 46) {
          output[field - 1] = (char) outPos;
        }

        // Groups that were never seen get end 0, which callers can use to tell them apart.
        while (field < 10) {
          output[field++] = '\0';
        }

        error = null;
      }
      break;
    }

    if (error != null) {
      throw SelnerioErrors.conversionError(new String(text, start, end - start), this.getName(), error);
    }
  }

  /**
   * Gregorian rule: divisible by 4 but not by 100, unless also divisible by 400.
   */
  protected static boolean isLeapYear(int year) {
    return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
  }

  protected static long toEpochSecond(int year, int month, int day, int hour, int minute, int second) {
     // Counting years from March puts the leap day at the end of a year, so the month-to-day
     // formula below needs no leap case.
     int shiftedYear = month < 3 ? year - 1 : year;
     // The -399 makes the division round down for negative years, so each 400-year era of 146097
     // days starts on a multiple of 400.
     int era = (shiftedYear > 0 ? shiftedYear : shiftedYear - 399) / 400;
     shiftedYear -= era * 400;
     month += month > 2 ? -3 : 9;
     // Maps March through February (0 to 11) to days before the month; for example shifted month
     // 10, which is January, gives (1530+2)/5 = 306.
     int days = (153 * month + 2) / 5 + day - 1;
     days = shiftedYear * 365 + shiftedYear / 4 - shiftedYear / 100 + days;
     // Subtracting 719468 makes the epoch day itself come out as 0 (era 4, remainder 369 and 306
     // days sum to exactly 719468).
     days = era * 146097 + days - 719468;
     // The day count is widened to long before multiplying, so only the time-of-day part stays in
     // int arithmetic.
     return (long)days * 86400L + hour * 3600 + minute * 60 + second;
  }

  /**
   * Offset in milliseconds of the default zone, daylight saving included, at the local wall-clock
   * time given as epoch milliseconds read as UTC. The zone's offset is looked up once more at the
   * instant so found, since the offset at the UTC reading can differ across a change of offset.
   */
  protected static int getZoneOffset(long time) {
      TimeZone zone = TimeZone.getDefault();
      return zone.getOffset(time - zone.getOffset(time));
  }

  static {
    // Slot 0 is left at its default of zero.
    byte[] days = new byte[13];
    days[2] = 28;
    days[1] = 31;
    days[3] = 31;
    days[4] = 30;
    days[5] = 31;
    days[6] = 30;
    days[7] = 31;
    days[8] = 31;
    days[9] = 30;
    days[10] = 31;
    days[11] = 30;
    days[12] = 31;
    daysInMonth = days;
  }
}
