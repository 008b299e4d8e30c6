package com.selnerio.jdbc;

/**
 * A class implementing the basic low-level parsing utilities.
 */
final class SqlLexer
{
	/**
	 * current must always mirror input at position, or '\0' past the end. Change position only
	 * through setPosition.
	 */
	private String input;
	private int length; // length of the input
	private int position = 0; // position of "current"
	char current;

	SqlLexer(String sql)
	{
		input = sql;
		length = input.length();
		setPosition(0);
	}

	//////////////////////////////////////////////////////////////////////
	// "Reading"/scanning.
	//////////////////////////////////////////////////////////////////////

	final boolean accept(char c)
	{
		if (c == current) {
			setPosition(position + 1);
			return true;
		}
		return false;
	}

	/**
	 * Returns the matched character and advances, or returns '\0' without moving.
	 */
	final char acceptAnyOf(String chars)
	{
		int index = chars.indexOf(current);
		if (index < 0) return '\0';
		else {
			char result = current;
			setPosition(position + 1);
			return result;
		}
	}

	/**
	 * Scan for any of the given character in the input, and return
	 * the input before, that position itself will be the new current.
	 * @param  chars - the scan targets, treated as a character set
	 * @return the string before, possibly empty
	 */
	final String readUntil(String chars)
	{
		// end starts at length, so if nothing matches, the rest of the input is consumed. The
		// earliest match of any of the characters wins and becomes current, unconsumed. Example:
		// "ab;c" from 0 with ";," returns "ab" and leaves current at ';'.
		int matchLength = chars.length();
		int end = length;
		for (int i=0; i < matchLength; ++i) {
			char match = chars.charAt(i);
			int nextMatch = input.indexOf(match, position);
			if (nextMatch >= 0 && nextMatch < end) {
				end = nextMatch;
			}
		}
		String result = input.substring(position, end);
		setPosition(end);
		return result;
	}

	/**
	 * Scan ahead for any token, and return the scanned token,
	 * @return the possible token; empty, if this did not match
	 */
	final String readToken()
	{
		String ident;
		// Check for delimited identifier,
		if (current == '"') {
			setPosition(position + 1);
			ident = readUntil("\"");
			// Find end-quote:
			if (current == '"') {
				// This and the next may indicate a doubled quote:
				setPosition(position + 1);
				if (current == '"') {
					// Indeed a doubled quote
					ident += '"' + readToken();
				}
			}
			// The substring is without quotes; no need to
			// modify quotes into non-quotes for doubled quotes.
		}
		// Not a delimited one, return other identifier;
		else if (Character.isUnicodeIdentifierStart(current)) {
			int beginToken = position;
			do setPosition(position + 1); // Scan ahead
			while (position < length && Character.isUnicodeIdentifierPart(current));
			ident = input.substring(beginToken, position);
		}
		else {
			// Not at the start of an identifier.
			ident = "";
		}
		return ident;
	}

	/**
	 * Looks ahead without moving position. Returns the index of the next quote or identifier
	 * start, or length if there is none.
	 */
	final int findNextToken()
	{
		int nextPos = position;
		while (nextPos < length) {
			if (input.charAt(nextPos) == '"' ||
				Character.isUnicodeIdentifierStart(input.charAt(nextPos))) {
				return nextPos;
			}
			++nextPos;
		}
		// If we reached the end:
		return length;
	}

	//////////////////////////////////////////////////////////////////////
	// Lexing by other symbols, whitespace etc.
	//////////////////////////////////////////////////////////////////////

	final void skipSpaces()
	{
		// isSpaceChar matches Unicode space separators only, so tab and newline stop the loop. The
		// '\0' at the end also stops it.
		while (Character.isSpaceChar(current)) {
			setPosition(position +1);
		}
	}

	/**
	 * newPos may be length or beyond; current then becomes '\0'.
	 */
	final void setPosition(int newPos)
	{
		position = newPos;
		if (position < length) {
			current = input.charAt(position);
		}
		else current = '\0';
	}

} // End class SqlLexer
