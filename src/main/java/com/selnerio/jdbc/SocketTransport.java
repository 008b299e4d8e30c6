/*
 * Opens a TCP socket to the given server and port and carries the driver's reads, writes, flushes
 * and timeouts over its streams. Each I/O failure is rethrown as a driver SQLException with its
 * own code, except an InterruptedIOException from read. writeFromStream sends a buffer followed by
 * a fixed number of bytes taken from a stream.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Communication over TCP/IP.
 */
class SocketTransport extends Transport
{
    private Socket socket = null;
    private InputStream input;
    private OutputStream output;
	private int soTimeout = 0;
    private byte [] scratch;

    protected SocketTransport( String server, String port,  String dbName )
		throws SQLException
    {
		int portNumber;
		try
		{
			// A port that is not a number is reported as -22016 along with the text that was
			// given.
			portNumber = Integer.parseInt( port );
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22016,
									   port, t );
		}
		try
		{
			socket = new Socket( server, portNumber );
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22017,
									   dbName, server, port, t );
		}
		try
		{
			bufferSize = socket.getSendBufferSize();
			// Input is buffered; output is not, so each write goes straight to the socket's
			// stream.
			input = new BufferedInputStream( socket.getInputStream() );
			output = socket.getOutputStream();
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22018,
									   server, port, t );
		}
    }

	
    final int read( byte [] buffer, int offset, int length )
		throws SQLException, InterruptedIOException
    {
		try
		{
			return input.read( buffer, offset, length );
		}
		catch( InterruptedIOException e )
		{
			// This exception is passed on unwrapped, so a timeout set by setTimeout, which
			// surfaces as a SocketTimeoutException, stays distinct from other failures.
			throw e;
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22014, t );
		}
    }

    final long skip( long max )
		throws SQLException
    {
		try
		{
			return input.skip( max );
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22014, t );
		}
    }

    final void write( byte [] buffer, int offset, int length )
		throws SQLException
    {
		try
		{
			output.write( buffer, offset, length );
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22013, t );
		}
    }

	final void writeFromStream( byte [] buffer, int offset,
								int length, InputStream stream,
								int remainingLength )
		throws SQLException
    {
		/*
		 * Internal error if we should stumble upon these.
		 */
		assert offset >= 0
			&&
			length >= 0
			&&
			remainingLength >= 0;
		
		try
		{
			/*
			 * Drop the scratch buffer if it is shorter than
			 * the remaining length.
			 */
			if( scratch != null
				&&
				scratch.length < remainingLength )
			{
				// A scratch buffer shorter than remainingLength is dropped and a new one of
				// getBufferSize bytes is allocated; one at least that long is reused.
				scratch = null;
			}
			if( scratch == null )
			{
				scratch =
					new byte[ getBufferSize() ];
			}
			try
			{
				output.write( buffer, offset, length );
				if( stream != null )
				{
					// Copies until remainingLength bytes are sent or the stream ends, with each
					// chunk no longer than the scratch buffer.
					for( int count;
						 remainingLength > 0 &&
							 ( count =
							   stream.read( scratch, 0,
											Math.min( scratch.length,
													  remainingLength ) ) ) >= 0;
						 remainingLength -= count )
					{
						output.write( scratch, 0, count );
					}
				}
			}
			catch( UnsupportedEncodingIOException e )
			{
				throw SelnerioErrors.createException( -22052 );
			}
			finally
			{
				// Pad whatever the stream did not supply with zeros.
				if( remainingLength > 0 )
				{
					// This runs even when the stream failed, so exactly remainingLength bytes
					// follow the buffer; for example, 10 expected and 6 read leave 4 zero bytes to
					// send.
					Arrays.fill( scratch, 0, scratch.length, (byte) 0x00 );
					for( int count; remainingLength > 0;
						 remainingLength -= count )
					{
						count = Math.min( scratch.length, remainingLength );
						output.write( scratch, 0, count );
					}
				}
			}
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22013, t );
		}

	}

	/**
	 * Flushes the output stream.
	 */
    final void flush()
		throws SQLException
    {
		try
		{
			output.flush();
		}
		catch( Throwable t )
		{
			throw SelnerioErrors.createException( -22013, t );
		}
    }

	final void close()
    {
		try
		{
			// Each close is tried on its own, so a failure in one does not skip the others.
			socket.close();
		}
		catch( IOException e )
		{
			/* Ignore errors */
		}
		try
		{
			input.close();
		}
		catch( IOException e )
		{
			/* Ignore errors */
		}
		try
		{
			output.close();
		}
		catch( IOException e )
		{
			/* Ignore errors */
		}
		socket = null;
		input = null;
		output = null;
	}

	
	final void setTimeout( int milliseconds )
		throws SQLException
    {
		// An unchanged timeout skips the socket call.
		if( soTimeout != milliseconds )
		{
			try
			{
				socket.setSoTimeout( milliseconds );
				soTimeout = milliseconds;
			}
			catch( Throwable e )
			{
				throw SelnerioErrors.createException( -22056, e );
			}
		}
    }
	

}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
