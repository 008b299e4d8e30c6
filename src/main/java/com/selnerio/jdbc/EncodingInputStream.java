/*
 * Turns characters from a Reader into a byte stream in one of four encodings chosen by the
 * encoding code: 1 is single-byte, 2 is two bytes per char with the high byte first, and 3 and 4
 * go through encodeNcharChars and encodeChars. fillBuffer reads a block of chars, encodes it into
 * byteBuffer and advances readOffset; read and skip take bytes from that buffer between refills.
 * mark and reset rely on the Reader's own mark and also save the bytes already buffered, while
 * maxOffset stops re-reads after a reset from counting toward progress twice. PacketChannel calls
 * are passed on when the Reader implements that interface too.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/*
    This class implements the InputStream by reading from a
    Reader and encoding it into the specified encoding.
*/

class EncodingInputStream extends InputStream implements PacketChannel {

	private Reader            reader    = null;
	private byte[]            byteBuffer;
	private int               bytePos   = 0;
	private int               byteLimit = 0;
	private char[]            charBuffer;
	private long              readOffset;
	private long              markOffset;
	private long              maxOffset;
	private byte[]            markBytes;
	private int               encoding;
	private LongCounter       progress;
	private WarningHolder     warnings  = null;

	EncodingInputStream( Reader reader, int encoding,
	                     WarningHolder warnings ) {
		this.reader     = reader;
		this.readOffset = 0;
		this.markOffset = 0;
		this.encoding   = encoding;
		this.warnings   = warnings;
		// 12249 bytes hold 4083 chars at three bytes each, so a full char buffer, surrogate
		// completion included, fits after encoding.
		byteBuffer      = new byte[ 12249 ];
		charBuffer      = new char[ byteBuffer.length / 3 ];
	}
	
	EncodingInputStream( Reader reader, int encoding,
						 WarningHolder warnings,
						 LongCounter progress ) {
		this( reader, encoding, null );
		this.progress   = progress;
		// The remaining count is scaled by the encoding code, e.g. 100 with code 3 becomes 300;
		// code 4 leaves it unscaled.
		progress.remaining *= ( encoding != 4 )? encoding : 1;
	}

	public int read() throws IOException {
		assert bytePos <= byteLimit;
		if( bytePos == byteLimit ) fillBuffer();
		if( bytePos == byteLimit ) {
			return -1;
		}
		else {
			return byteBuffer[ bytePos++ ] & 0xFF;
		}
	}

	public int read( final byte[] buf, int off, int len ) 
		throws IOException {
		assert bytePos <= byteLimit;
		int total = 0;
		if( buf == null ) {
			throw new NullPointerException();
		}
		else if( ( off < 0 ) || ( off > buf.length ) || ( len < 0 ) ||
				 ( off + len > buf.length ) || ( off + len < 0 ) ) {
			throw new IndexOutOfBoundsException();
		}	
		else {
			int pos = off;
			while( len > 0 ) {
				if( byteLimit != bytePos ) {
					int count = Math.min( len, byteLimit - bytePos );
					System.arraycopy( byteBuffer, bytePos, buf, pos, count );
					pos        += count;
					len        -= count;
					bytePos    += count;
					total      += count;
				}
				// Once some bytes have been copied, the loop returns rather than block on a Reader
				// that has nothing ready.
				if( ( len == 0 ) || ( !reader.ready() &&
									  ( total > 0 ) ) ) {
					break;
				}
				assert byteLimit == bytePos;
				// End of input gives -1 only when this call copied no byte; otherwise the partial
				// count is returned.
				if( fillBuffer() < 0 ) {
					if( total == 0 ) {
						total = -1;
					}
					break;
				}
			}
			return total;
		}
	}

	private int fillBuffer() throws IOException {
		int read;
		// The last char slot is kept spare for the low half of a surrogate pair cut by the read.
		int charCount = charBuffer.length - 1;
		// After a reset, readOffset lies behind maxOffset and the read is capped at the gap. For
		// example, readOffset 4990 and maxOffset 5000 give 10 chars, so the re-read stops where
		// earlier reading had reached.
		if( ( maxOffset > readOffset ) && ( charCount > maxOffset - readOffset )
			&& ( maxOffset - readOffset <= Integer.MAX_VALUE ) ) {
			// Read no further than the furthest offset reached so far,
			// but at least two characters.
			charCount = Math.max( (int) ( maxOffset - readOffset ), 2 );
		}
		
		if( ( read = reader.read( charBuffer, 0, charCount ) ) >= 0 ) {
			// A pair cut by the read is completed, so that its halves are encoded together.
			if( read > 0 && Character.isHighSurrogate( charBuffer[ read - 1 ] )
				&& reader.read( charBuffer, read, 1 ) == 1 ) {
				read++;
			}
			assert read * 3 <= byteBuffer.length;
			switch( encoding ) {
			case 2:
				// Two bytes per character, high byte first.
				byteLimit = 0;
				for( int i = 0; i < read; i++ ) {
					byteBuffer[ byteLimit++ ] = (byte) ( charBuffer[ i ] >> 8 );
					byteBuffer[ byteLimit++ ] = (byte) ( charBuffer[ i ] );
				}
				break;
			case 3:
				byteLimit = 
					SelnerioErrors.encodeNcharChars( byteBuffer, 0,
													byteBuffer.length,
													charBuffer, 0, read );
				// The constructor scaled the remaining count by three, so the shortfall between
				// three bytes per char and the bytes actually produced is consumed. This happens
				// only at or past maxOffset, so data re-read after a reset is not counted again.
				if( progress != null && readOffset >= maxOffset ) {
					progress.consume( read * 3 - byteLimit );
				}
				break;
			case 4:
				try {
					byteLimit = 
						SelnerioErrors.encodeChars( byteBuffer, 0, byteBuffer.length,
												  charBuffer, 0, read );
				} catch (SQLException e) {
					// conversion errors are ignored here
				}
				if( progress != null && readOffset >= maxOffset ) {
					progress.consume( read - byteLimit );
				}
				break;
			default:
				assert encoding == 1;
				int count = Math.min( byteBuffer.length, read );
				try {
					if( warnings != null ) {
						byteLimit = SelnerioErrors.encodeSingleByte( byteBuffer, 0, charBuffer, 0,
															  count, warnings );
					}
					else {
						byteLimit = SelnerioErrors.encodeSingleByte( byteBuffer, 0, charBuffer, 0,
															  count );
					}
					if( progress != null && readOffset >= maxOffset ) {
						progress.consume( count - byteLimit );
					}
				} catch( SQLException e ) {
					throw SelnerioErrors.wrapError( e );
				}
				assert byteLimit == count;
				break;
			}
			assert byteLimit <= byteBuffer.length;
			bytePos = 0;
			readOffset += read;
			if( readOffset > maxOffset ) {
				maxOffset = readOffset;
			}
		}
		return read;
	}

	public void close() throws IOException {
		reader.close();
	}

	public void mark( int limit ) {
		if( limit < 0 ) {
			throw new IllegalArgumentException( "Read-ahead limit < 0" );
		}
		assert ( encoding == 1 ) ||
			( encoding == 2 ) ||
			( encoding == 3 ) ||
			( encoding == 4 );
		assert( bytePos <= byteLimit );
		try {
			// The read-ahead limit is in bytes. The bytes already buffered are subtracted and the
			// rest is divided by the encoding code to get chars, with a floor of 1; e.g. limit
			// 100, 10 bytes buffered and code 3 give 30.
			reader.mark( Math.max( 1, ( limit - ( byteLimit - bytePos ) ) / encoding ) );
			markOffset = readOffset;
			// The bytes still buffered at mark time are copied so that reset can serve them again
			// ahead of the chars the Reader re-reads.
			markBytes = new byte[ byteLimit - bytePos ];
			System.arraycopy( byteBuffer, bytePos, markBytes,
							  0, markBytes.length );
		}
		catch ( IOException e ) {
			// ignored
		}
	}

	public boolean markSupported() {
		return reader.markSupported();
	}

	public void reset() throws IOException {
		assert( bytePos <= byteLimit );
		reader.reset();
		readOffset = markOffset;
		if( markBytes != null ) {
			System.arraycopy( markBytes, 0, byteBuffer, 0,
							  markBytes.length );
			bytePos = 0;
			byteLimit = markBytes.length;
		}
		else {
			bytePos = 0;
			byteLimit = 0;
		}
	}

	public long skip( long n ) throws IOException {
		long skipped = 0;
		int  count   = 0;
		if( n < 0L ) {
			throw new IllegalArgumentException( "skip value is negative" );
		}
		assert bytePos <= byteLimit;
		// The loop stops when n is used up or fillBuffer reports end of input, so the result can
		// be less than n.
		while ( n > 0L && count >= 0 ) {
			long step = Math.min( byteLimit - bytePos, n );
			skipped += step;
			bytePos += step;
			n -= step;
			if ( n > 0L ) {
				count = fillBuffer();
			}
		}
		return skipped;
	}

	public int availableNoException() {
		int count = 0;
		if( reader instanceof PacketChannel ) {
			count = ((PacketChannel) reader).availableNoException();
		}
		// The count is the buffered bytes plus the Reader's own count when the Reader is a
		// PacketChannel; the Reader's count is added as it stands, without converting chars to
		// bytes.
		return (byteLimit - bytePos) + count;
	}

	public void getAnotherPacket( int size ) throws SQLException {
		if( reader instanceof PacketChannel ) {
			((PacketChannel) reader).getAnotherPacket( size );
		}
	}
	
	public boolean usesSameConnection( Connection connection ) {
		if( reader instanceof PacketChannel ) {
			return ((PacketChannel) reader).usesSameConnection( connection );
		}
		else {
			return false;
		}
	}

	public void saveToBuffer() throws SQLException {
		if( reader instanceof PacketChannel ) {
			((PacketChannel) reader).saveToBuffer();
		}
	}

}	

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
