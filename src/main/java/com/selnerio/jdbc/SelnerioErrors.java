package com.selnerio.jdbc;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.util.Properties;

/**
 * Error factory and the small helpers shared by the package: text codecs, word counts and string
 * formatting.
 *
 * Text encodings: 1 is ISO-8859-1, one byte per character; 3 is a big-endian 24-bit code point per
 * character (NCHAR); 4 is UTF-8. The bulk decoders return the next char index in the low 32 bits
 * and the next byte position in the high 32 bits.
 */
final class SelnerioErrors {

	private SelnerioErrors() {
	}

	// -- Errors and warnings --

	/**
	 * The exception for a driver error code. Its text is the code's message with the arguments put
	 * in at %1, %2, ... (a Throwable argument gives its message and becomes the cause), its SQLSTATE
	 * the code's state. A code without an entry gives "Error code" and HY000, as for server codes.
	 */
	static SQLException createException(int code, Object... args) {
		Throwable cause = null;
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Throwable) {
				cause = (Throwable)args[i];
				values[i] = cause.getMessage() != null ? cause.getMessage() : cause.toString();
			} else {
				values[i] = String.valueOf(args[i]);
			}
		}
		short[] codes = ErrorMappings.getCodes();
		int i = 0;
		while (codes != null && i < codes.length && codes[i] != code)
			i++;
		if (codes == null || i == codes.length)
			return new SQLException("Error " + code, "HY000", code, -1, -1, cause);
		String text = ErrorMessages.getMessage(ErrorMappings.mapCode(code));
		StringBuffer message = new StringBuffer();
		for (int p = 0; p < text.length(); p++) {
			char c = text.charAt(p);
			if (c == '%' && p + 1 < text.length() && text.charAt(p + 1) >= '1' && text.charAt(p + 1) <= '9') {
				int n = text.charAt(++p) - '1';
				if (n < values.length)
					message.append(values[n]);
			} else {
				message.append(c);
			}
		}
		return new SQLException(message.toString().trim(), ErrorMappings.getSqlState(code), code, -1, -1, cause);
	}

	/**
	 * The same error as a warning, keeping its position.
	 */
	static SQLWarning toWarning(java.sql.SQLException e) {
		int position = -1, length = -1;
		if (e instanceof SQLException) {
			position = ((SQLException)e).getErrorPosition();
			length = ((SQLException)e).getErrorLength();
		}
		return new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), position, length);
	}

	/**
	 * A BatchUpdateException with the given update counts. A non-null context goes in front of the
	 * message.
	 */
	static BatchUpdateException toBatchUpdateException(java.sql.SQLException e, String context, int[] updateCounts) {
		String message = context == null ? e.getMessage() : context + ": " + e.getMessage();
		return new BatchUpdateException(message, e.getSQLState(), e.getErrorCode(), updateCounts, e);
	}

	static IOException toIOException(java.sql.SQLException e) {
		return new IOException(e.getMessage(), e);
	}

	/**
	 * For streams that convert characters: the conversion error as an IOException that readers can
	 * tell apart.
	 */
	static IOException wrapError(java.sql.SQLException e) {
		return new UnsupportedEncodingIOException(e.getMessage(), e);
	}

	/**
	 * For methods that declare no SQLException: the error unchecked, naming the class.
	 */
	static RuntimeException wrapInternal(Class source, java.sql.SQLException e) {
		return new RuntimeException(source.getName() + ": " + e.getMessage(), e);
	}

	/**
	 * Text that does not convert to the given type (a server type code), with the reason.
	 */
	static SQLException conversionError(String value, int type, String reason) {
		return conversionError(value, typeName(type), reason);
	}

	static SQLException conversionError(String value, String target, String reason) {
		return createException(-22021, value, target, reason);
	}

	/**
	 * Name of a server type code.
	 */
	static String typeName(int type) {
		switch (type) {
		case 1: return "CHARACTER";
		case 2: return "DECIMAL";
		case 3: case 6: case 28: case 29: return "INTEGER";
		case 4: case 8: return "FLOAT";
		case 7: case 30: return "SMALLINT";
		case 9: return "REAL";
		case 10: return "DOUBLE PRECISION";
		case 11: return "CHARACTER VARYING";
		case 12: return "DATE";
		case 13: return "TIME";
		case 14: return "TIMESTAMP";
		case 15: return "INTERVAL YEAR";
		case 16: return "INTERVAL MONTH";
		case 17: return "INTERVAL DAY";
		case 18: return "INTERVAL HOUR";
		case 19: return "INTERVAL MINUTE";
		case 20: return "INTERVAL SECOND";
		case 21: return "INTERVAL YEAR TO MONTH";
		case 22: return "INTERVAL DAY TO HOUR";
		case 23: return "INTERVAL DAY TO MINUTE";
		case 24: return "INTERVAL DAY TO SECOND";
		case 25: return "INTERVAL HOUR TO MINUTE";
		case 26: return "INTERVAL HOUR TO SECOND";
		case 27: return "INTERVAL MINUTE TO SECOND";
		case 31: return "NUMERIC";
		case 32: case 33: return "BIGINT";
		case 34: return "BINARY";
		case 35: return "BINARY VARYING";
		case 37: return "BLOB";
		case 38: return "CLOB";
		case 39: return "NATIONAL CHARACTER";
		case 40: return "NATIONAL CHARACTER VARYING";
		case 41: return "NCLOB";
		case 8104: return "BUILTIN.UUID";
		default: return "type " + type;
		}
	}

	/**
	 * Maps the JDBC isolation levels 1, 2, 4 and 8 onto the server's 5 to 8.
	 */
	static int toServerIsolation(int level) throws java.sql.SQLException {
		switch (level) {
		case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: return 5;
		case java.sql.Connection.TRANSACTION_READ_COMMITTED: return 6;
		case java.sql.Connection.TRANSACTION_REPEATABLE_READ: return 7;
		case java.sql.Connection.TRANSACTION_SERIALIZABLE: return 8;
		default: throw createException(-22036, level);
		}
	}

	static int toJdbcIsolation(int level) throws java.sql.SQLException {
		if (level < 5 || level > 8)
			throw createException(-22036, level);
		return 1 << (level - 5);
	}

	// -- Text codecs --

	/**
	 * Length of the UTF-8 sequence that the byte starts, 0 for a continuation byte.
	 */
	static int utf8Length(byte b) {
		int u = b & 0xFF;
		if (u < 0x80) return 1;
		if (u < 0xC0) return 0;
		if (u < 0xE0) return 2;
		if (u < 0xF0) return 3;
		return 4;
	}

	/**
	 * The code point of the UTF-8 sequence at pos. A byte that starts no sequence gives its value.
	 */
	static int decodeUtf8(byte[] b, int pos) {
		int u = b[pos] & 0xFF;
		switch (utf8Length(b[pos])) {
		case 2: return (u & 0x1F) << 6 | b[pos + 1] & 0x3F;
		case 3: return (u & 0x0F) << 12 | (b[pos + 1] & 0x3F) << 6 | b[pos + 2] & 0x3F;
		case 4: return (u & 0x07) << 18 | (b[pos + 1] & 0x3F) << 12 | (b[pos + 2] & 0x3F) << 6 | b[pos + 3] & 0x3F;
		default: return u;
		}
	}

	/**
	 * The big-endian 24-bit code point at pos.
	 */
	static int readInt24(byte[] b, int pos) {
		return (b[pos] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | b[pos + 2] & 0xFF;
	}

	static boolean needsSurrogatePair(long codePoint) {
		return codePoint > 0xFFFF;
	}

	static char highSurrogate(long codePoint) {
		return (char)(((codePoint - 0x10000) >> 10) + 0xD800);
	}

	static char lowSurrogate(long codePoint) {
		return (char)(((codePoint - 0x10000) & 0x3FF) + 0xDC00);
	}

	/**
	 * The chars of s, in the given array when it is long enough.
	 */
	static char[] toChars(char[] chars, String s) {
		if (chars == null || chars.length < s.length())
			chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		return chars;
	}

	// Packs the next char index (low half) and the next byte position (high half).
	private static long positions(int charIndex, int bytePos) {
		return (long)bytePos << 32 | charIndex & 0xFFFFFFFFL;
	}

	// Stores a code point at dst[pos], as a pair above 0xFFFF; returns the next index, or -1 when
	// it does not fit before end.
	private static int putChar(char[] dst, int pos, int end, int c) {
		if (needsSurrogatePair(c)) {
			if (pos + 2 > end)
				return -1;
			dst[pos++] = highSurrogate(c);
			dst[pos++] = lowSurrogate(c);
		} else {
			dst[pos++] = (char)c;
		}
		return pos;
	}

	/**
	 * Decodes UTF-8 from src[srcPos..srcEnd) into dst[dstPos..dstEnd). Stops at a sequence cut by
	 * srcEnd or a pair that does not fit.
	 */
	static long decodeUtf8Chars(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) {
		while (dstPos < dstEnd && srcPos < srcEnd) {
			int len = Math.max(1, utf8Length(src[srcPos]));
			int next;
			if (srcPos + len > srcEnd || (next = putChar(dst, dstPos, dstEnd, decodeUtf8(src, srcPos))) < 0)
				break;
			dstPos = next;
			srcPos += len;
		}
		return positions(dstPos, srcPos);
	}

	/**
	 * Decodes 3-byte code points from src[srcPos..srcEnd) into dst[dstPos..dstEnd).
	 */
	static long decodeInt24Chars(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) {
		while (dstPos < dstEnd && srcPos + 3 <= srcEnd) {
			int next = putChar(dst, dstPos, dstEnd, readInt24(src, srcPos));
			if (next < 0)
				break;
			dstPos = next;
			srcPos += 3;
		}
		return positions(dstPos, srcPos);
	}

	/**
	 * Copies len ISO-8859-1 bytes into chars.
	 */
	static void decodeSingleByte(char[] dst, int dstPos, byte[] src, int srcPos, int len) {
		for (int i = 0; i < len; i++)
			dst[dstPos + i] = (char)(src[srcPos + i] & 0xFF);
	}

	static String decodeString(byte[] b, int pos, int len) {
		return new String(b, pos, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Text of len bytes of 3-byte code points.
	 */
	static String fromUnicodeBytes(byte[] b, int pos, int len) {
		char[] chars = new char[len / 3 * 2];
		return new String(chars, 0, (int)decodeInt24Chars(chars, 0, chars.length, b, pos, pos + len));
	}

	/**
	 * Number of UTF-16 chars in len bytes of UTF-8.
	 */
	static int countCharacters(byte[] b, int pos, int len) {
		int count = 0;
		for (int end = pos + len; pos < end; ) {
			int n = Math.max(1, utf8Length(b[pos]));
			count += n == 4 ? 2 : 1;
			pos += n;
		}
		return count;
	}

	/**
	 * Writes len chars as ISO-8859-1 bytes; a char above 255 fails with -22052.
	 */
	static int encodeSingleByte(byte[] dst, int pos, char[] src, int off, int len) throws java.sql.SQLException {
		for (int i = 0; i < len; i++) {
			if (src[off + i] > 255)
				throw createException(-22052);
			dst[pos + i] = (byte)src[off + i];
		}
		return len;
	}

	/**
	 * Writes len chars as ISO-8859-1 bytes; a char above 255 becomes 191 with a -22111 warning.
	 */
	static int encodeSingleByte(byte[] dst, int pos, char[] src, int off, int len, WarningHolder warnings) {
		for (int i = 0; i < len; i++) {
			char c = src[off + i];
			if (c > 255) {
				if (warnings != null)
					warnings.addWarning(toWarning(createException(-22111, String.valueOf(c), String.valueOf(i))));
				c = 191;
			}
			dst[pos + i] = (byte)c;
		}
		return len;
	}

	/**
	 * Writes len chars as 3-byte code points before limit. Returns the bytes written, or -1 when
	 * they do not fit.
	 */
	static int encodeNcharChars(byte[] dst, int pos, int limit, char[] src, int off, int len) {
		int start = pos;
		for (int i = off; i < off + len; i++) {
			int c = src[i];
			if (Character.isHighSurrogate(src[i]) && i + 1 < off + len && Character.isLowSurrogate(src[i + 1]))
				c = Character.toCodePoint(src[i], src[++i]);
			if (pos + 3 > limit)
				return -1;
			dst[pos++] = (byte)(c >> 16);
			dst[pos++] = (byte)(c >> 8);
			dst[pos++] = (byte)c;
		}
		return pos - start;
	}

	/**
	 * Number of UTF-8 bytes for len chars. A char without its surrogate half takes 3 bytes.
	 */
	static int encodedLength(char[] src, int off, int len) {
		int n = 0;
		for (int i = off; i < off + len; i++) {
			char c = src[i];
			if (c < 0x80) n += 1;
			else if (c < 0x800) n += 2;
			else if (Character.isHighSurrogate(c) && i + 1 < off + len && Character.isLowSurrogate(src[i + 1])) {
				n += 4;
				i++;
			}
			else n += 3;
		}
		return n;
	}

	/**
	 * Writes len chars as UTF-8, at most max bytes (-22048 otherwise). Returns the bytes written.
	 */
	static int encodeChars(byte[] dst, int pos, int max, char[] src, int off, int len) throws java.sql.SQLException {
		if (encodedLength(src, off, len) > max)
			throw createException(-22048);
		int start = pos;
		for (int i = off; i < off + len; i++) {
			int c = src[i];
			if (Character.isHighSurrogate(src[i]) && i + 1 < off + len && Character.isLowSurrogate(src[i + 1]))
				c = Character.toCodePoint(src[i], src[++i]);
			pos += putValue(dst, pos, c);
		}
		return pos - start;
	}

	/**
	 * Writes one value as UTF-8 and returns the number of bytes.
	 */
	static int putValue(byte[] dst, int pos, int value) {
		if (value < 0x80) {
			dst[pos] = (byte)value;
			return 1;
		}
		if (value < 0x800) {
			dst[pos] = (byte)(0xC0 | value >> 6);
			dst[pos + 1] = (byte)(0x80 | value & 0x3F);
			return 2;
		}
		if (value < 0x10000) {
			dst[pos] = (byte)(0xE0 | value >> 12);
			dst[pos + 1] = (byte)(0x80 | value >> 6 & 0x3F);
			dst[pos + 2] = (byte)(0x80 | value & 0x3F);
			return 3;
		}
		dst[pos] = (byte)(0xF0 | value >> 18);
		dst[pos + 1] = (byte)(0x80 | value >> 12 & 0x3F);
		dst[pos + 2] = (byte)(0x80 | value >> 6 & 0x3F);
		dst[pos + 3] = (byte)(0x80 | value & 0x3F);
		return 4;
	}

	/**
	 * ISO-8859-1 bytes; chars above 255 become '?'.
	 */
	static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * ISO-8859-1 bytes; a char above 255 fails with -22052.
	 */
	static byte[] passwordBytes(String s) throws java.sql.SQLException {
		byte[] b = new byte[s.length()];
		encodeSingleByte(b, 0, s.toCharArray(), 0, s.length());
		return b;
	}

	/**
	 * Three bytes per character, a big-endian code point.
	 */
	static byte[] toUnicodeBytes(String s) {
		byte[] b = new byte[s.length() * 3];
		int n = encodeNcharChars(b, 0, b.length, s.toCharArray(), 0, s.length());
		return n == b.length ? b : java.util.Arrays.copyOf(b, n);
	}

	// -- Hex --

	static char highHexDigit(byte b) {
		return Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
	}

	static char lowHexDigit(byte b) {
		return Character.toUpperCase(Character.forDigit(b & 0xF, 16));
	}

	/**
	 * Hex text of the bytes, at most max characters.
	 */
	static String toHexString(byte[] b, int max) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length && s.length() < max; i++)
			s.append(highHexDigit(b[i])).append(lowHexDigit(b[i]));
		return s.length() > max ? s.substring(0, max) : s.toString();
	}

	/**
	 * Parses len hex digits from src[srcPos] into len / 2 bytes at dst[dstPos]. Returns the next
	 * write position, or minus the 1-based position of the first character that is not a hex digit.
	 */
	static int parseHex(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		for (int i = srcPos; i < srcPos + len; i += 2) {
			int high = i < src.length ? Character.digit((char)(src[i] & 0xFF), 16) : -1;
			if (high < 0)
				return -(i + 1);
			int low = i + 1 < src.length ? Character.digit((char)(src[i + 1] & 0xFF), 16) : -1;
			if (low < 0)
				return -(i + 2);
			dst[dstPos++] = (byte)(high << 4 | low);
		}
		return dstPos;
	}

	/**
	 * Hex text must hold hex digits only.
	 */
	static void validate(String s) throws java.sql.SQLException {
		for (int i = 0; i < s.length(); i++)
			if (Character.digit(s.charAt(i), 16) < 0)
				throw conversionError(s, 34, "Unexpected character at position " + i);
	}

	// -- Words and sizes --

	/**
	 * 4-byte words needed for the bytes, rounded up.
	 */
	static int wordCount(int bytes) {
		return (bytes + 3) >> 2;
	}

	/**
	 * Whole 4-byte slots in the bytes.
	 */
	static int bytesToSlots(int bytes) {
		return bytes >> 2;
	}

	static int slotsToBytes(int slots) {
		return slots << 2;
	}

	/**
	 * Slots per row of the layout.
	 */
	static int rowLength(RowLayout layout) {
		return wordCount(RowLayout.computeSize(layout));
	}

	/**
	 * Number of decimal digits of a length; 0 for a negative one.
	 */
	static int precision(long n) {
		if (n < 0)
			return 0;
		int digits = 1;
		for (; n >= 10; n /= 10)
			digits++;
		return digits;
	}

	/**
	 * Bytes of a packed decimal with the given number of digits: two header bytes that also hold
	 * the first digit, then two digits per byte.
	 */
	static int encodedSize(int precision) {
		return precision / 2 + 2;
	}

	/**
	 * First word of a 64-bit value. The words are stored low word first, so a descriptor's length
	 * slot holds the low word of a 64-bit length.
	 */
	static int firstInt(long value) {
		return (int)value;
	}

	static int secondInt(long value) {
		return (int)(value >>> 32);
	}

	static long combineInts(int low, int high) {
		return (long)high << 32 | low & 0xFFFFFFFFL;
	}

	// -- Strings --

	static String repeat(char c, int n) {
		if (n <= 0)
			return "";
		char[] chars = new char[n];
		java.util.Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Right-pads with spaces to n characters; longer text is kept whole.
	 */
	static String pad(String s, int n) {
		return s + repeat(' ', n - s.length());
	}

	static String padLeft(String s, int n) {
		return repeat(' ', n - s.length()) + s;
	}

	static String zeroPad(long value, int width) {
		String s = String.valueOf(value);
		return repeat('0', width - s.length()) + s;
	}

	/**
	 * Writes value as width digit characters, zero-padded, and returns width.
	 */
	static int formatDigits(char[] dst, int pos, int width, int value) {
		for (int i = width - 1; i >= 0; i--, value /= 10)
			dst[pos + i] = (char)('0' + value % 10);
		return Math.max(width, 0);
	}

	static String truncate(String s, int n) {
		return s.length() > n ? s.substring(0, n) : s;
	}

	static String quote(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	static String qualifiedName(String name, String schema) {
		return schema == null || schema.length() == 0 ? name : schema + "." + name;
	}

	/**
	 * A type name without a schema gets the given one.
	 */
	static String resolveTypeName(String schema, String name) {
		return name.indexOf('.') >= 0 ? name : qualifiedName(name, schema);
	}

	// -- Driver and data sources --

	/**
	 * The value from the URL or info, else the default.
	 */
	static String getProperty(String key, Properties p, Properties defaults) {
		String value = p.getProperty(key);
		return value != null ? value : defaults.getProperty(key);
	}

	/**
	 * A service name, if set, is used in place of the port number.
	 */
	static String servicePort(String service, int port) {
		return service != null && service.length() > 0 ? service : String.valueOf(port);
	}

	static void printVersion(PrintStream out) {
		Driver driver = new Driver();
		out.println("Selnerio JDBC driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion() + " (31677)");
	}

	/**
	 * Lists every driver error code with its SQLSTATE and text, as text or (html 1) as an HTML table.
	 */
	static void printErrorCodes(PrintStream out, int html) {
		short[] codes = ErrorMappings.getCodes();
		if (html == 1)
			out.println("<table>\n<tr><th>Code</th><th>SQLSTATE</th><th>Message</th></tr>");
		for (int i = 0; codes != null && i < codes.length; i++) {
			String state = ErrorMappings.getSqlState(codes[i]);
			String text = ErrorMessages.getMessage(ErrorMappings.mapCode(codes[i]));
			if (html == 1)
				out.println("<tr><td>" + codes[i] + "</td><td>" + state + "</td><td>"
					+ text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</td></tr>");
			else
				out.println(padLeft(String.valueOf(codes[i]), 6) + "  " + state + "  " + text);
		}
		if (html == 1)
			out.println("</table>");
	}

	/**
	 * Wrapper.unwrap of the driver's objects: the object itself where it is of the interface asked.
	 */
	static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException {
		if (iface.isInstance(wrapper))
			return iface.cast(wrapper);
		throw createException(-22000, "unwrap to " + iface.getName());
	}
}
