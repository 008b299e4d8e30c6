/*
 * Maps a structured column whose attributes are nested columns stored after one leading byte of
 * the struct's own, which isNull tests and setPresent marks. Reading returns either a Struct of
 * attribute values or, when a type map names the type, an SQLData object filled by a StructReader.
 * Writing accepts a java.sql.Struct whose type id and attribute count match, or an SQLData object
 * that writes through a StructWriter. The type name comes from the connection's cache by type id
 * or is parsed from the reply map. The struct also stands as warning sink for its attributes;
 * attrIndex, set by the read and write loops, tells addWarning which attribute spoke.
 */
package com.selnerio.jdbc;

import java.sql.SQLData;
import java.sql.Types;
import java.util.Map;

class StructType extends AbstractColumn implements NullFlagHolder
{

    /**
     * Nested columns in attribute order; setPosition lays them out behind the struct's leading
     * byte.
     */
    AbstractColumn attributes[];
    private int typeId;
    private int schemaStartIndex;
    private int nameStartIndex;
    /**
     * Index of the attribute being read or written; addWarning uses it to name the attribute, so
     * the loops set it before each attribute call.
     */
    int attrIndex;
    private ResultSetMetaData metaData;

    StructType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex, int typeId, int attributeCount, ResultSetMetaData rsmd)
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
        assert !(source == null || nameSegment <= 0 || offset < 0 || columnIndex <= 0 || typeId <= 0 || attributeCount <= 0 || rsmd == null);
        attributes = new AbstractColumn[attributeCount];
        metaData = rsmd;
        this.typeId = typeId;
    }

    final void setPosition(int varIndex, int offset)
    {
        super.setPosition(varIndex, offset);
        assert !(offset < 0 || varIndex < 0);
        // The struct keeps its first byte; attributes follow back to back in the same variable
        // part, e.g. sizes 4 and 8 at offset 10 land at 11 and 15.
        int attrOffset = offset + 1;
        for(int i = 0; i < attributes.length; i++)
        {
            attributes[i].setPosition(varIndex, attrOffset);
            attrOffset += attributes[i].getDataLength();
        }

    }

    private void resolveType()
        throws java.sql.SQLException
    {
        // Names are cached on the connection by type id; on a miss, the metadata prepares
        // qualified names.
        if(typeName == null)
            typeName = metaData.connection.typeNames.getName(typeId);
        if(typeName == null)
            metaData.prepareQualifiedNames();
    }

    final int getDisplaySize()
        throws java.sql.SQLException
    {
        return 0;
    }

    protected final int getDataLength()
    {
        // One byte for the struct itself plus each attribute's data length.
        int length = 1;
        for(int i = 0; i < attributes.length; i++)
            length += attributes[i].getDataLength();

        return length;
    }

    final int getSqlType()
    {
        return Types.STRUCT;
    }

    final String getClassName()
        throws java.sql.SQLException
    {
    	return "java.sql.Struct";
    }

    final Object getObject(StatementContext context, ColumnValue row)
        throws java.sql.SQLException
    {
        resolveType();
        // A type map entry for this type name turns the value into an SQLData object; otherwise a
        // Struct is built.
        if(row.connection.typeMap != null && row.connection.typeMap.containsKey(getTypeName()))
        	return readMappedObject(row, row.connection.typeMap);
        else
        	return readStruct(context, row);
    }

    private Object readStruct(StatementContext context, ColumnValue row)
        throws java.sql.SQLException
    {
        Object values[] = new Object[attributes.length];
        java.sql.SQLException failure = null;
        // A NULL struct returns null before any attribute is read.
        if(row.isNull(this, getAbsoluteOffset(row)))
            return null;
        for(attrIndex = 0; attrIndex < attributes.length; attrIndex++)
            try
            {
               values[attrIndex] = attributes[attrIndex].getObject(context, row);
            }
            catch(SQLException exp)
            {
                // Each failing attribute adds an exception naming it, chained behind the first, so
                // every failure is reported together after the loop.
                java.sql.SQLException newExp = new SQLException("On attribute " + attributes[attrIndex].getName() + ": " + exp.getMessage(), exp.getSQLState(), exp.getErrorCode(), exp.getErrorPosition(), exp.getErrorLength());
                if(failure == null)
                    failure = newExp;
                else
                    failure.setNextException(newExp);
            }

        if(failure != null)
            throw failure;
        else
            return new Struct(typeName, values, this, metaData.connection, typeId);
    }

    final Object getObjectMapped(StatementContext context, ColumnValue row, Map map)
        throws java.sql.SQLException
    {
        resolveType();
        // Same choice as getObject, but with the caller's map instead of the connection's.
        if(map != null && map.containsKey(getTypeName()))
        	return readMappedObject(row, map);
        else
        	return readStruct(context, row);
    }
    
    private Object readMappedObject(ColumnValue row, Map map) throws java.sql.SQLException
    {
        Object mapped = map.get(getTypeName());
        if(mapped == null)
            throw wrapException(false, SelnerioErrors.createException(-22098, getTypeName(), "mapped class object was a null object"));
        if(mapped instanceof Class)
        {
            Object instance;
            try
            {
                // The mapped class needs an accessible no-argument constructor; any failure is
                // reported with its message.
                instance = ((Class)mapped).newInstance();
            }
            catch(Exception exp)
            {
                throw wrapException(false, SelnerioErrors.createException(-22098, getTypeName(), exp.getMessage()));
            }
            if(instance instanceof SQLData)
            {
                SQLData data = (SQLData)instance;
                // The reader walks this struct's attributes in the same row, using the same map
                // for nested types.
                data.readSQL(new StructReader(this, row, map), getTypeName());
                return data;
            } else
            {
                throw wrapException(false, SelnerioErrors.createException(-22098, getTypeName(), "the created object does not implement the java.sql.SQLData interface"));
            }
        } else
        {
            throw wrapException(false, SelnerioErrors.createException(-22098, getTypeName(), "mapped target was not a java.lang.Class object"));
        }
    }

    final void setObject(StatementContext context, ColumnValue row, Object x)
        throws java.sql.SQLException
    {
        java.sql.SQLException failure = null;
        if(x == null)
        {
            setNull(row);
            return;
        }
        if(x instanceof java.sql.Struct)
        {
            java.sql.Struct struct = (java.sql.Struct)x;
            int otherId = 0;
            String typeStr = struct.getSQLTypeName();
            // A Struct of this driver from the same connection already carries a type id; any
            // other struct is looked up by name.
            if(x instanceof Struct)
            {
                Struct ownStruct = (Struct)x;
                if(ownStruct.connection == row.connection)
                    otherId = ownStruct.typeId;
            } else
            {
                String schemaName = metaData.connection.getSchema();
                // A foreign name is qualified with the connection's current schema before the
                // lookup.
                typeStr = SelnerioErrors.resolveTypeName(schemaName, typeStr);
            }
            if(otherId == 0)
                otherId = metaData.connection.typeNames.getId(typeStr);
            // A struct of another type is rejected, naming both its type and this column's.
            if(otherId != typeId)
            {
                resolveType();
                throw wrapSetException(SelnerioErrors.createException(-22095, struct.getSQLTypeName(), getTypeName()));
            }
            Object values[] = struct.getAttributes();
            // The attribute counts must also match before anything is written.
            if(attributes.length != values.length)
            {
                resolveType();
                throw wrapSetException(SelnerioErrors.createException(-22096, getTypeName()));
            }
            // The struct's own byte marks it present, also after an earlier setNull.
            row.setPresent(this);
            for(attrIndex = 0; attrIndex < attributes.length; attrIndex++)
                try
                {
                    // Failures are chained as in readStruct, so the other attributes are still
                    // written.
                    attributes[attrIndex].setObject(context, row, values[attrIndex]);
                }
                catch(SQLException exp)
                {
                    java.sql.SQLException newExp = new SQLException("On attribute " + attributes[attrIndex].getName() + " of type " + getTypeName() + ": " + exp.getMessage(), exp.getSQLState(), exp.getErrorCode(), exp.getErrorPosition(), exp.getErrorLength());
                    if(failure == null)
                        failure = newExp;
                    else
                        failure.setNextException(newExp);
                }

            if(failure != null)
                throw failure;
        }
        else
        if(x instanceof SQLData)
        {
            SQLData data = (SQLData)x;
            row.setPresent(this);
            // The writer fills the attributes in order as writeSQL calls it.
            StructWriter writer = new StructWriter(attributes, row);
            data.writeSQL(writer);
        }
        else
        {
            throw wrapSetException(SelnerioErrors.createException(-22095, x.getClass().getName(), getTypeName()));
        }
    }

    final void setWarningSink(NullFlagHolder warningSink)
    {
        this.warningSink = warningSink;
        for(int i = 0; i < attributes.length; i++)
            attributes[i].setWarningSink(this);

    }

    final void writeDescriptor(IntMap writer)
    {
        super.writeDescriptor(writer);
        writer.appendInt(73739);
        assert typeId != 0;
        writer.appendInt(typeId);
        // Attribute descriptors follow the struct's own, in attribute order.
        for(int i = 0; i < attributes.length; i++)
            attributes[i].writeDescriptor(writer);

        writer.initRows(writer.currentRowIndex() - 1);
    }

    final int assignIndex(IntMap reply, int slot)
    {
        slot = super.assignIndex(reply, slot);
        // The name and the schema take two consecutive slots ahead of the attributes' slots.
        nameStartIndex = slot++;
        schemaStartIndex = slot++;
        // computeTypeName reads the names from here; the superclass keeps the map only for a
        // column of a table.
        rowData = reply;
        for(int k = 0; k < attributes.length; k++)
            slot = attributes[k].assignIndex(reply, slot);

        return slot;
    }

    final String computeTypeName()
        throws java.sql.SQLException
    {
        resolveType();
        if(typeName == null)
        {
            // Each string lies between its slot's value and the next slot's, so the name ends
            // where the schema starts and the schema ends at the first attribute's slot value.
            int resultIndex = rowData.getInt(2);
            int start = rowData.getInt(nameStartIndex);
            int end = rowData.getInt(nameStartIndex + 1);
            assert end >= start;
            // The read position moves to the string's start before end - start bytes are read.
            rowData.setIntPos(resultIndex + 1, start);
            String name = rowData.readStrLatin1orNcharBytes(end - start);
            start = rowData.getInt(schemaStartIndex);
            end = rowData.getInt(schemaStartIndex + 1);
            assert end >= start;
            rowData.setIntPos(resultIndex + 1, start);
            String schemaName = rowData.readStrLatin1orNcharBytes(end - start);
            typeName = SelnerioErrors.qualifiedName(name, schemaName);
            // The qualified name is cached by type id, so later calls skip this parsing.
            metaData.connection.typeNames.put(typeId, typeName);
        }
        return typeName;
    }

    public void addWarning(java.sql.SQLWarning warning)
    {
        java.sql.SQLWarning qualified;
        try
        {
            qualified = new java.sql.SQLWarning("On attribute " + attributes[attrIndex].getName() + " of type " + getTypeName() + ": " + warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
        }
        catch(java.sql.SQLException exp)
        {
            // If the type name cannot be resolved, the message names only the attribute.
            qualified = new java.sql.SQLWarning("On attribute " + attributes[attrIndex].getName() + ": " + warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
        }
        warningSink.addWarning(qualified);
    }

    public void clearWarnings()
        throws java.sql.SQLException
    {
        warningSink.clearWarnings();
    }

    public java.sql.SQLWarning getWarnings()
        throws java.sql.SQLException
    {
        return warningSink.getWarnings();
    }

    public void setWasNull(boolean wasNull)
    {
    }

}
