package com.selnerio.jdbc;

/**
 * SQLException that also carries the position and length of the error,
 * for instance of a syntax error, in the SQL source.
 */

public class SQLException extends java.sql.SQLException {
	/**
	 * Serialized form is that of java.sql.SQLException plus the two position fields.
	 */
	private  static final long serialVersionUID = 1L;

	/** Contains the starting offset of the error **/
	private int errorPosition = -1;

	/** Contains the length of the error **/
	private int errorLength = -1;

	/**
	 *  Constructs a SQLException object with position information.
	 * @param pReason a String describing the error.
	 * @param sqlState a SQLState string
	 * @param errorcode a vendor specific error code
	 * @param errorPosition character position in input text where error position starts
	 * @param errorLength the length of the error
	 */
	public SQLException(String pReason, String sqlState, int errorcode,
	  int errorPosition, int errorLength){

		super(pReason, sqlState, errorcode);
		this.errorPosition = errorPosition;
		this.errorLength = errorLength;
	}

	public SQLException(String pReason,
			String sqlState,
			int errorcode,
			int errorPosition,
			int errorLength,
			Throwable cause){

		super(pReason,
				sqlState,
				errorcode,
				cause);

		this.errorPosition = errorPosition;
		this.errorLength = errorLength;
	}

	/**
	 * Constructs an SQLException object.
	 * @param pReason a String describing the error.
	 * @param sqlState a SQLState string
	 * @param errorcode a vendor specific error code
	 */
	public SQLException(String pReason, String sqlState, int errorcode){
		// Position and length remain -1 here.
		super(pReason, sqlState, errorcode);
	}

	/**
	 * Get error position in string if position available, or -1
	 **/
	public int getErrorPosition() {
		// The offset is in characters of the SQL text, with -1 meaning unknown.
		return errorPosition;
	}  // end getErrorPosition()



	/**
	 * Get error length in string if available, or -1
	 */
	public int getErrorLength() {
		return errorLength;
	}  // end getErrorLength()
}
