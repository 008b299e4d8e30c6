package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over one column value in source's buffer. Here position and end are absolute byte indexes
 * into the buffer. Characters above 0xFFFF come back as two UTF-16 surrogates.
 */
public class ColumnReader extends Reader
	implements CloseReasonHandler
{
	private ColumnValue source;
	private int position;
	private int end;
	// 1: one byte per character, 3: three bytes per character, 4: variable length
	private int charWidth;
	private int pendingSurrogate = -1;
	private int markPosition;
	private int markSurrogate = -1;
	private String closedReason = null;

	ColumnReader(ColumnValue source, int offset, int length, int charWidth)
	{
		this.source = source;
		this.markPosition = offset;
		this.position = offset;
		this.end = offset + length;
		this.charWidth = charWidth;
		assert position <= end;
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

	// -- Reader --

	/**
	 * Closes this reader. Later reads fail with the close reason.
	 */
	public void close()
	{
		this.source = null;
		this.closedReason = "close() was called";
	}

	public int available() throws IOException
	{
		ensureOpen();
		if (charWidth != 4) {
			// Fixed widths divide bytes by the width, e.g. 9 bytes of width 3 give 3
			// characters.
			return (end - position) / charWidth;
		} else {
			return SelnerioErrors.countCharacters(this.source.getPayload(), this.position, this.end - this.position);
		}
	}

	/**
	 * Marks the current position in this ColumnReader. A call to the reset() method
	 * positions the stream at the marked position.
	 */
	public void mark(int readAheadLimit)
	{
		// readAheadLimit is ignored: reads only index source's buffer, so any earlier position can
		// be returned to. A low surrogate still pending is part of the marked place.
		this.markPosition = this.position;
		this.markSurrogate = this.pendingSurrogate;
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
		this.position = this.markPosition;
		this.pendingSurrogate = this.markSurrogate;
		assert position <= end;
	}

	/**
	 * Reads a single UTF-16 character. This method will block until next character is
	 * available, an I/O error occurs, or the end of the stream is reached.
	 *
	 * @return   The character read, or -1 if the end of the stream has been reached
	 * @throws   IOException   if an I/O error occurs
	 */
	public int read() throws IOException
	{
		assert position <= end;
		ensureOpen();
		int result;
		if (pendingSurrogate >= 0) {
			result = pendingSurrogate;
			pendingSurrogate = -1;
		} else if (position == end) {
			result = -1;
		} else {
			if (charWidth == 1) {
				result = Byte.toUnsignedInt(source.getPayload()[position]);
				position++;
			} else {
				if (charWidth == 3) {
					// Width 3 holds the code point as a big-endian 24-bit value.
					result = (Byte.toUnsignedInt(source.getPayload()[position]) << 16) |
						(Byte.toUnsignedInt(source.getPayload()[position + 1]) << 8) | Byte.toUnsignedInt(source.getPayload()[position + 2]);
					position += 3;
				} else {
					assert charWidth == 4;
					int charLength = SelnerioErrors.utf8Length(source.getPayload()[position]);
					result = SelnerioErrors.decodeUtf8(source.getPayload(), position);
					position += charLength;
				}
				// Example: U+1F600 gives w 0xF600. The high surrogate 0xD83D is returned now, and
				// the low one, 0xDC00 + 0x200 = 0xDE00, on the next call.
				if (result > 0xFFFF) {
					int w = result - 0x10000;
					pendingSurrogate = (w & 0x3FF) + 0xDC00;
					result = (w >> 10) + 0xD800;
				}
			}
		}
		assert position <= end;
		return result;
	}

	/**
	 * Reads number of characters into an array. This method will block until some characters
	 * are available, an I/O error occurs, or the end of the stream is reached.
	 *
	 * @param   cbuf   Destination buffer
	 * @param   off    Offset at which to start storing characters
	 * @param   len    Maximum number of characters to read
	 *
	 * @return   The number of characters read, or -1 if the end of the stream has been reached
	 *
	 * @throws   IOException   If an I/O error occurs
	 */
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		assert position <= end;
		ensureOpen();

		if (position == end && pendingSurrogate < 0) {
			return -1;
		}
		int total = off;
		// From here on, off marks the end of the target range and total is the write index. The
		// result total - off + len is the number of characters stored.
		off += len;
		if (total < off) {
			if (pendingSurrogate >= 0) {
				total = total + 1;
				// off - len is the caller's original offset, so a pending low surrogate goes
				// first.
				cbuf[off - len] = (char)pendingSurrogate;
				pendingSurrogate = -1;
			}
			if (charWidth == 1) {
				while (total < off && position < end) {
					cbuf[total++] = (char)Byte.toUnsignedInt(this.source.getPayload()[position++]);
				}
			} else {
				// Low 32 bits: next char index, high 32 bits: next byte position
				long idx;
				if (charWidth == 4) {
					idx = SelnerioErrors.decodeUtf8Chars(cbuf, total, off, source.getPayload(), position, end);
				} else {
					idx = SelnerioErrors.decodeInt24Chars(cbuf, total, off, source.getPayload(), position, end);
				}
				// The (int) cast keeps the low 32 bits.
				total = (int)idx;
				position = (int)(idx >> 32);
				// A pair with one slot left for it is split: read() gives its high surrogate now
				// and keeps the low one pending.
				if (total == off - len && position < end)
					cbuf[total++] = (char)read();
			}
		}
		assert position <= end;
		assert total <= off;
		return total - off + len;
	}

	/**
	 * Skips characters. This method will block until some characters are available,
	 * an I/O error occurs, or the end of the stream is reached.
	 *
	 * @param   n  The number of characters to be read
	 *
	 * @return   The number of characters skipped
	 *
	 * @throws   IllegalArgumentException   If n is negative
	 * @throws   IOException   If an I/O error occurs
	 */
	public long skip(long n) throws IOException
	{
		ensureOpen();
		if (n < 0)
			throw new IllegalArgumentException("skip value is negative");
		long left = n;
		// Counts UTF-16 units, so a supplementary character counts as two.
		while (left > 0 && read() >= 0) {
			left--;
		}
		assert position <= end;
		return n - left;
	}

	/**
	 * Tells whether this ColumnReader is ready to be read.
	 */
	public boolean ready() throws IOException
	{
		ensureOpen();
		// Reads never wait for input, since they only index source's buffer.
		return true;
	}

}
