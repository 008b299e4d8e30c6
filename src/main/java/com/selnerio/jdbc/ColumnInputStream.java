package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte stream over one column value held in source's buffer. Narrow mode gives one byte per
 * character. Wide mode (unicodeStream) gives big-endian UTF-16, and bytes of a partly returned
 * character stay in pendingBytes between calls.
 */
public class ColumnInputStream extends InputStream
	implements CloseReasonHandler
{
	private ColumnValue source;
	private int offset;
	private int length;
	// 1: one byte per character, 3: three bytes per character, 4: variable length
	private int charWidth;
	private int bytesPerChar;
	/**
	 * Counts characters for widths 1 and 3 and bytes for width 4; length uses the same unit.
	 */
	private int position;
	/**
	 * Bytes returned since the start of the stream, as skip() counts them; mark() saves it in
	 * markPosition.
	 */
	private int bytesRead;
	private int markPosition;
	private byte[] pendingBytes;
	private int pendingLength;
	private int pendingIndex;
	private StatementContext warnings;
	private String closedReason = null;

	ColumnInputStream(StatementContext context, ColumnValue source,
		int offset, int length, int charWidth, boolean unicodeStream)
	{
		this.warnings = context;
		this.source = source;
		this.offset = offset;
		this.length = length;
		this.charWidth = charWidth;
		this.bytesPerChar = unicodeStream ? 2 : 1;
		this.position = 0;
		this.markPosition = 0;
		// Four bytes hold the widest value writeValue produces, a surrogate pair.
		this.pendingBytes = new byte[4];
		this.pendingIndex = 0;
		this.pendingLength = 0;
	}

	// -- CloseReasonHandler --

	public void closeReason(String reason)
	{
		this.source = null;
		this.closedReason = reason;
	}

	private void ensureOpen() throws IOException
	{
		if (null == this.source) {
			throw SelnerioErrors.toIOException(SelnerioErrors.createException(-22076,
				(this.closedReason != null) ? this.closedReason : "of unknown reason"));
		}
	}

	// -- InputStream --

	/**
	 * Returns the number of bytes that can be read from this
	 * input stream without blocking.
	 *
	 * @return the number of available bytes
	 * @exception IOException an I/O error occurred
	 */
	public int available() throws IOException
	{
		ensureOpen();
		if (charWidth != 4) {
			// Wide streams give two bytes per character, e.g. 5 characters left gives 10.
			return (this.length - this.position) * bytesPerChar;
		} else {
			return SelnerioErrors.countCharacters(
				this.source.getPayload(), this.offset + this.position, this.length - this.position) * bytesPerChar;
		}
	}

	/**
	 * Closes this stream. Later reads fail with the close reason.
	 */
	public void close()
	{
		this.source = null;
		this.closedReason = "close() was called";
	}

	/**
	 * Marks the current position in this stream. A call to the reset() method
	 * positions the stream at the marked position.
	 */
	public void mark(int readAheadLimit)
	{
		if (readAheadLimit < 0)
			throw new IllegalArgumentException("Read-ahead limit < 0");
		this.markPosition = this.bytesRead;
	}

	/**
	 * Tells whether this stream supports the mark() operation.
	 */
	public boolean markSupported()
	{
		return true;
	}

	/**
	 * Resets this stream to the position saved by the last call to mark().
	 */
	public void reset() throws IOException
	{
		// Position alone cannot rebuild pending bytes, so the stream is replayed from the start
		// and skip() reads forward markPosition bytes.
		this.position = 0;
		this.bytesRead = 0;
		this.pendingLength = 0;
		this.pendingIndex = 0;
		skip(markPosition);
	}

	// Pack next pending bytes. "pendingLength" MUST be set to 0 before call.
	private void writeValue(long packed)
	{
		// Supplementary code points take four bytes as a high and a low surrogate; all others take
		// two, e.g. 0x00E9 gives 0x00, 0xE9. If pendingLength is not 0 on entry, four more bytes
		// can run past the four-byte array.
		if (SelnerioErrors.needsSurrogatePair(packed)) {
			char high = SelnerioErrors.highSurrogate(packed);
			pendingBytes[pendingLength++] = (byte)((high >> 8) & 0xFF);
			pendingBytes[pendingLength++] = (byte)(high & 0xFF);
			char low = SelnerioErrors.lowSurrogate(packed);
			pendingBytes[pendingLength++] = (byte)((low >> 8) & 0xFF);
			pendingBytes[pendingLength++] = (byte)(low & 0xFF);
		} else {
			pendingBytes[pendingLength++] = (byte)((packed & 0xFF00L) >> 8);
			pendingBytes[pendingLength++] = (byte)(packed & 0xFFL);
		}
	}

	/**
	 * Reads the next character in this stream as a byte. If reading narrow characters, the
	 * result will be a character from the database character set. If reading wide characters
	 * the result will be the first byte of an UCS-2 / UTF-16 two-byte representation of a
	 * Unicode code point, or the second byte if the result is returned on the next read().
	 *
	 * If the character cannot be represented as a single byte in a narrow stream, the
	 * character mapped to byte-code 191 will be used and a warning is attached to the
	 * statement associated with this stream.
	 *
	 * @return the next character or -1 at end of stream
	 */
	public int read() throws IOException
	{
		ensureOpen();
		int result;

		// Pending bytes are served before anything new is decoded, so a wide character is never
		// split by a later one.
		if (pendingIndex < pendingLength) {
			// Byte-repr of last multi-byte char
			result = Byte.toUnsignedInt(pendingBytes[pendingIndex++]);
		} else if (position >= length) {
			result = -1;
		} else {
			// No pending bytes left; previous entries in pendingBytes are dropped.
			pendingIndex = 0;
			pendingLength = 0;
			if (1 == charWidth) {
				byte value = source.getPayload()[offset + position];
				position++;
				bytesRead++;
				if (1 == bytesPerChar) {
					return Byte.toUnsignedInt(value);
				}
				// In wide mode, width 1 returns the high byte 0 now and the data byte on the next
				// call, e.g. 0x41 yields 0, then 0x41.
				pendingBytes[pendingLength++] = value;
				return 0;
			}

			int c;
			int len = 1;
			switch (charWidth) {
			case 3:
				// Width 3 stores three bytes per character, so character 2 starts at offset + 6.
				c = SelnerioErrors.readInt24(source.getPayload(), offset + position*charWidth);
				break;
			default:
				assert 4 == charWidth;
				len = SelnerioErrors.utf8Length(source.getPayload()[offset + position]);
				c = SelnerioErrors.decodeUtf8(source.getPayload(), offset + position);
				break;
			}

			// Narrow output cannot hold values above 255. They become 191, and a warning with the
			// character and its position is added.
			if (1 == bytesPerChar) {
				if (c > 255) {
					char[] buf = new char[2];
					int bufLen = Character.toChars(c, buf, 0);
					warnings.addWarning(SelnerioErrors.toWarning(
						SelnerioErrors.createException(-22111, new String(buf, 0, bufLen), String.valueOf(position))));
					c = 191;
				}
				result = c;
			} else { // Wide
				writeValue(c);
				// Only the first byte is returned; the rest stay pending for later calls.
				result = Byte.toUnsignedInt(pendingBytes[pendingIndex++]);
			}
			position += len;
		}
		if (result >= 0)
			bytesRead++;
		return result;
	}

	/**
	 * Reads at most len bytes from this stream, and stores them in byte array b
	 * starting at offset off.
	 * 
	 * @param b  - destination buffer
	 * @param off  - offset at which to start copying
	 * @param len  - maximum number of bytes to read
	 *
	 * If reading narrow characters, the resulting bytes will be in the database character set.
	 * If reading wide characters, the resulting bytes will be the big endian two-byte UCS-2 /
	 * UTF-16 representation of Unicode code point.
	 *
	 * If a character cannot be represented as a single byte in a narrow stream, the character
	 * mapped to byte-code 191 will be used and a warning is attached to the statement
	 * associated with this stream.
	 *
	 * @return the number of bytes actually read, or -1 at end of stream
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int dst = off;
		int room = len;
		int total = 0;
		ensureOpen();

		if (pendingIndex < pendingLength) {
			// Use bytes from last multi-byte char first
			int count = Math.min(pendingLength - pendingIndex, room);
			System.arraycopy(pendingBytes, pendingIndex, b, dst, count);
			dst += count;
			room -= count;
			total += count;
			pendingIndex += count;
		}

		// Decoding starts only if room is left after the pending bytes.
		if (total < len && position < length) {
			// Pack next pending bytes. "pendingLength" MUST be set to 0 before call.
			pendingIndex = 0;
			pendingLength = 0;

			if (1 == charWidth) {
				int count = Math.min((length - position) * bytesPerChar, room);
				if (1 == bytesPerChar) {
					System.arraycopy(source.getPayload(), offset + position, b, dst, count);
					position += count;
					total += count;
				} else {
					int j;
					// Each source byte becomes 0 followed by the byte. With count 5 this loop
					// writes two characters (4 bytes), and the odd last slot is handled below.
					for (j = 0; j < count - 1; j += 2) {
						// Widen each byte to two bytes
						byte value = source.getPayload()[offset + position];
						position++;
						b[dst++] = 0;
						b[dst++] = value;
					}
					if (j == count - 1) {
						// Room for one byte only: write the zero high byte, keep the data byte pending
						byte value = source.getPayload()[offset + position];
						position++;
						b[dst] = 0;
						pendingBytes[pendingLength++] = value;
						total++;
					}
					total += j;
				}
			} else {
				// Stops when room reaches 0. In wide mode, a character that does not fit leaves
				// its remaining bytes pending for the next call.
				while (position < length && room > 0) {
					int c;
					switch (charWidth) {
					case 3:
						c = SelnerioErrors.readInt24(source.getPayload(), offset + position*charWidth);
						position++;
						break;
					default:
						assert 4 == charWidth;
						int charLen = SelnerioErrors.utf8Length(source.getPayload()[offset + position]);
						c = SelnerioErrors.decodeUtf8(source.getPayload(), offset + position);
						position += charLen;
						break;
					}
					if (1 == bytesPerChar) {
						if (c > 255) {
							char[] chars = new char[2];
							int n = Character.toChars(c, chars, 0);
							warnings.addWarning(SelnerioErrors.toWarning(
								SelnerioErrors.createException(-22111, new String(chars, 0, n), String.valueOf(position))));
							c = 191;
						}
						b[dst++] = (byte)c;
						--room;
						++total;
					} else {
						// Resetting drops nothing: the loop only goes on while room > 0, so
						// every byte of the previous character was copied.
						pendingIndex = 0;
						pendingLength = 0;
						writeValue(c);
						int copied;
						for (copied = 0; copied < room && copied < pendingLength; copied++) {
							b[dst++] = pendingBytes[pendingIndex++];
						}
						room -= copied;
						total += copied;
					}
				}
			}
		}
		// Returns -1 only when nothing was read and the column is exhausted. A call with len 0
		// before the end returns 0.
		bytesRead += total;
		return (position < length || total > 0) ? total : -1;
	}

	/**
	 * Skips bytes.
	 * @param n the number of bytes to skip
	 * @return the number of bytes actually skipped
	 */
	public long skip(long n) throws IOException
	{
		// Counts bytes as read() returns them, so in wide mode one character counts as two. Stops
		// early at end of stream.
		long left = n;
		if (n < 0) {
			throw new IllegalArgumentException("skip value is negative");
		}
		int c = 0;
		while (left > 0 && c != -1) {
			c = read();
			if (c != -1) {
				left --;
			}
		}
		return n - left;
	}
}
