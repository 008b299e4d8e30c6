/*
 * Marks a block of fetched rows; getLastIndex gives first + count - 1, e.g. 11 for 10 rows
 * starting at row 2.
 */
package com.selnerio.jdbc;

final class FetchWindow
{

    int first;
    int count;
    MimBuf buffer;
    ColumnValue request;

    FetchWindow(BufferedResultSet resultSet)
    {
    }

    final int getLastIndex()
    {
        return first - 1 + count;
    }
}
