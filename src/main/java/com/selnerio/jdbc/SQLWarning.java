package com.selnerio.jdbc;

/**
 * SQLWarning that also carries the position and length of the problem
 * in the SQL source.
 */
public class SQLWarning extends java.sql.SQLWarning {

	/**
	 * -1 marks a position that was never supplied, as with the constructors that take none.
	 */
	private int errorPosition = -1;

	private int errorLength = -1;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an SQLWarning object with a reason, SQLState,
	 * vendor code, errpos and length.
	 * @param reason a String describing the error.
	 * @param SQLState a SQLState string
	 * @param vendorCode a vendor specific error code.
	 * @param errpos starting character in SQL source where error occur
	 * @param length of area in SQL source to matched cause of the error
	 */
	public SQLWarning(String reason, String SQLState, int vendorCode,
			int errpos, int length){
		super(reason, SQLState, vendorCode);
		errorPosition = errpos;
		errorLength = length;
	}

	/**
	 * Constructs an SQLWarning object with a reason and
	 * SQLState.
	 * @param reason a String describing the error.
	 * @param SQLState a SQLState string
	 */
	public SQLWarning(String reason, String SQLState){
		super(reason, SQLState);
	}

	/**
	 * Constructs an SQLWarning object with a reason.
	 *
	 * @param reason a String describing the error.
	 */
	public SQLWarning(String reason) {
		super(reason);
	}

	/**
	 * The default variant. Constructs a SQLWarning object.
	 */
	public SQLWarning() {
		super();
	}

	/**
	 * Returns the error position within the SQL source, that
	 * is, the character position where the problem occurred.
	 *
	 * @return non-negative integer is valid otherwise an invalid value has been supplied
	 */
	public int getErrorPosition() {
		return errorPosition;
	}

	/**
	 * Returns the number of characters in the SQL source related to the
	 * condition.
	 *
	 * @return length of of SQL Source involved in the failure
	 */
	public int getErrorLength() {
		return errorLength;
	}


	/**
	 *  Get next SQLWarning in the chain.
	 * @return	reference to next warning in the chain, or null
	 */
	public java.sql.SQLWarning getNextWarning()
	{
		try {
			// Warnings share the exception chain of java.sql.SQLException. A non-warning entry
			// raises an Error instead of a SQLException, so callers need not check the type.
			return (java.sql.SQLWarning) getNextException();
		} catch (ClassCastException e) {
			throw new Error("SQLWarning chain holds value that is not a SQLWarning");
		}
	}

	/**
	 *  Add a SQLWarning object to the end of the chain.
	 * @param warning	object to be added to the end of the
	 *	chain, maybe null
	 * @see #getNextWarning
	 */
	public void setNextWarning(java.sql.SQLWarning warning)
	{
		// setNextException appends at the end of the chain, so earlier warnings are kept and null
		// is accepted.
		setNextException(warning);
	}
}
