/*
 * Reads the descriptions of result-set columns and statement parameters out of a server reply held
 * in an IntMap and answers JDBC metadata queries from them. readMetaDataArray walks the reply's
 * descriptor blocks and builds one instance per block; the constructor fills two RowLayouts,
 * projectedColumns and columnList, through readColumn, which picks a column class from each
 * descriptor's type code. The public getters check the 1-based index and read from columnList. The
 * catalog, schema, table and type name getters first call prepareQualifiedNames, which asks the
 * server for those names once per instance. findColumn looks names up in a lazily built upper-case
 * index, and the static row-count helpers read the reply's extra-info area.
 */
package com.selnerio.jdbc;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements java.sql.ResultSetMetaData.
 */
public final class ResultSetMetaData
implements java.sql.ResultSetMetaData {
	/**
	 * Connection that created this ResultSetMetaData.
	 */
	Connection connection;

	/**
	 * Holds the cursor name read in the constructor, or an empty string when the length field at
	 * pos+1+6 is zero or negative.
	 */
	String cursorName;

	/**
	 * Taken from the header field at pos+1+4. checkVisibleColumn bounds against this value, while
	 * columnTotal counts columnList, so the two can differ when IN-only entries are left out of
	 * columnList.
	 */
	int columnCount;
	/**
	 * Read from pos+1. Kinds 77 and 105 make the constructor read the descriptors as a parameter
	 * list, and kinds 42 and 43 keep only source names from the leading descriptors.
	 */
	int kind;
	/**
	 * Columns of the result set that are IN or INOUT (a column without a mode counts as IN).
	 */
	RowLayout projectedColumns = null;

	/**
	 * Description of all columns present in the result set.
	 */
	RowLayout columnList = null;

	/**
	 * Maps upper-cased column names to column numbers.
	 * Null until it has been built.
	 */
	private Hashtable nameIndex;

	/**
	 * Set once the qualified names have been added to nameIndex.
	 */
	private boolean qualifiedNamesIndexed;

	/**
	 * Set if qualified names have been fetched from the server. Column
	 * names are then also accessible by means of
	 * "<table>.<col>" and
	 * "<schema>.<table>.<col>".
	 */
	private boolean qualifiedNamesReady = false;

	/**
	 * Names read from the descriptors of replies of kind 42 and 43.
	 */
	String firstSourceName;
	/**
	 * Can be set while firstSourceName stays null, when the first descriptor's field at rdPos+1+3
	 * is non-zero.
	 */
	String secondSourceName;

	/**
	 * Offset of next ResultSetMetaData in the descriptor blocks.
	 */
	private int nextOffset;
	// Read from servers of version 65 and later
	String explainText = null;

	/**
	 * True if there are any columns in the row description that are
	 * streams.
	 */
	private boolean hasStreamColumns = false;

	/**
	 * Constructor only used by readMetaDataArray().
	 */
	private ResultSetMetaData(IntMap md, int bodyPos, int pos, int rdHdrLen,
			int rdLen)
	throws java.sql.SQLException
	{
		// When true, the leading descriptor loop is skipped and columnList is created from
		// columnCount, so it holds only OUT and INOUT entries.
		boolean asParameters;

		connection = md.getConnection();

		kind = md.getInt(pos + 1);
		asParameters = kind == 77 || kind == 105;

		// Stores the offset from the header field at pos+1+5 through setIntPos(bodyPos, …) before
		// the cursor name is read; every string read in this constructor follows the same pattern.
		md.setIntPos(bodyPos, md.getInt(pos + 1 + 5));

		// Read the cursor name (if any)
		int cursorNameLen;
		if ((cursorNameLen = md.getInt(pos + 1 + 6)) > 0)
			cursorName = md.readStrLatin1orNcharChars(cursorNameLen);
		else
			cursorName = "";
		md.getInt(pos + 1 + 7);
		firstSourceName = null;
		secondSourceName = null;

		// Descriptors start right after the rdHdrLen-slot header, and each one takes rdLen slots.
		int rdPos = pos + rdHdrLen;

		int descriptorCount;
		// Column descriptors are read only for non-parameter kinds with a positive count at
		// pos+1+3. Otherwise columnList is left null here, and columnTotal then reports 0.
		if (!asParameters &&
				(descriptorCount = md.getInt(pos + 1 + 3)) > 0)  {
			// For other kinds, each descriptor becomes a result column numbered from 1, read with
			// isParam false.
			if (kind != 42 && kind != 43) {
				columnList = new RowLayout(md, descriptorCount);
				for (int i = 0; i < descriptorCount; i++) {
					columnList.addColumn(readColumn(md, bodyPos, rdPos, rdLen, i + 1, this, false));
					rdPos += rdLen;
				}
			} else {
				// Only the source names are kept
				columnList = new RowLayout(md, 0);
				// Which name gets filled depends on the first descriptor's field at rdPos+1+3.
				// When it is zero, the first name comes from that descriptor and, with exactly two
				// descriptors, the second name comes from the next one. When it is non-zero, only
				// the second name is read, from the first descriptor.
				if (md.getInt(rdPos + 1 + 3) == 0) {
					md.setIntPos(bodyPos, md.getInt(rdPos + 1 + 3));
					firstSourceName =
						md.readStrLatin1orNcharChars(md.getInt(rdPos + 1 + 4));
					if (descriptorCount == 2) {
						rdPos +=  rdLen;
						md.setIntPos(bodyPos, md.getInt(rdPos + 1 + 3));
						secondSourceName =
							md.readStrLatin1orNcharChars(md.getInt(rdPos + 1 + 4));
					}
				} else {
					md.setIntPos(bodyPos, md.getInt(rdPos + 1 + 3));
					secondSourceName =
						md.readStrLatin1orNcharChars(md.getInt(rdPos + 1 + 4));
				}
			}
		}

		// Read the list of columns or parameters.
		hasStreamColumns = false;
		// rdPos is not reset, so parameter descriptors are read from where the loop above stopped.
		// For kinds 42 and 43 that is the descriptor last read for a source name. A count of zero
		// leaves projectedColumns null.
		if ((columnCount = md.getInt(pos + 1 + 4)) > 0) {
			projectedColumns = new RowLayout(md, columnCount);
			if (asParameters)
				columnList = new RowLayout(md, columnCount);

			for (int i = 0; i < columnCount; i++) {
				AbstractColumn column;

				if (kind == 42 || kind == 43) {
					// Patch the descriptor before it is read
					switch (columnCount) {
					// The field at rdPos+1+1 is overwritten before readColumn reads the
					// descriptor. With one entry it gets 128 when no first source name was read
					// and 18 otherwise. With two entries the first gets 128 and the second 18.
					// Other counts are not patched.
					case 1:
						if (firstSourceName == null)
							md.setInt(rdPos + 1 + 1, 128);
						else
							md.setInt(rdPos + 1 + 1, 18);
						break;
					case 2:
						if (i == 0)
							md.setInt(rdPos + 1 + 1, 128);
						else
							md.setInt(rdPos + 1 + 1, 18);
						break;
					default:
						break;
					}
				}
				// isParam is true, so each entry is marked as a parameter.
				column = readColumn(md, bodyPos, rdPos, rdLen, i + 1, this, true);

				// A column may go into both lists. OUT parameters are shared by reference, INOUT
				// ones get a duplicate in columnList, and IN parameters stay only in
				// projectedColumns.
				if (column.isIn() || column.isInOut())
					projectedColumns.addColumn(column);
				if (column.isOut())
					columnList.addColumn(column);
				else if (column.isInOut())
					columnList.addColumn(column.duplicate());
				rdPos += rdLen;
			}
		}

		// Only for server version 65 or later: fields pos+1+10 and pos+1+11 give the offset and
		// length of explainText. The length passed to readNCHARStr is tripled, so a length of 10
		// passes 30.
		if (connection.getServerVersion() >= 65) {
			int nameBodyPos = md.getInt(pos + 1 + 10);
			int nameLen = md.getInt(pos + 1 + 11);
			if (nameLen > 0) {
				md.setIntPos(bodyPos, nameBodyPos);
				explainText = md.readNCHARStr(nameLen*3);
			}
		}
		// readMetaDataArray passes this value as the start of the next block, for example pos 40
		// with rdHdrLen 12 gives 52.
		nextOffset = pos + rdHdrLen;
	}

	/**
	 * Notify each column about its row handler.
	 */
	final void bindHandler(NullFlagHolder handler) {
		// Either list may be null when its count was zero, so each is checked separately.
		if (projectedColumns != null)
			projectedColumns.bindHandler(handler);
		if (columnList != null)
			columnList.bindHandler(handler);
	}

	/**
	 * Identify the type group of a server type.
	 */
	static int typeGroup(int serverType)
	throws java.sql.SQLException {
		// Maps a server type code to a group number. Several codes reach group 6 through separate
		// case blocks. Any code not listed throws error -22053 carrying the code.
		switch (serverType) {
		case 1:
		case 2:
		case 16:
		case 57:
		case 58:
		case 59:
		case 84:
		case 85:
			return 1;
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
			return 5;
		case 5:
		case 8:
			return 2;
		case 11:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 44:
		case 45:
		case 46:
		case 49:
		case 50:
		case 51:
		case 56:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
		case 98:
		case 99:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 116:
		case 117:
		case 118:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
			return 4;
		case 12:
			return 9;
		case 13:
			return 10;
		case 14:
			return 11;
		case 42:
		case 43:
			return 7;
		case 47:
		case 48:
			return 8;
		case 52:
		case 53:
			return 6;
		case 54:
		case 55:
			return 6;
		case 77:
		case 105:
			return 3;
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
			return 6;
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
			return 6;
		case 103:
		case 104:
			return 6;
		default:
			throw SelnerioErrors.createException(-22053, String
					.valueOf(serverType));
		}
	}
	final void checkColumnIndex(int column)
	throws java.sql.SQLException
	{
		// Valid indexes run from 1 to columnTotal(). With 3 columns, both 0 and 4 throw -22023,
		// and the message carries the index and the total.
		if (column <= 0 || column > columnTotal())
			throw SelnerioErrors.createException(-22023, String.valueOf(column), String.valueOf(columnTotal()));
	}
	final void checkVisibleColumn(int column)
	throws java.sql.SQLException
	{
		// Bounds against columnCount, and the projectedColumns slot must be non-null. Because of
		// short-circuiting, projectedColumns is not touched when the index is already out of
		// range, for example when columnCount is 0.
		if (column <= 0 || column > columnCount ||
				projectedColumns.getColumn(column - 1) == null)
			throw SelnerioErrors.createException(-22024, String.valueOf(column), String.valueOf(columnCount));
	}

	final void checkListedColumn(int column)
	throws java.sql.SQLException
	{
		// No bounds check is made here, so the index has to be validated by the caller or by
		// getColumn. The message reports columnCount.
		if (columnList.getColumn(column - 1) == null)
			throw SelnerioErrors.createException(-22024, String.valueOf(column), String.valueOf(columnCount));
	}

	final int projectedRowSize() {
		// The list passed to computeSize is null when no entries of that kind were read.
		return RowLayout.computeSize(projectedColumns);
	}

	final int listedRowSize() {
		return RowLayout.computeSize(columnList);
	}

	static int precisionOf(AbstractColumn column)
	throws java.sql.SQLException
	{
		// Character types report their display size. The listed numeric types require a
		// ColumnTypeBase, and the cast throws ClassCastException for any other class. Binary types
		// halve the display size, so 16 gives 8. All other types give 0.
		switch (column.getSqlType()) {
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			return column.getDisplaySize();
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.BIGINT:
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			return ((ColumnTypeBase) column).getNumericPrecision();
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BINARY:
			return column.getDisplaySize() / 2;
		default:
			return 0;
		}
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getScale.
	 */
	static int scaleOf(AbstractColumn column)
	throws java.sql.SQLException
	{
		switch (column.getSqlType()) {
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			// Only NUMERIC and DECIMAL have a scale, and negative scales are clamped, so -2 gives
			// 0.
			return Math.max(0, ((ColumnTypeBase) column).getNumericScale());
		default:
			return 0;
		}
	}

	/**
	 * Counts the entries of columnList, not the columnCount field, and gives 0 while the list is
	 * null.
	 */
	final int columnTotal() {
		if (columnList == null)
			return 0;
		else
			return columnList.columnCount();
	}

	/**
	 * Builds the name index, and adds the qualified names once they
	 * are available.
	 */
	private void buildNameIndex() {
		// The first call maps each upper-cased name to its 1-based number. With duplicate names
		// the later column overwrites the earlier one, so the highest number wins.
		if (nameIndex == null) {
			nameIndex = new Hashtable(columnTotal());
			for (int i = 0; i < columnTotal(); i++)
				nameIndex.put(columnList.getColumn(i).getName().toUpperCase(),
						new Integer(i + 1));
			qualifiedNamesIndexed = false;
		}
		// Qualified keys such as "T.C" and "S.T.C" are added once, and only after
		// prepareQualifiedNames has set qualifiedNamesReady. Each form has its own try, so a
		// failing getter drops only that key.
		if (!qualifiedNamesIndexed && qualifiedNamesReady) {
			for (int i = 0; i < columnTotal(); i++) {
				try {
					nameIndex.put((columnList.getColumn(i).getTableName() +
							"." + columnList.getColumn(i).getName()).toUpperCase(),
							new Integer(i + 1));
				} catch(java.sql.SQLException ex) {
					// ignore
				}
				try {
					nameIndex.put((columnList.getColumn(i).getSchemaName() +
							"." +
							columnList.getColumn(i).getTableName() +
							"." +
							columnList.getColumn(i).getName()).toUpperCase(),
							new Integer(i + 1));
				} catch(java.sql.SQLException ex) {
					// ignore
				}
			}
			qualifiedNamesIndexed = true;
		}
	}

	static ResultSetMetaData[] readMetaDataArray(IntMap replyHeader)
	throws java.sql.SQLException
	{
		int resultSetCount;
		int rsmPos;
		int rdPos, rdHdrLen, rdLen;
		ResultSetMetaData[] rsms;

		// Header field 2 plus one gives the body position, field 4 the number of blocks, field 5
		// the first descriptor block, and fields 6 and 7 the header and descriptor lengths. A
		// count of 0 yields an empty array.
		rsmPos = replyHeader.getInt(2) + 1;
		resultSetCount = replyHeader.getInt(4);
		rdPos = replyHeader.getInt(5);
		rdHdrLen = replyHeader.getInt(6);
		rdLen = replyHeader.getInt(7);
		rsms = new ResultSetMetaData[resultSetCount];
		for (int i = 0; i < resultSetCount; i++) {
			rsms[i] = new ResultSetMetaData(replyHeader, rsmPos, rdPos,
					rdHdrLen, rdLen);
			rdPos = rsms[i].nextOffset;
		}
		return rsms;
	}

	static long readRowCount(IntMap replyHeader)
	throws java.sql.SQLException
	{
		long rowCount = 0L;
		int extraInfoPos, extraLength;

		// A zero in field 8 gives extraInfoPos 1, which the check below treats as "no extra info".
		extraInfoPos = replyHeader.getInt(8) + 1;
		extraLength = replyHeader.getInt(9);
		// A zero field 8 makes extraInfoPos 1, meaning there is no extra info, so the count stays
		// 0, as it does for zero statements.
		if (extraInfoPos > 1 && extraLength > 0 && replyHeader.getInt(4) > 0) {
			// Three slots precede the entries, and the rest must split evenly among the
			// statements. For example, extraLength 15 with 3 statements gives 12/3 = 4 slots per
			// entry, while 14 would throw -22046.
			int rvlSize = extraLength - 3;
			int rvl_count = replyHeader.getInt(4);
			int rvl_length = rvlSize/rvl_count;
			if (rvl_length * rvl_count != rvlSize)
				throw SelnerioErrors.createException(-22046, "row count array (" +
						"RVL_LENGTH=" + rvl_length + "," +
						"rvlTotalLength=" + rvlSize + "," +
						"stmCount=" + rvl_count + ")");
			// This slot is the result when entries are 2 slots or shorter. Longer entries are
			// scanned, and a long read at offset 2 of each entry replaces it whenever that long is
			// non-zero.
			rowCount = replyHeader.getInt(extraInfoPos + 1);
			if (rvl_length > 2) {
				// The last non-zero count wins
				int rvlPos = extraInfoPos + 3;
				while (rvlPos < extraInfoPos + extraLength) {
					long count = replyHeader.getLong(rvlPos + 2);
					if (count != 0L)
						rowCount = count;
					rvlPos += rvl_length;
				}
			}
		}
		return rowCount;
	}

	static int sumRowCounts(IntMap replyHeader)
	throws java.sql.SQLException
	{
		int rowCount = 0;
		int extraInfoPos, extraLength;

		extraInfoPos =
			replyHeader.getInt(8) + 1;
		extraLength =
			replyHeader.getInt(9);
		// Uses the same layout as readRowCount, but sums the int at the start of each entry,
		// skipping zero and negative counts. For example, counts 3, -1 and 5 give 8.
		if (extraInfoPos > 1 && extraLength > 0) {
			int rvlSize, rvl_count, rvl_length, rvlPos;

			rvlSize = extraLength - 3;
			if ((rvl_count =
						replyHeader.getInt(4)) > 0) {
				rvl_length = rvlSize/rvl_count;
				if (rvl_length * rvl_count != rvlSize)
					throw SelnerioErrors.createException(-22046, "row count array (" +
							"RVL_LENGTH=" + rvl_length + "," +
							"rvlTotalLength=" + rvlSize + "," +
							"stmCount=" + rvl_count + ")");
				rvlPos = extraInfoPos + 3;
				while (rvlPos < extraInfoPos + extraLength) {
					int count;
					if ((count = replyHeader.getInt(rvlPos)) > 0)
						rowCount += count;
					rvlPos += rvl_length;
				}
			}
		}
		return rowCount;
	}

	static int readRowCounts(IntMap replyHeader, int counts[], int statNo)
	throws java.sql.SQLException
	{
		// Writes one value per entry into counts, starting at statNo, and returns the next free
		// index. The array must have room for them. Negative counts become SUCCESS_NO_INFO.
		if (replyHeader.getInt(8) > 0) {
			int rp = replyHeader.getInt(8) + 1 + 3;
			int endrp = 1 + replyHeader.getInt(8) +
				replyHeader.getInt(9);
			int rsc = 0;
			int length = 0;

			if ((rsc = replyHeader.getInt(4)) > 0) {
				// Entry length comes from the span divided by the count. For example, field 8 = 10
				// and field 9 = 15 give rp 14 and endrp 26, so 3 statements give length 4 and
				// entries at 14, 18 and 22.
				length = (endrp - rp)/rsc;
				while (rp < endrp) {
					int count = replyHeader.getInt(rp);
					counts[statNo++] =
						(count >= 0) ? count: java.sql.Statement.SUCCESS_NO_INFO;
					rp += length;
				}
			}
		}
		return statNo;
	}

	static AbstractColumn readColumn(IntMap md,
	  int bodyPos,
	  int pos,
	  int rdLen,
	  int columnIndex,
	  ResultSetMetaData parent,
	  boolean isParam)
	throws java.sql.SQLException
	{
		AbstractColumn column;
		boolean nullable;
		int type;

		// A negative type code marks a nullable column, and the sign is removed before dispatch,
		// so -2 becomes nullable type 2.
		if (nullable = ((type = md.getInt(pos + 1)) < 0))
			type = -type;
		switch (type) {
		case 1:
		case 39:
			column = new CharColumn(md, bodyPos, pos, rdLen,
					nullable, columnIndex,
					type == 39);
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			column = new ColumnType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 11:
		case 40:
			// The class depends on md.isAtLeast80(). The last argument is true only for code 40,
			// just as the CHAR case passes true only for 39.
			if (md.isAtLeast80())
				column = new VaryingCharColumn(md, bodyPos, pos, rdLen,
						nullable, columnIndex,
						type == 40);
			else
				column = new BoundedCharColumn(md, bodyPos, pos, rdLen,
						nullable, columnIndex,
						type == 40);
			break;
		case 12:
			column = new DateType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 13:
			column = new TimeType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 14:
			column = new TimestampType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 34:
			// The rdLen check keeps the read of pos+1+11 inside a descriptor of rdLen slots before
			// it is compared with 8104.
			if (rdLen >= 12
					&& md.getInt(pos + 1 + 11) == 8104)
				column = new UuidColumn(md, bodyPos, pos, rdLen, nullable,
						columnIndex);
			else
				column = new BinaryColumn(md, bodyPos, pos, rdLen,
						nullable, columnIndex);
			break;
		case 35:
			if (md.isAtLeast80())
				column = new VarBinaryType(md, bodyPos, pos, rdLen, nullable,
						columnIndex);
			else
				column = new BoundedBinaryColumn(md, bodyPos, pos, rdLen, nullable,
						columnIndex);
			break;
		case 36:
			{
				// The attribute count and type id sit at pos+1+10 and pos+1+11. The asserts run
				// only when assertions are enabled.
				int attributeCount = md.getInt(pos + 1 + 10);
				int typeId = md.getInt(pos + 1 + 11);

				assert md.getInt(pos + 1 + 7) == 0;
				assert typeId != 0;

				StructType structType =
					new StructType(
							md, bodyPos, pos,
							rdLen, nullable, columnIndex,
							typeId,
							attributeCount,
							parent);

				// Read the list of attributes
				int aoffset = md.getInt(pos + 1 + 9);
				assert aoffset > pos;
				// Attributes start at the offset from pos+1+9 and are rdLen apart. Each is read
				// recursively with the struct's columnIndex, parent and isParam, so nested structs
				// and LOB attributes are handled the same way.
				for (int i = 0; i < attributeCount; i++) {
					structType.attributes[i] = readColumn(md, bodyPos, aoffset, rdLen,
							columnIndex, parent, isParam);
					aoffset += rdLen;
				}
				column = structType;
			}
			break;
		case 37:
		case 38:
		case 41:
			// type - 37 passes 0, 1 or 4 for codes 37, 38 and 41.
			column = new LobValue(md, bodyPos, pos, rdLen, nullable,
					columnIndex,
					type - 37);
			// readColumn is static and parent may be null, so the stream flag is set only when an
			// owner exists.
			if (parent != null)
				parent.hasStreamColumns = true;
			break;
		case 42:
			column = new BooleanColumn(
					md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			column = new IntegerType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 53:
		case 54:
		case 55:
		case 56:
			column = new NationalCharVaryingType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		case 57:
		case 58:
		case 59:
			column =
				new LobType2(md, bodyPos, pos, rdLen, nullable, columnIndex,
						type - 57);
			if (parent != null)
				parent.hasStreamColumns = true;
			break;
		case 63:
			column = new FloatType(md, bodyPos, pos, rdLen, nullable, columnIndex);
			break;
		default:
			// Codes 15 to 27 have no case of their own and reach here; any other unlisted code
			// throws -22025.
			if (type >= 15 && type <= 27) {
				column = new IntervalColumn(md, bodyPos, pos, rdLen, nullable,
						columnIndex, type);
				break;
			}
			throw SelnerioErrors.createException(-22025, String.valueOf(type));
		}
		if (isParam)
			column.markAsParameter();
		return column;
	}

	/**
	 * Find the column number associated with label. Labels containing
	 * a dot are also looked up among the qualified names.
	 * @throws SQLException  if there is no such column
	 */
	final int findColumn(String label)
	throws java.sql.SQLException
	{
		// An exact upper-case lookup runs first. Only a miss on a label containing a dot triggers
		// prepareQualifiedNames, which may contact the server, and a rebuild of the index.
		buildNameIndex();
		Integer res;
		if ((res = (Integer) nameIndex.get(label.toUpperCase())) == null) {
			if (label.indexOf('.') >= 0) {
				// build the extended name index.
				prepareQualifiedNames();
				buildNameIndex();
				res = (Integer) nameIndex.get(label.toUpperCase());
			}
		}
		if (res == null) {
			// Build message that includes some valid column labels/names.
			String colNames;

			// For the error text, only keys with as many dots as the label are collected and
			// sorted. A window of neighbouring names is then grown until about 256 characters of
			// names are gathered.
			final int maxLen = 256;
			String colKeys[] = new String[nameIndex.size()];
			int cnt= 0;
			int match = countNameParts(label);

			// Get all the column names with as many qualifiers
			for (Enumeration e = nameIndex.keys();
					e.hasMoreElements();) {
				String key;
				if (match == countNameParts(key =
							(String) e.nextElement()))
					colKeys[cnt++] = key;
			}

			if (cnt > 0)
				Arrays.sort(colKeys, 0, cnt);

			int first, last, need;
			// First loop directly to get closest-following-name
			first = 0;
			// The label is compared as given, not upper-cased, against the upper-case keys to find
			// the first key not below it.
			while (first < cnt && colKeys[first].compareTo(label) < 0)
				first++;
			last = first - 1;
			need = 0;
			// The window alternates sides, starting to the right. With keys A, B, C and D and
			// label "BB", it takes C, then B, then D, then A.
			while ((first > 0 || last < cnt - 1) && need < maxLen) {
				if (first > 0 && ((((last - first) & 1) == 0) || last >= cnt - 1))
					need += colKeys[--first].length();
				else if (last < cnt - 1)
					need += colKeys[++last].length();
			}

			// An empty window, for example when no key has the label's number of dots, produces
			// the "no column names" text.
			if (first <= last) {
				StringBuffer buff = new StringBuffer(need + cnt);

				for (int i = first; i <= last; i++) {
					if (i == first)
						buff.append(". Some of the available column names are:");
					buff.append(' ');
					// Names containing a space are quoted in the message.
					if (colKeys[i].indexOf(' ') >= 0) {
						buff.append("\"");
						buff.append(colKeys[i]);
						buff.append("\"");
					} else
						buff.append(colKeys[i]);
				}
				colNames = buff.toString();
			} else
				colNames =
					". There were no column names in the result set.";
			throw SelnerioErrors.createException(-22026, label, colNames);
		}
		return res.intValue();
	}

	/**
	 * Counts the dots in a name: "C" gives 0, "T.C" gives 1 and "S.T.C" gives 2.
	 */
	private static int countNameParts(String name) {
		int count = 0;
		int last = name.lastIndexOf('.');
		int next = name.indexOf('.');
		if (next == -1)
			count = 0;
		else if (next == last)
			count = 1;
		else {
			count = 1;
			while (next < last) {
				next = name.indexOf('.', next + 1);
				count++;
			}
		}
		return count;
	}

	/**
	 * Sends the column descriptors to the server to obtain the qualified
	 * names of the result set columns.
	 */
	final void prepareQualifiedNames()
	throws java.sql.SQLException
	{
		// Returns at once after a successful fetch. The request runs while holding the
		// connection's lock.
		if (qualifiedNamesReady)
			return;
		synchronized (connection) {
			connection.ensureOpen();
			// The buffer size is capped, so 50 columns ask for 5000 and 300 columns ask for 20000.
			MimBuf data = connection.newMimBuf(
					Math.min(20000, columnTotal() * 100));
			// Makes up to two attempts, each rewriting every column descriptor. If the header's
			// total size is 3 or less, nothing is sent, ready stays false, and later calls try
			// again.
			for (int i = 0; i < 2; i++) {
				int columnNo, pos;
				IntMap md = data.createHeader();
				for (columnNo = 0; columnNo < columnTotal(); columnNo++)
					columnList.getColumn(columnNo).writeDescriptor(md);
				if (md.getTotalSize() > 3) {
					try {
						IntMap reply = data.fetchRecord(
								connection.getServerVersion() < 65 ? 26 : 32);
						reply.getUsedSize();
						pos = 3;
						// Each column reads its part of the reply starting at position 3 and
						// returns where the next column begins.
						for (columnNo = 0; columnNo < columnTotal(); columnNo++)
							pos = columnList.getColumn(columnNo).assignIndex(reply, pos);
						qualifiedNamesReady = true;
						return;
					} catch (java.sql.SQLException e) {
						// The length is reset before the retry. Error -19053 on the first attempt
						// leads to one retry; any other error, or a failure on the second attempt,
						// is rethrown.
						md.setLength(md.getNextFree());

						// Retry once on error -19053
						if (e.getErrorCode() != -19053 || i > 0)
							throw e;
					}
				}
			}
		}
	}

	//
	// JDBC 1.0 Methods
	//

	/**
	 * Implements java.sql.ResultSetMetaData.getCatalogName
	 */
	public final String getCatalogName(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		// Fetching qualified names may contact the server on the first call.
		prepareQualifiedNames();
		return columnList.getColumn(column - 1).getCatalogName();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnCount
	 */
	public final int getColumnCount()
	throws java.sql.SQLException
	{
		// Reports the size of columnList, not the columnCount field.
		return columnTotal();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnDisplaySize
	 */
	public final int getColumnDisplaySize(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).getDisplaySize();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnLabel
	 */
	public final String getColumnLabel(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		// Returns the same value as getColumnName, because both read getName.
		return columnList.getColumn(column - 1).getName();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnName
	 */
	public final String getColumnName(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).getName();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnType
	 */
	public final int getColumnType(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).getSqlType();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getColumnTypeName
	 */
	public final String getColumnTypeName(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		prepareQualifiedNames();
		return columnList.getColumn(column - 1).getTypeName();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getPrecision
	 */
	public final int getPrecision(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return precisionOf(
				columnList.getColumn(column - 1));
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getScale
	 */
	public final int getScale(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return scaleOf(
				columnList.getColumn(column - 1));
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getSchemaName
	 */
	public final String getSchemaName(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		prepareQualifiedNames();
		return columnList.getColumn(column - 1).getSchemaName();
	}

	/**
	 * Implements java.sql.ResultSetMetaData.getTableName
	 */
	public final String getTableName(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		prepareQualifiedNames();
		return columnList.getColumn(column - 1).getTableName();
	}

	/**
	 * Indicates whether the designated column is automatically numbered.
	 *
	 * Always returns FALSE.
	 */
	public final boolean isAutoIncrement(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return false;
	}

	/**
	 * Indicates whether a column's case matters.
	 */
	public final boolean isCaseSensitive(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).isCaseSensitive();
	}

	/**
	 * Indicates whether the designated column is a cash value.
	 *
	 * Always returns FALSE.
	 */
	public final boolean isCurrency(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return false;
	}

	/**
	 * Indicates whether a write on the designated column will definitely
	 * succeed.
	 */
	public final boolean isDefinitelyWritable(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).isDefinitelyWritable();
	}

	/**
	 * Indicates the nullability of values in the designated column.
	 */
	public final int isNullable(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		// columnNullableUnknown is never returned.
		return columnList.getColumn(column - 1).isNullable() ?
			columnNullable : columnNoNulls;
	}

	/**
	 * Indicates whether the designated column is definitely not
	 * writable.
	 */
	public final boolean isReadOnly(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).isReadOnly();
	}

	/**
	 * Indicates whether the designated column can be used in a where
	 * clause.
	 *
	 * Always returns TRUE.
	 */
	public final boolean isSearchable(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);

		return true;
	}

	/**
	 * Indicates whether values in the designated column are signed
	 * numbers.
	 */
	public final boolean isSigned(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).isSigned();
	}

	/**
	 * Indicates whether it is possible for a write on the designated
	 * column to succeed.
	 */
	public final boolean isWritable(int column)
	throws java.sql.SQLException
	{
		checkColumnIndex(column);
		return columnList.getColumn(column - 1).isWritable();
	}

	//
	// JDBC 2.0 Methods
	//

	public final String getColumnClassName(int column)
	  throws java.sql.SQLException {

		checkColumnIndex(column);

		return columnList.getColumn(column - 1).getClassName();
	}

	public final boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		// True only when this object is an instance of iface.
		return iface.isInstance(this);
	}

	public final <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		return SelnerioErrors.unwrap(this, iface);
	}

} // End class ResultSetMetaData
