package com.selnerio.jdbc;

import java.util.Map;

/**
 * A structured value read by StructType: its attribute values in order, as the attribute columns
 * returned them. StructType.setObject reuses the type id of a Struct from the same connection.
 */
public final class Struct implements java.sql.Struct {

    private String typeName;
    private Object[] attributes;
    private StructType type;
    Connection connection;
    int typeId;

    Struct(String typeName, Object[] attributes, StructType type, Connection connection, int typeId) {
	this.typeName = typeName;
	this.attributes = attributes;
	this.type = type;
	this.connection = connection;
	this.typeId = typeId;
    }

    /**
     * A name the connection did not know when the value was read is taken from the column.
     */
    public final String getSQLTypeName()
	throws java.sql.SQLException {
	if (typeName == null) typeName = type.getTypeName();
	return typeName;
    }

    public final Object[] getAttributes()
	throws java.sql.SQLException {
	return attributes.clone();
    }

    /**
     * The attributes were converted with the connection's type map when the value was read, so
     * only an empty map can be honoured.
     */
    public final Object[] getAttributes(Map map)
	throws java.sql.SQLException {
	if (map == null || map.isEmpty()) return getAttributes();
	throw SelnerioErrors.createException(-22000, "Struct.getAttributes(Map)");
    }
}
