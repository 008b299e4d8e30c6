package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Abstract base class for Clob implementations.
 * The class provides the basis for clob implementations and
 * tracks connection and statement of origin.
 */

abstract class ClobBase
	extends ComponentHandle
	implements Clob
{
	ClobBase(Connection connection, StatementContext context)
	{
		super(connection, context);
	}

	protected final void checkOpen()
		throws SQLException
	{
		checkNotClosed("Clob");
	}

	//
	// Inspection / reading methods:
	//

	/**
	 * Retrieve the number of characters.
	 */
	public abstract long length()
		throws SQLException ;

	public abstract InputStream
		getAsciiStream()
		throws SQLException ;

	public abstract Reader getCharacterStream()
		throws SQLException ;

	public Reader getCharacterStream(long pos, long length)
		throws SQLException
	{
		throw SelnerioErrors.createException(-22000, "Clob.getCharacterStream(long, long)");
	}

	public abstract String getSubString(long pos, int length)
		throws SQLException ;

	/**
	 * Offsets are 1-based. An offset below 1 raises -22112 and a negative size raises -22113; size
	 * 0 is accepted.
	 */
	protected static void checkArguments(long offset, int size)
		throws SQLException
	{
		// Validate arguments:
		if (offset < 1) {
			throw SelnerioErrors.createException(-22112, String.valueOf(offset));
		}
		if (size < 0) {
			throw SelnerioErrors.createException(-22113, String.valueOf(size));
		}
	}

	//
	// Search and modification methods:
	//

	public abstract long position(Clob pattern, long pos)
		throws SQLException ;

	public abstract long position(String substring, long pos)
		throws SQLException ;

	public abstract int setString(long pos, String substring)
		throws SQLException ;

	public abstract int setString(
		long pos, String substring, int rangeFrom, int rangeSize)
		throws SQLException ;

	public abstract OutputStream setAsciiStream(long pos)
		throws SQLException ;

	public abstract Writer setCharacterStream(long pos)
		throws SQLException ;

	public abstract void truncate(long length)
		throws SQLException ;

	/**
	 * Low surrogates are skipped, so a surrogate pair counts as one character. Example: 'a'
	 * followed by a pair gives 2.
	 */
	protected static int countCharacters(char[] buffer, int offset, int length)
	{
		int count = 0;
		for (int i = 0; i < length; ++i) {
			char current = buffer[i];
			// Is this a low surrogate? If so, don't include it:
			if (current < '\udc00' ||
				current > '\udfff') ++count;
		}
		return count;
	}

} // End class ClobBase
