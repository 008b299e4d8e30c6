/*
 * Answers JDBC parameter-metadata questions by delegating to a ResultSetMetaData that describes
 * the statement's parameters as columns. Each per-parameter method maps a 1-based index to an
 * AbstractColumn through getParameterInfo and reads one property from it. Precision and scale
 * reuse ResultSetMetaData's static helpers.
 */
package com.selnerio.jdbc;

/**
 * Metadata about SQL statement parameters.
 */
public final class ParameterMetaData implements java.sql.ParameterMetaData {

    private ResultSetMetaData metaData;

    /**
     * column is 1-based. A slot with no entry in projectedColumns is looked up in columnList,
     * and if both are empty the index is validated.
     */
    private AbstractColumn getParameterInfo(int column) throws java.sql.SQLException {
        // The column lists are 0-based, so parameter 1 is slot 0.
        AbstractColumn info = metaData.projectedColumns.getColumn(column-1);
        if(info == null)
            info = metaData.columnList.getColumn(column-1);
        // When neither list has an entry, checkVisibleColumn decides whether the index is rejected
        // with an exception.
        if(info == null)
            metaData.checkVisibleColumn(column);
        return info;
    }

    ParameterMetaData(ResultSetMetaData metadata) throws java.sql.SQLException {
        //Keep a reference to the metadata to be able to use the methods implemented in ResultSetMetaData
        metaData = metadata;
    }

    public final int getParameterCount() throws java.sql.SQLException{
        // The count comes from the metadata's columnCount, not from the size of either list.
        return metaData.columnCount;
    }

    public final int isNullable(int column) throws java.sql.SQLException{
        if(getParameterInfo(column).isNullable())
            return java.sql.ParameterMetaData.parameterNullable;
        return java.sql.ParameterMetaData.parameterNoNulls;
    }

    public final boolean isSigned(int column) throws java.sql.SQLException {
        return getParameterInfo(column).isSigned();
    }

    public final int getPrecision(int column) throws java.sql.SQLException {
        return ResultSetMetaData.precisionOf(getParameterInfo(column));
    }

    public final int getScale(int column) throws java.sql.SQLException {
        return ResultSetMetaData.scaleOf(getParameterInfo(column));
    }

    public final int getParameterType(int column) throws java.sql.SQLException {
        return getParameterInfo(column).getSqlType();
    }

    public final String getParameterTypeName(int column) throws java.sql.SQLException {
        return getParameterInfo(column).getTypeName();
    }

    public final String getParameterClassName(int column) throws java.sql.SQLException {
        return getParameterInfo(column).getClassName();
    }

    public final int getParameterMode(int column) throws java.sql.SQLException {
        AbstractColumn pi = getParameterInfo(column);
        // Modes are tested in the order In, Out, InOut, so a column reporting more than one gets
        // the first match; one reporting none gets parameterModeUnknown.
        if (pi.isIn())
            return java.sql.ParameterMetaData.parameterModeIn;
        if (pi.isOut())
            return java.sql.ParameterMetaData.parameterModeOut;
        if (pi.isInOut())
            return java.sql.ParameterMetaData.parameterModeInOut;
        return java.sql.ParameterMetaData.parameterModeUnknown;
    }

    public final boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }

    public final <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        // unwrap goes through a shared helper, while isWrapperFor only checks the type of this
        // instance.
        return SelnerioErrors.unwrap(this, iface);
    }
}
