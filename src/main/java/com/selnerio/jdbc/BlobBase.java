/*
 * Gives the driver's Blob classes a shared base. Each handle is tied to a connection and statement
 * context through ComponentHandle, and subclasses get an open check to call. Length, reading,
 * searching, writing and truncating are left to each subclass.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

abstract class BlobBase extends ComponentHandle implements Blob {

	BlobBase(Connection connection, StatementContext context) {
		super(connection, context);
	}

	/**
	 * Fails once this handle is freed.
	 */
	protected final void checkOpen() throws java.sql.SQLException {
		// Fails with a closed-handle error labelled "Blob" once the handle has been freed.
		checkNotClosed("Blob");
	}

	public abstract long length() throws java.sql.SQLException;

	public abstract InputStream getBinaryStream() throws java.sql.SQLException;

	public InputStream getBinaryStream(long pos, long length) throws java.sql.SQLException {
		// Every call throws driver error -22000, which names this method, unless a subclass
		// overrides it.
		throw SelnerioErrors.createException(-22000, "Blob.getBinaryStream(long, long)");
	}

	public abstract byte[] getBytes(long pos, int length)
			throws java.sql.SQLException;

	public abstract long position(Blob pattern, long start)
			throws java.sql.SQLException;

	public abstract long position(byte[] pattern, long start)
			throws java.sql.SQLException;

	public abstract int setBytes(long pos, byte[] bytes)
			throws java.sql.SQLException;

	public abstract int setBytes(long pos, byte[] bytes, int offset, int len)
			throws java.sql.SQLException;

	public abstract OutputStream setBinaryStream(long pos)
			throws java.sql.SQLException;

	public abstract void truncate(long length) throws java.sql.SQLException;
}
