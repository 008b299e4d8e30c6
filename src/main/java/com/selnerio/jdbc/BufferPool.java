package com.selnerio.jdbc;

/**
 * The purpose of the BufferPool is to recycle allocated arrays
 * when the previous buffer is released.
 * If a buffer is still in use, the allocate* methods return a
 * newly allocated buffer.
 * The methods are not thread-safe.
 */
final class BufferPool
	extends BufferAllocator
{
	/**
	 * Each kind keeps one cached array (two for chars) with a free flag. A request made while the
	 * cache is on loan gets a fresh array, which is never cached.
	 */
	private byte[] byteBuffer = null;
	private boolean byteBufferFree = true;
	private char[] charBuffer = null;
	private boolean charBufferFree = true;
	private char[] charBuffer2 = null;
	private boolean charBuffer2Free = true;
	private long[] longBuffer = null;
	private boolean longBufferFree = true;

	final byte[] allocateBytes(int length) {
		// Requests of 10000 bytes or more bypass the cache. The cached array grows but never
		// shrinks, so the returned array may be longer than length; callers must use length, not
		// the array's length.
		if (byteBufferFree && length < 10000) {
			if (byteBuffer == null) byteBuffer = new byte[length];
			if (byteBuffer.length < length) {
				byteBuffer = new byte[length];
			}
			byteBufferFree = false;
			return byteBuffer;
		}
		else return new byte[length];
	} // End allocateBytes

	final void releaseBytes(byte[] theBuffer) {
		// Only the cached instance itself frees the slot. Releasing a fresh array has no effect,
		// and a second release does no harm.
		byteBufferFree = byteBufferFree || (byteBuffer == theBuffer);
	}

	final char[] allocateChars(int length) {
		// Two char slots let two char buffers be on loan at once.
		if (charBufferFree && length < 5000) {
			if (charBuffer == null) charBuffer = new char[length];
			if (charBuffer.length < length) {
				charBuffer = new char[length];
			}
			charBufferFree = false;
			return charBuffer;
		}
		else if (charBuffer2Free && length < 5000) {
			if (charBuffer2 == null) charBuffer2 = new char[length];
			if (charBuffer2.length < length) {
				charBuffer2 = new char[length];
			}
			charBuffer2Free = false;
			return charBuffer2;
		}
		else return new char[length];
	}

	final void releaseChars(char[] theBuffer) {
		charBufferFree = charBufferFree || (charBuffer == theBuffer);
		charBuffer2Free = charBuffer2Free || (charBuffer2 == theBuffer);
	}

	final long[] allocateLongs(int size) {
		// The size argument is not used; the result always has length 4.
		if (longBufferFree) {
			if (longBuffer == null) {
				longBuffer = new long[4];
			}
			if (longBuffer.length < 4) {
				longBuffer = new long[4];
			}
			longBufferFree = false;
			return longBuffer;
		}
		else {
			return new long[4];
		}
	} // End allocateLongs

	final void releaseLongs(long[] theBuffer) {
		longBufferFree = longBufferFree || (longBuffer == theBuffer);
	}

} // End class BufferPool
