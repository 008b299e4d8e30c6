package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

/**
 * Common base for Blob handles. Positions passed to the java.sql.Blob methods are 1-based, as in
 * JDBC.
 */
abstract class BlobBase extends ComponentHandle implements Blob {

	BlobBase(Connection _con, StatementContext _cntx) {
		super(_con, _cntx);
	}

	/**
	 * Fails unless this handle is compatible with use as a Blob.
	 */
	protected final void checkBlob() throws java.sql.SQLException {
		checkCompatible("Blob");
	}

	public abstract long length() throws java.sql.SQLException;

	public abstract InputStream getBinaryStream() throws java.sql.SQLException;

	public InputStream getBinaryStream(long _pos, long _length) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "Blob.getBinaryStream(long, long)");
	}

	public abstract byte[] getBytes(long _pos, int _length)
			throws java.sql.SQLException;

	public abstract long position(Blob _pattern, long _start)
			throws java.sql.SQLException;

	public abstract long position(byte[] _pattern, long _start)
			throws java.sql.SQLException;

	public abstract int setBytes(long _pos, byte[] _bytes)
			throws java.sql.SQLException;

	public abstract int setBytes(long _pos, byte[] _bytes, int _offset, int _len)
			throws java.sql.SQLException;

	public abstract OutputStream setBinaryStream(long _pos)
			throws java.sql.SQLException;

	public abstract void truncate(long _length) throws java.sql.SQLException;
}
