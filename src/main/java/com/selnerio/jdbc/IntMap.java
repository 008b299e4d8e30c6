package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * IntMap is a container that stores information as an array of integer values.
 */
public class IntMap extends MimBuf 
{	
	/** base is a reference into the buffer to the start of the IntMap data */
	protected int base = 0;
	/** pos is the current read/write position in the buffer */
	int pos = 0;
	
	/** cursor is used for traversing the IntMap */
	private Range cursor = null;
	/** defaultSize is the size used by resetDefault() */
	protected static int defaultSize = 3;

	/**
	 * pos is a 1-based slot index and base is its byte offset. For example, pos 3 gives base 8.
	 */
	IntMap(Connection conn, int pos, int capacity)
	{
		super(conn,capacity); 
		assert pos > 0;
		pos--;
		this.pos = this.base = pos << 2;
	}
	
	IntMap(MimBuf map,int pos)
	{
		super(map); 
		assert pos > 0;
		pos--;
		this.pos = this.base = pos << 2;
	}
	
	IntMap(MimBuf map)
	{
		super(map);
	}
	
	protected final void resetBase(int pos)
	{
		pos--;
		this.pos = this.base = pos << 2;
	}

	protected final void copyBaseFrom(IntMap imap)
	{	this.base = imap.base;
		this.pos = imap.pos;
	}
	
	/** Set an integer at a specified index in the buffer.
	 * The index is 1-based, So setInt(1,..) will access/update the first integer in the buffer.
	 *
	 * @param index index in buffer where to write
	 * @param value integer to write
	 */
	public final void setInt(int index,int value)
	{
		buffers.writeInt(base + ((index - 1) << 2),value);
	}
	
	/** Get an integer at a specified index in the buffer.
	 * The index is 1-based, So getInt(1,..) will access the first integer in the buffer.
	 *
	 * @param index
	 * @return integer read
	 */
	public final int getInt(int index)
	{
		return buffers.readInt(base +  ((index - 1) << 2));
	}

	final void appendInt(int value)
	{
		setInt(currentRowIndex(),value);
		pos += 4;
	}
	
	/** Reads the little-endian integer of the given row relative to pos.
	 * @param index
	 * @return int
	 */
	public final int getRowInt(int index)
	{
		int i = pos + (index << 2);
		return (((getPayload()[--i] & 0xFF) << 8 | getPayload()[--i] & 0xFF) << 8 | 
				getPayload()[--i] & 0xFF) << 8 | getPayload()[--i] & 0xFF;
	}

	/** Writes a little-endian integer at the given row relative to pos.
	 * @param index
	 * @param value
	 */
	public final void setRowInt(int index, int value)
	{
		index = pos + ((index - 1) << 2);
		getPayload()[index++] = (byte)value;
		value >>= 8;
		getPayload()[index++] = (byte)value;
		value >>= 8;
		getPayload()[index++] = (byte)value;
		value >>= 8;
		getPayload()[index] = (byte)value;
	}
	
	/** Set a 64bit 'long' integer at a specified index in the buffer.
	 * The index is 1-based, So setLong(1,..) will access/update the first 'long' in the buffer (or the two first integers in the buffer if so whished). See setInt()
	 *
	 * @param index
	 * @param value
	 */
	public final void setLong(int index,long value)
	{
		setInt(index,SelnerioErrors.firstInt(value));
		setInt(index + 1,SelnerioErrors.secondInt(value));
	}
	
	/** Get a 64bit 'long' integer at a specified index in the buffer.
	 * The index is 1-based, So getLong(1,..) will access the first 'long' in the buffer (or the two first integers in the buffer if so whished). See setInt()
	 *
	 * @param index
	 */
	public final long getLong(int index)
	{
		return SelnerioErrors.combineInts(getInt(index),getInt(index+1));
	}

	final int appendBytes(byte []bytes) throws SQLException
	{
		int len = bytes.length;
		if (pos + len <= getPayload().length)
		{
			System.arraycopy(bytes, 0, getPayload(), pos, len);
			pos += len;
		}
		else
			throw SelnerioErrors.createException(44,"Populating network buffer (size insufficient)");
		
		return len;
	}

	final void readBytesAt(int sourcePos, int length,byte[] dest,int destPos)
	{
		System.arraycopy(getPayload(), sourcePos, dest, destPos, length);
	}
	
	final void readBytes(int length, byte[] dest, int destPos)
	{
		readBytesAt(pos,length,dest,destPos);
		pos += length;
	}
	
	final byte[] takeBytes(int length)
	{
		byte[] res = new byte[length];
		readBytes(length,res,0);
		return res;
	}
	
	final void putMarker(byte markerType)
	{
		getPayload()[pos++] = markerType;
	}
	
	final void putMarkerAt(int offset, byte markerType)
	{
		getPayload()[pos + offset] = markerType;
	}
	
	final int getByteAt(int offset)
	{
		return Byte.toUnsignedInt(getPayload()[pos + offset]);
	}

	final void appendFixed12(byte[] bytes,int offset,int length)
	{
		// Always copies 12 bytes, whatever length says.
		System.arraycopy(bytes, offset, getPayload(), pos, 12);
		pos += 12;
	}
	
	final int readFrom(InputStream source, int size) throws SQLException
	{
		try{
			int len;
			// pos moves only on a non-negative count. A -1 end-of-stream result is passed back
			// unchanged.
			if (((len = source.read(getPayload(), pos, size)) >= 0))
				pos += len;
			return len;
		}catch (IOException e) {
			throw SelnerioErrors.createException(-22077,e.getMessage());
		}
	}
	
	final void appendPadding(byte pad, int length)
	{
		Arrays.fill(getPayload(),pos, pos + length,pad);
		pos += length;
	}
		
	final int appendString(String s) throws SQLException
	{
		char []chars = s.toCharArray();
		return appendChars(chars,chars.length);
	}
	
	final int appendChars(char []chars,int len) throws SQLException 
	{
		int written = SelnerioErrors.encodeSingleByte(getPayload(), pos,  chars, 0, len);
		pos += written;
		return written;
	}
	
	final int appendNchar(String s) throws SQLException
	{
		char []chars = s.toCharArray();
		return appendNcharChars(chars,chars.length);
	}
	
	final int appendNcharChars(char []chars,int len) throws SQLException
	{
		int written = SelnerioErrors.encodeNcharChars(getPayload(), pos, getPayload().length, chars, 0, len);
		pos += written;
		// Returns the number of 3-byte units written, not bytes.
		return written / 3;
	}
	
	public final String readStr(int size)
	{
		String res = SelnerioErrors.decodeString(getPayload(),pos,size);
		pos += size;
		return res;
	}

	
	public final String readNCHARStr(int size)
	{
		String res = SelnerioErrors.fromUnicodeBytes(getPayload(),pos,size);
		pos += size;
		return res;
	}

	/** @param charCount
	 * @return read data
	 */
	public final String readStrLatin1orNcharChars(int charCount){
		// Below server version 65 each character is one byte. From 65 on, each character takes 3
		// bytes.
		if(connection.getServerVersion() < 65)
			return readStr(charCount);
		else{
			return readNCHARStr(charCount * 3);
		}
	}
	
	/** @param byteCount
	 * @return read data
	 */
	public final String readStrLatin1orNcharBytes(int byteCount){
		if(connection.getServerVersion() < 65)
			return readStr(byteCount);
		else{
			return readNCHARStr(byteCount);
		}
	}
	
	/** Reads a null-terminated string.
	 * @return the string read
	 */
	public final String readNulltermStr()
	{
		int i;
		for (i = 0; getPayload()[pos + i] != 0 ;i++);
		String res = SelnerioErrors.decodeString(getPayload(), pos, i);
		// The terminator is consumed but not part of the result.
		pos += i + 1;
		return res;
	}
	
	/** Reads a string terminated by a 0xFF byte.
	 */
	public final String readHighTermStr()
	{
		int i;
		for (i = 0; getPayload()[pos + i] != (byte)0xFF ;i++);
		String res = SelnerioErrors.decodeString(getPayload(), pos, i);
		pos += i + 1;
		return res;
	}

	final void setRowPos(int i)
	{ pos = base + ((i-1) << 2); 
	}
	
	/** @return current row index */
	final int currentRowIndex()
	{ return (pos - base + 3) / 4 + 1;
	}
	
	public final void setIntPos(int row, int deltaIntPosition)
	{ pos = base + ((row -1) << 2) + deltaIntPosition;
	}

	final void setOffset(int offset)
	{ pos = base + offset;
	}
	
	final int offset()
	{ return pos - base;
	}
	
	/** @return number of rows in payload */
	final int slotCount()
	{ return (capacity() - (base -1) + 3) / 4;
	}
	
	/**
	 * Slots 1, 2 and 3 hold the total size, used size and next free slot, all counted in 4-byte
	 * slots. They include the 3 header slots, hence the minimum of 3. Data starts at slot 4.
	 */
	final int getTotalSize()
	{
		int res = getInt(1);
		assert res >= 3;
		return res;
	}
	
	final int getUsedSize()
	{
		int res = getInt(2);
		assert res >= 3;
		return res;
	}
	
	final int getNextFree()
	{
		int res = getInt(3);
		assert res >= 3;
		return res;
	}
	
	final void setNextFree(int nf)
	{
		assert nf >= 3;
		setInt(3, nf);
	}
	
	final void setTotalSize(int totalSize)
	{
		assert totalSize >= 3;
		setInt(1,totalSize);
	}

	/** @return remaining bytes (in a marshalled imap) */
	final int getRemaining()
	{
		int res = SelnerioErrors.slotsToBytes(getNextFree()) - pos;
		assert res >= 0;
		return res;
	}
	
	/** @return free space between total size and next free slot */
	final int getFreeSpace()
	{
		int res = SelnerioErrors.slotsToBytes(getNextFree() - getTotalSize());
		assert res >= 0;
		return res;
	}
	
	final void setSizes(int totalSize,int usedSize,int firstFree)
	{
		assert totalSize >= 3;
		assert usedSize >= 3;
		assert firstFree >= 3;
		setInt(1,totalSize);
		setInt(2,usedSize);
		setInt(3,firstFree);
	}
	
	final void initHeader(int totalSize,int usedSize)
	{
		// The next free slot is set to the payload capacity past base, in slots.
		setSizes(totalSize,usedSize,SelnerioErrors.bytesToSlots(getPayload().length - base));
	}
	
	final void initRows(int rows) 
	{
		// The total size covers the bytes written so far past base, a partly written last slot
		// included, and used is the row count given.
		initHeader(SelnerioErrors.wordCount(pos - base),rows);
	}
	
	/** reset to the defaultSize for imaps: 3 */
	final void resetDefault()
	{
		initHeader(defaultSize,defaultSize);
	}
	
	final int endPosition()
	{
		// Byte offset just past the last slot counted in the total size.
		return base + (getTotalSize() << 2);
	}

	/** allocate byte[] and write total size + data of THIS imap into pl */
	final IntMap duplicate(IntMap pl)
	{
		int size = getTotalSize() << 2;
		if (pl == null)
		{
			pl = (IntMap)clone();
			pl.buffers = null;
		}
		pl.pos = 0;
		pl.base = 0;
		if (pl.buffers == null || pl.capacity() < size)
		{
			pl.buffers = new ByteBuf(size, buffers.bigEndian);
			pl.setInt(3,(size + 3)/4);
		}
		pl.copyHeader(this);
		return pl;
	}
	
	/** returned imap has its own copy of the payload up to the end of this imap */
	final IntMap copy()
	{
		// The copy keeps base and pos and holds the bytes up to the end of this map's data.
		return (IntMap)cloneWithCopy(base + (getTotalSize() << 2));
	}
	
	/** deep copy header data */
	final void copyHeader(IntMap p)
	{
		if (p != null)
		{
			int ts = p.getTotalSize() << 2;
			System.arraycopy(p.getPayload(), p.base, getPayload(), base, 8); // total and used size
			System.arraycopy(p.getPayload(), p.base + 12, getPayload(), base + 12, ts - 12); // actual data
		}
	}
	
	/** resize the payload and reset the next free slot accordingly */
	final void setLength(int newLength)
	{
		buffers.grow(base + (newLength << 2),base + (getTotalSize() << 2));
		// The next free slot is recomputed from the resized payload length.
		setNextFree(SelnerioErrors.bytesToSlots(getPayload().length - base));
	}

	/** appends passed pl to existing data in this. */
	final void appendRows(IntMap pl)
	{	
		if (pl != null)
		{
			// The appended map's 3 header slots are skipped, so the total grows by newSize - 3.
			// For example, 10 old slots plus a 5-slot map give 12 slots and 8 copied bytes.
			int newSize = pl.getTotalSize();
			if ((getTotalSize() + newSize) << 2 > getPayload().length - base)
				setLength((getTotalSize() + newSize) << 1);
			int newContentSizeNoRVL = (newSize << 2) - 12;
			int oldDataSize = getTotalSize() << 2;
			setTotalSize(getTotalSize() + newSize - 3);
			System.arraycopy(pl.getPayload(), pl.base + 12, getPayload(), base + oldDataSize,newContentSizeNoRVL );
		}
	}
			

	/** insert rows in pl and leave old data 'pushed' to the right */
	final void insertRows(IntMap pl)
	{	
		if (pl != null)
		{
			int newSize = pl.getTotalSize();
			int oldSize = getTotalSize();
			if ((oldSize + newSize) << 2 > getPayload().length - base)
				setLength((oldSize + newSize) << 1);
			int newContentSizeNoRVL = (newSize << 2) - 12;
			int oldDataSize = oldSize << 2;
			// Existing data is moved right first, making a gap after the header. System.arraycopy
			// handles the overlapping ranges.
			System.arraycopy(getPayload(), base + 12, getPayload(), base + 12 + newContentSizeNoRVL,oldDataSize - 12 );
			System.arraycopy(pl.getPayload(), pl.base + 12, getPayload(), base + 12,newContentSizeNoRVL );			
			setTotalSize(getTotalSize() + newSize - 3);
		}
	}

	final void moveRows(int destinationOffset,int dataOffset ,int length)
	{	System.arraycopy(getPayload(), pos + dataOffset, getPayload(), pos + destinationOffset,length);
		// The total size is recomputed to end at the moved block, rounded up to whole slots.
		setTotalSize((pos + destinationOffset + length - base + 3) / 4);		
	}

	/** return the first row count or -2 if there is none */
	protected final int getFirstRowCount()
	{			
		int firstrow;
		// On the fast path the first row value is in the slot after link 101, and -2 means no such
		// link. Otherwise it is at fixed slot 4.
		if (connection.supportsFastPath())
		{			
			if ((firstrow = findLink(101,0)) == 0)
				return -2;
			firstrow = firstrow + 1;
		}
		else
			firstrow = 4;
		return getInt(firstrow);
	}

	/** return array of row counts */
	protected final int []getRowCounts(int counts,boolean acceptAllErrors) throws SQLException
	{
		int []rowCounts = new int[counts];
		int i;
		if (counts > 0)
		{			
			if (!connection.supportsFastPath())
			{
				int lengthPerRow;
				int rowBase = 4;
				int totalRowcountsSize;
				// Used size minus the 3 header slots must split evenly across counts. For example,
				// used 13 with 5 counts gives 2 slots per row, read at slots 4, 6, 8, 10 and 12. A
				// row slot past the total size yields -2.
				if ((lengthPerRow= (totalRowcountsSize = getInt(2)-3) / counts) * counts!= totalRowcountsSize)
					throw SelnerioErrors.createException(-22046,"row count array (RVL_LENGTH=" + lengthPerRow + ",RVL_TOTAL_SIZE="+totalRowcountsSize + ",arraySize=" + counts + ")") ;
				int totalSize = getInt(1);
				for (i = 0; i < counts; i++, rowBase += lengthPerRow)
					rowCounts[i] = rowBase <= totalSize ? getInt(rowBase) : -2;
			}
			else
			{
				int preRow = i = 0;
				while(i < counts)
				{
					if ((preRow = findLink(101, preRow)) == 0)
						rowCounts[i] = -2;
					else
						rowCounts[i] = getInt(preRow+1);
					i++;
				}
			}
		}
		// With acceptAllErrors, a row count of 0 is reported as -2.
		if (acceptAllErrors)
			for (i = 0; i < rowCounts.length; i++)
				if (rowCounts[i] == 0)
					rowCounts[i] = -2;
					
		return rowCounts;
	}
	
	/** Finds the next link of the given type after start.
	 * @return its position, or 0 if there is none
	 */
	protected final int findLink(int linkType, int start)
	{
		// A single Range is reused across calls, so begin and end are reset each time.
		if (cursor == null)
			cursor = new Range(this, start);
		else
		{
			cursor.begin = start;
			cursor.end = 0;
		}
		// Data slots start at 4, so 0 can safely mean "not found".
		return containsLink(cursor, linkType) ? cursor.begin : 0 ;
	}

	protected final boolean containsLink(Range range,int linkType)
	{
		int head, start;
		boolean res = false;
		int used = getInt(2);
		start = range.begin;
		if (range.begin < 4)
			advanceCursor(range); // move to the first slot
		while (range.begin < used)
		{
			if ((head = getInt(range.begin)) < 0)
				head = -head;

			// Negative heads are compared by magnitude. The link type is the low 24 bits, so a
			// head of 0x02000065 has type 101.
			if (linkType == (head & (Integer.MAX_VALUE >> 7))
				&& range.begin != start) // skip the starting position
			{
				res = true;
				break;
			}
			advanceCursor(range);
		} // while more to do
		return res;
	}

	/** Counts consecutive links of type 1002 from the range's position; linkType is not consulted. */
	protected final int countLinks(int linkType, Range rows)
	{
		int linkSize;
		int countRow = 0;
		int used = getInt(2);
		int pos = rows.begin;
		if (pos < 4)
			pos = 4;
		while (pos < used)
		{
			if (1002 != (((linkSize = getInt(pos)) < 0
					? -linkSize
					: linkSize) & (Integer.MAX_VALUE >> 7)))
				break;
			countRow++;
			pos = pos < 4
				? 4
				: pos + ((linkSize = getInt(pos)) < 0
					? 2 + getLengthByte(-linkSize)
					: (linkSize & 0xFF000000) == 0
						? 2 + getInt(pos + 1) / 4
						: 1 + getLengthByte(linkSize));
		}
		return countRow;
	}

	/** Moves range to the next position in this imap.
	 * @param range 
	 * @return the range passed modified to its next element.
	 */
	protected final Range advanceCursor(Range range)
	{
		int entrySize;
		if (range.begin < 4)
			range.begin = 4;
		else
		  // skip begin
			if ((entrySize = getInt(range.begin)) < 0)
				range.begin += 2 + (-entrySize >>> (Integer.SIZE - 8));
			else
				if ((entrySize & 0xFF000000) == 0)
					range.begin += 2 + getInt(range.begin + 1) / 4;
				else
					range.begin += 1 + (entrySize >>> (Integer.SIZE - 8));

		// When the new entry's head is negative, the slot after it is subtracted from range.end.
		if ((entrySize = getInt(range.begin)) < 0)
			range.end -= getInt(range.begin + 1);

		return range;
	}

	/** shift to right as unsigned to accept values of > 128 */
	protected static int getLengthByte(int value)
	{
	  // Unsigned shift, so a top byte of 0xFF gives 255 rather than -1.
	  return value >>> (Integer.SIZE - 8);
	}
}
