package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/** InputStreamReader is a replacement for Sun's InputStreamReader
 *  when working with surrogate pairs and/or 4-byte charsets. It works
 *  also fine with other charset encodings but at a somewhat larger overhead.
 * 
 *  The bytes read from the source are buffered in this class.
 */
public class InputStreamReader extends Reader implements PacketChannel
{
	private InputStream source;
	private int charWidth;
	private byte buffer[];
	private int limit =0, position = 0;
	private byte []markBuffer;
	private boolean endOfStream = false;
	private int pendingLowSurrogate = -1; /* Low surrogate of Unicode character in pair form from the previous call to read(). */
	private int markLowSurrogate = -1; /* pendingLowSurrogate at the last mark(). */

	public InputStreamReader(InputStream source, int charWidth)
	{
		this.source = source;
		this.charWidth = charWidth;
		buffer = new byte[12249];
	}

	private void ensureBytes(int n_bytes) throws IOException
	{
		// Compacts only when fewer than 10 unread bytes remain, and tries a single source read. On
		// return there may still be fewer than n_bytes buffered, so callers must check limit -
		// position themselves.
		int count;

		if (endOfStream)
			// The source is exhausted, so there's no point in reading more:
			return;

		if ((limit - position) < n_bytes)
		{
			// We have fewer bytes than we need in the buffer.
			// So copy the remaining bytes to the beginning of the buffer:
			// (Can't be bothered to call Arrays.copy() unconditionally
			// on each invocation, so we now leave unused data at the beginning
			// of the buffer as long as there is enough room)

			if ((limit < position + 10))
			{
				System.arraycopy(buffer, position, buffer, 0, limit - position);
				limit -= position;
				position = 0;
			}

			//We don't know the actual amount of data in the InputStream,
			//so we just try one read() operation.
			if((count = source.read(buffer, limit, buffer.length - limit)) == -1)
			{
				endOfStream = true;
				return;
			}
			limit += count;
		}
	}

	private void checkLobStreamOpen() throws IOException
	{
		if (source instanceof LobStream)
			((LobStream)source).checkOpen();
	}

	public int read() throws IOException
	{
		int character = this.pendingLowSurrogate; // Possible pending low surrogate from earlier call to read().

		// Checks that a LobStream source is still open before any byte is consumed.
		checkLobStreamOpen();

		if (this.pendingLowSurrogate < 0)
		{
			character = -1;
			if (charWidth == 1)
			{
				ensureBytes(1);
				if(limit > position)
					character = Byte.toUnsignedInt(buffer[position++]);
			}
			else if (charWidth == 4)
			{
				ensureBytes(4);
				// At least one byte, as in decodeUtf8Chars: at the end of the source buffer[position]
				// is an old byte, and a continuation byte there would give 0 and never end.
				int char_size = Math.max(1, SelnerioErrors.utf8Length(buffer[position]));
				if (limit - position >= char_size)
				{
					character = SelnerioErrors.decodeUtf8(buffer, position);
					position += char_size;
				}
			}
			else
			{
				assert(charWidth == 3);
				ensureBytes(3);
				if(limit - position >= 3)
				{
					character = SelnerioErrors.readInt24(buffer, position);
					position += 3;
				}
			}
		}
		else
			this.pendingLowSurrogate = -1; // The pending low surrogate is returned now.

		// A value above 0xFFFF is returned as a high surrogate now, and its low surrogate is kept
		// for the next read() or read(char[],...) call.
		if (character > 0xFFFF)
		{
			// Unicode character above 0xFFFF? Report it as a surrogate pair:
			this.pendingLowSurrogate = 0xDC00 + (character & 0x3FF); // Save low surrogate.
			character = 0xD800 + ((character - 0x10000) >> 10); // First do high surrogate of surrogate pair.
		}
		return character;
	}

	/*
	 * reportNewOffset: When it's impractical to call read() to advance the stream's read position, 
	 * this method can be called to modify its value.
	 */
	public void reportNewOffset(int newOffset)
	{
		position = newOffset;
	}

	public int read(char cbuf[], int off, int len) throws IOException
	{
		int dst = off;
		int last_dst = off + len;
		long idx;

		// A low surrogate left by an earlier read() must come out first, or the pair would be
		// split around other characters.
		if (len > 0 && pendingLowSurrogate >= 0)
		{
			cbuf[dst++] = (char)pendingLowSurrogate;
			pendingLowSurrogate = -1;
		}

		checkLobStreamOpen();

		while (dst < last_dst && (!endOfStream || position < limit))
		{
			// Requests enough bytes for every remaining char slot at full width, but ensureBytes
			// reads at most once.
			ensureBytes((last_dst - dst) * charWidth);

			if (charWidth == 1)
			{
				int min_len = Math.min(last_dst - dst, limit - position);
				SelnerioErrors.decodeSingleByte(cbuf, dst, buffer, position, min_len);
				position += min_len;
				dst += min_len;
				continue;
			}
			else if (charWidth == 4)
				idx = SelnerioErrors.decodeUtf8Chars(cbuf, dst, last_dst, buffer, position, limit);
			else
				idx = SelnerioErrors.decodeInt24Chars(cbuf, dst, last_dst, buffer, position, limit);

			// The low half holds the new destination index, the high half the new buffer position.
			dst = (int)idx;
			position = (int)(idx >> 32);

			// The bulk decoder stopped with bytes left but the array not full. The next character
			// is handed to read(), which may also leave a low surrogate to copy if room remains.
			if (dst < last_dst && position < limit)
			{
				// We need to process a char with a multibyte representation and we have
				// read enough bytes to do it, so we call read() a single time in
				// order to process that one char and then move on with the loop which
				// will take care of any remaining bytes that we have at the moment:
				// At the end of the source, -1 means the rest is an incomplete character, which is
				// dropped.
				int character = read();
				if (character >= 0)
					cbuf[dst++] = (char)character;
				else if (endOfStream)
					break;
				if (dst < last_dst && pendingLowSurrogate >= 0)
				{
					cbuf[dst++] = (char)pendingLowSurrogate;
					pendingLowSurrogate = -1;
				}
			}
		}
		// Returns -1 only when nothing was copied and the source has ended. A partial fill returns
		// its count.
		if(dst - off == 0 && endOfStream)
			return -1;

		return dst - off;
	}

	public void close() throws IOException
	{
		source.close();
	}

	public boolean ready() throws IOException
	{
		// True when at least one full-width character's worth of bytes is buffered, or when a
		// LobStream source reports buffered data.
		if (limit - position >= charWidth)
			return true;
		return (source instanceof LobStream)
			? ((LobStream)source).hasBufferedData()
			: false;
	}
	
	public void mark(int readAheadLimit) throws IOException
	{
		if(readAheadLimit < 0)
			throw new IllegalArgumentException("Read-ahead limit < 0");
		// The source only has to keep bytes beyond those already buffered, since the buffered
		// unread bytes are saved in markBuffer.
		source.mark(readAheadLimit * charWidth - (limit - position));
		markBuffer = new byte[limit-position];
		System.arraycopy(buffer, position, markBuffer, 0, limit - position);
		markLowSurrogate = pendingLowSurrogate;
	}
	
	public boolean markSupported()
	{
		return source.markSupported();
	}
	
	/**
	 * After a mark, the saved unread bytes are put back at the start of the buffer. Without a
	 * mark, the buffer is emptied. Either way end-of-stream is cleared, and a low surrogate that
	 * was pending at the mark is pending again.
	 */
	public void reset() throws IOException
	{
		source.reset();
		pendingLowSurrogate = markLowSurrogate;
		if(markBuffer != null)
		{
			System.arraycopy(markBuffer, 0, buffer, 0, markBuffer.length);
			position = 0;
			limit = markBuffer.length;
			endOfStream = false; // The source is back at the mark too.
		}
		else //No mark buffer, so this was back at beginning of file
		{
			position = 0;
			limit = 0;
			endOfStream  = false;
		}
	}

	/**
	 * An IOException from available() leaves the source's part at 0, so only the buffered bytes
	 * are counted.
	 */
	public int availableNoException()
	{
		int avail = 0;
		if(source instanceof PacketChannel)
			avail = ((PacketChannel)source).availableNoException();
		else
		{
			try {
				avail = source.available();
			} catch (IOException e) {
			}
		}
		return (limit - position) + avail;
	}
	public void getAnotherPacket(int size) throws SQLException
	{
		if(source instanceof PacketChannel)
			((PacketChannel)source).getAnotherPacket(size);
	}
	public boolean usesSameConnection(Connection conn)
	{
		if(source instanceof PacketChannel)
			return ((PacketChannel)source).usesSameConnection(conn);
		return false;
	}
	public void saveToBuffer() throws SQLException
	{
		if(source instanceof PacketChannel)
			((PacketChannel)source).saveToBuffer();
	}
}
