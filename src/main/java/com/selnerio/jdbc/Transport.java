package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

abstract class Transport {
	protected int bufferSize = 8192;

	/**
	 * An empty protocol or "tcp" opens a socket transport. "nativetcp" is passed to the native
	 * layer as "tcp", and any other name is passed on unchanged.
	 */
	static Transport openConnection(String _protocol,
			String _serverAddress, String _port,
			String _databaseName, int _connectionTimeout)
			throws java.sql.SQLException {
		if (_protocol.length() == 0 || _protocol.equals("tcp"))
			return new SocketTransport(_serverAddress, _port, _databaseName);
		else {
			String protocol = _protocol;
			if (_protocol.equals("nativetcp"))
				protocol = "tcp";
			return  NativeConnection.open(protocol, _serverAddress,
					_port, _databaseName);
		}
	}

	final int getBufferSize() {
		return bufferSize;
	}

	abstract int read(final byte[] ba, int offset, int len)
			throws java.sql.SQLException, InterruptedIOException;

	abstract long skip(long len) throws java.sql.SQLException;

	abstract void write(final byte[] ba, int offset, int len)
			throws java.sql.SQLException;

	void writeBoth(final byte ba[], int off, int len, final byte[] ba2, int off2,
			int len2) throws java.sql.SQLException {
		write(ba, off, len);
		write(ba2, 0, len2);
	}

	/**
	 * Reads the stream into a buffer and writes it after the given bytes
	 */
	void writeFromStream(final byte[] ba, int off, int len,
			final InputStream stream, int streamlen) throws java.sql.SQLException {
		// Holds the whole stream in memory, so memory use grows with streamlen.
		byte[] streambuf = new byte[streamlen];
		int nread = 0;
		int totalread = 0;
		try {
			// Stops once streamlen bytes have arrived or read reports end of stream; with no
			// stream the bytes stay zero.
			while (stream != null && streamlen > 0 && nread >= 0) {
				nread = stream.read(streambuf, totalread, streamlen);
				totalread += nread;
				streamlen -= nread;
			}
		} catch (UnsupportedEncodingIOException ex) {
			throw SelnerioErrors.createException(-22052);
		} catch (IOException ex) {
			throw SelnerioErrors.createException(-22046);
		}
		writeBoth(ba, off, len, streambuf, 0, streambuf.length);
	}

	abstract void flush() throws java.sql.SQLException;

	abstract void close();

	abstract void setTimeout(int _timeout) throws java.sql.SQLException;

	/**
	 * Sends a cancel of the transport's own and reports whether it did. Plain transports send none
	 * and report false, so the caller writes the cancel packet. A subclass may override this.
	 */
	boolean sendCancel() {
		return false;
	}

}
