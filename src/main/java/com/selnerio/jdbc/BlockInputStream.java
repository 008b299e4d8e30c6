package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads blocks of count bytes from the source,
 * each combined into a value whose bytes are then returned one by one.
 */

final class BlockInputStream
	extends InputStream
{
	private InputStream source;
	private long remaining;
	private int blockSize;
	private int count;
	private byte[] buffer;
	private int bufferPos; // Read byte position, [0, bufferPos)
	private boolean eof = false;

	public BlockInputStream(InputStream source, long outstanding, 
							int count, int blockSize)
	{
		this.source = source;
		this.remaining = outstanding;
		this.count = count;
		this.blockSize = blockSize;
		// Holds the bytes of a decoded value that are still to be returned after the first one;
		// for block size 4 also the first, as putValue writes up to four UTF-8 bytes.
		this.buffer = new byte[this.blockSize == 4 ? 4 : this.blockSize - 1];
		bufferPos = 0;
	}

	/**
	 * Read a decoded byte from the stream.
	 *
	 * @return the next decoded byte, 0..255, or -1 at end of stream
	 *
	 * @throws IOException if the underlying InputStream does.
	 */
	public final int read() throws IOException
	{
		// When the buffer is empty, count source bytes are combined most significant first.
		// Example: count 2 with 0x01 0x02 gives 258.
		if (bufferPos == 0) {
			int value = 0;
			for (int i=0; i < count; ++i) {
				int read = source.read();
				// Once eof is set it stays set, so later reads keep returning -1.
				if (eof || read == -1) {
					eof = true;
					return -1;
				}
				// remaining counts source bytes. A block that needs more than remaining is dropped
				// and ends the stream; for example, remaining 1 with count 2 ends on the second
				// byte.
				if (--remaining == -1) {
					// Ignore the rest...
					eof = true;
					return -1;
				}
				value = value << 8;
				value |= read & 0xFF;
			}
			// For other block sizes, the low bytes are buffered least significant first and read
			// back from the last index. Example: blockSize 3 with 0x010203 buffers {0x03, 0x02},
			// returns 1 now, then 2, then 3.
			if (blockSize == 4) {
				// store the value into the buffer, getting the number of bytes used
				bufferPos = SelnerioErrors.putValue(buffer, 0, value);
				// the first byte is returned now
				value = Byte.toUnsignedInt(buffer[0]);
				bufferPos--;
				// reorder the remaining bytes to return them in the right order
				switch(bufferPos) {
				case 1:
					buffer[0] = buffer[1];
					break;
				case 2:
					buffer[0] = buffer[2];
					break;
				case 3:
					buffer[0] = buffer[3];
					buffer[3] = buffer[1];
					buffer[1] = buffer[2];
					buffer[2] = buffer[3];
					break;
					// else only one which is fine...
				}
			}
			else {
				// store the value byte by byte, least significant first
				for (int i=0; i < buffer.length; ++i) {
					buffer[bufferPos++] = (byte) (value);
					value = value >> 8;
				}
			}
			// values larger than 255 are returned as '?'
			if (value > 255)
				return 0x3F; // '?'
			else
				return value;
		}
		// return the buffered bytes from the last index down
		return Byte.toUnsignedInt(buffer[--bufferPos]);

	} // End read
} // End class BlockInputStream
