/*
 * Extends PendingParams with usesSameConnection, availableNoException and getAnotherPacket, which
 * takes a maximum byte request and may throw SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface PacketChannel
    extends PendingParams
{

    public abstract boolean usesSameConnection(Connection connection);

    public abstract int availableNoException();

    public abstract void getAnotherPacket(int maxBytesRequest)
        throws SQLException;
}
