/*
 * Places a row's columns and sizes the row. A root column sits at index -1 ahead of the numbered
 * columns, and each column gets a variable part and an offset in it; a relocatable column ends its
 * part so the next column starts a new one at offset 0. For descriptors where isAtLeast80 holds,
 * writeHeader and writeLobHeader write a table of offsets into the row and grow its total size.
 * computeLength and computeSize read back the data length, from that table or from the summed
 * column lengths. Columns must be added or positioned before the header writers run.
 */
package com.selnerio.jdbc;

final class RowLayout
{

    private IntMap descriptor;
    private AbstractColumn rootColumn;
    private AbstractColumn columns[];
    private int lastIndex;
    /**
     * Starts at -1, which computeSize treats as not yet computed.
     */
    private int cachedLength;

    RowLayout(IntMap descriptor, int numberOfColumns)
    {
        cachedLength = -1;
        this.descriptor = descriptor;
        // With no columns the array stays null and columnCount returns 0.
        if(numberOfColumns > 0)
            columns = new AbstractColumn[numberOfColumns];
    }

    final int columnCount()
    {
        return columns == null ? 0 : columns.length;
    }

    final void assignOffsets(AbstractColumn column)
    {
        rootColumn = column;
        int variableIndex = 0;
        int position = 0;
        // Index -1 is the root column, so it is placed first. Example: a fixed root of size 4,
        // relocatable column 0 and column 1 get (0,0), (0,4) and (1,0).
        for(int columnIndex = -1; columnIndex < columnCount(); columnIndex++)
        {
            AbstractColumn current;
            if((current = columnIndex < 0 ? rootColumn : columns[columnIndex]) != null)
            {
                current.setPosition(variableIndex, position);
                // A relocatable column starts a new variable part.
                if(current.relocatable)
                {
                    variableIndex++;
                    position = 0;
                } else
                {
                    position += current.getSize();
                }
            }
        }
    }

    final AbstractColumn getRootColumn()
    {
        return rootColumn;
    }

    final void addColumn(AbstractColumn column)
    {
        // The column's own index is 1-based.
        int columnIndex = column.columnIndex - 1;
        columns[columnIndex] = column;
        // lastIndex follows the column added most recently, which lastColumn and the header
        // writers take as the last one.
        lastIndex = columnIndex;
        AbstractColumn prevColumn;
        // Walks back to the nearest earlier non-null column; the root column is not considered.
        for(prevColumn = null; --columnIndex >= 0 && prevColumn == null; prevColumn = columns[columnIndex]);
        if(descriptor.isAtLeast80())
        {
            if(prevColumn != null)
            {
                // The column continues after the previous one, or opens the next variable part at
                // offset 0 when the previous one is relocatable.
                column.setPosition(prevColumn.variableIndex + (prevColumn.relocatable ? 1 : 0), prevColumn.relocatable ? 0 : prevColumn.dataOffset + prevColumn.getSize());
                return;
            }
            column.setPosition(0, 0);
            return;
        }
        if(prevColumn != null)
        {
            // Older descriptors use no variable parts (index -1), so offsets simply accumulate.
            column.setPosition(-1, prevColumn.dataOffset + prevColumn.getSize());
            return;
        }
        column.setPosition(-1, 0);
    }

    static void writeHeader(RowLayout layout, ColumnValue updateRow)
    {
    	int changedFieldsLen = 0;
        int currentVarField = 0;
        int updateRowLength = updateRow.getTotalSize();

        if(updateRow.isAtLeast80())
        {
        	// Counting starts with the offset table itself: 4 bytes for its first entry, 4 per
        	// relocatable column and 4 more when the last column is fixed.
        	changedFieldsLen += 4;
            if(layout != null)
            {
                for(int columnIndex = -1; columnIndex < layout.columnCount(); columnIndex++)
                {
                    AbstractColumn column;
                    if((column = layout.getColumn(columnIndex)) != null && column.relocatable)
                        changedFieldsLen += 4;
                }
                if(layout.lastColumn() != null && !layout.lastColumn().relocatable)
                {
                    changedFieldsLen += 4;
                }
            }
            currentVarField++;
            // Entry 1 is where column data starts, right after the table; later entries are
            // running end offsets. Example: a relocatable column of size 10 then a fixed last
            // column of size 6 give a 12-byte table and entries 12, 22 and 28.
            updateRow.setRowInt(currentVarField, changedFieldsLen);
            if(layout != null)
            {
                for(int columnIndex = -1; columnIndex < layout.columnCount(); columnIndex++)
                {
                    AbstractColumn column;
                    if((column = layout.getColumn(columnIndex)) != null)
                    {
                        changedFieldsLen += column.getSize();
                        if(column.relocatable)
                            updateRow.setRowInt(++currentVarField, changedFieldsLen);
                    }
                }
                if(layout.lastColumn() != null && !layout.lastColumn().relocatable)
                {
                    updateRow.setRowInt(++currentVarField, changedFieldsLen);
                }
            }
            // The total size grows by wordCount of the whole length, table included.
            updateRow.setTotalSize(updateRowLength + SelnerioErrors.wordCount(changedFieldsLen));
        } else
        {
            if(layout != null)
            {
                // Older descriptors get no table; only the summed column lengths are added.
                changedFieldsLen += computeSize(layout);
                updateRow.setTotalSize(updateRowLength + SelnerioErrors.wordCount(changedFieldsLen));
            } else
            {
                updateRow.setTotalSize(updateRowLength + SelnerioErrors.wordCount(changedFieldsLen));
            }
        }
        // When the map held only its 3-int header, int 2 (its used size) becomes that header plus
        // the number of offset entries written.
        if(updateRowLength == 3)
        {
            updateRow.setInt(2, updateRowLength + currentVarField);
        }
    }

    static void writeLobHeader(RowLayout layout, ColumnValue updateRow)
    {
        int changedFieldsLen = 0;
        int currentVarField = 0;
        int updateRowLength = updateRow.getTotalSize();
        if(updateRow.isAtLeast80())
        {
            changedFieldsLen += 4;
            // Only the root column counts here; entry 2 is written only when it is relocatable.
            if(layout != null && layout.rootColumn != null)
                if(layout.rootColumn.relocatable)
                    changedFieldsLen += 4;
            currentVarField++;
            updateRow.setRowInt(1, changedFieldsLen);
            if(layout != null && layout.rootColumn != null)
            {
                changedFieldsLen += layout.rootColumn.getSize();
                if(layout.rootColumn.relocatable)
                {
                    currentVarField++;
                    updateRow.setRowInt(2, changedFieldsLen);
                }
            }
        } else
        {
            changedFieldsLen += computeSize(layout);
        }
        updateRow.setTotalSize(updateRowLength + SelnerioErrors.wordCount(changedFieldsLen));
        if(updateRowLength == 3)
        {
            updateRow.setInt(2, updateRowLength + currentVarField);
        }
    }

    final AbstractColumn getColumn(int columnIndex)
    {
        if(columnIndex == -1)
            return rootColumn;
        if(columnIndex < 0 || columnIndex >= columns.length)
            return null;
        else
            return columns[columnIndex];
    }

    private AbstractColumn lastColumn()
    {
        return columns == null || columns.length == 0 ? null : columns[lastIndex];
    }

    final void bindHandler(NullFlagHolder warningSink)
    {
        for(int columnIndex = -1; columnIndex < columnCount(); columnIndex++)
            if(getColumn(columnIndex) != null)
                getColumn(columnIndex).setWarningSink(warningSink);
    }

    static int computeLength(RowLayout layout, ColumnValue row)
    {
        // No layout or no columns means a data length of 0.
        if(layout == null || layout.columns == null || layout.columns.length == 0)
            return 0;
        if(layout.descriptor.isAtLeast80())
        {
            if(layout.lastColumn().relocatable)
            {
                // A relocatable last column's end is the table entry after its variable index.
                return row.getIndexedInt(layout.lastColumn().variableIndex + 1);
            } else
            {
                // Otherwise the end is the column's absolute position plus its wire length in this
                // row.
                return layout.lastColumn().getAbsoluteOffset(row) + layout.lastColumn().getWireLength(row);
            }
        } else
        {
            return computeSize(layout);
        }
    }

    static int computeSize(RowLayout layout)
    {
        int size = 0;
        if(layout != null && (size = layout.cachedLength) == -1)
        {
            // size is -1 at this point, so the increment starts the sum at zero.
            size++;
            // Sums getLength over the root and every non-null column; a null layout gives 0.
            for(int columnIndex = -1; columnIndex < layout.columnCount(); columnIndex++)
                if(layout.getColumn(columnIndex) != null)
                    size += layout.getColumn(columnIndex).getLength();

        }
        return size;
    }
    
}
