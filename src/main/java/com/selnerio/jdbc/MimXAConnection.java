package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection whose session also takes part in distributed transactions through the
 * MimXAResource it hands out.
 */
public class MimXAConnection
    extends MimPooledConnection
    implements XAConnection
{

    private MimXAResource xaResource = null;

    MimXAConnection(String protocol, String service, String serverName, int portNumber,
                 String database, String user, String password,
                 int loginTimeout)
        throws SQLException{
        super(protocol, service, serverName, portNumber, database, user, password, loginTimeout);
    }

    public synchronized XAResource getXAResource() throws SQLException {
        // One resource per connection, so a recover scan keeps its cursor between calls.
        if (xaResource == null) xaResource = new MimXAResource(this);
        return xaResource;
    }
}
