package com.selnerio.jdbc;

import java.sql.SQLException;

/**
* A ConnectionPoolDataSource for Selnerio SQL databases.
*/public class SelnerioConnectionPoolDataSource
 extends SelnerioDataSource
 implements java.io.Serializable, javax.naming.Referenceable
        ,javax.sql.ConnectionPoolDataSource
{

private static final long serialVersionUID = 1L;

/**
 * Creates a connection pool data source.
 */
public SelnerioConnectionPoolDataSource() {
}

/** Creates a pooled connection for this databasename, using the user, and password default values from SelnerioDataSource.
 *  
 * @return a pooled connection for this database
 * @exception SQLException if a database access error occurs
 */
public javax.sql.PooledConnection getPooledConnection()
	      throws SQLException
{
	// Uses the user and password stored in the data source properties.
	return getPooledConnection(this.user, this.password);
}

// Javadoc is in javax.sql
public javax.sql.PooledConnection getPooledConnection(String user, String password) throws SQLException {
    // Rejected before any network traffic. The empty string is also the default value.
    if (databaseName.equals(""))
        throw (SelnerioErrors.createException(-22091, "the com.selnerio.jdbc.SelnerioConnectionPoolDataSource object"));

    // The service string and port number go in for the service port.
    return new MimPooledConnection(protocol,service,
    								serverName,
                                   portNumber,
                                   this.databaseName,
                                   user,
                                   password,
                                   this.loginTimeout);
}

/*
* Attempts to establish a connection to the data source that this DataSource
* object represents. Not valid in this environement.
*/
public java.sql.Connection getConnection() throws SQLException {
	// This data source hands out only pooled connections, so plain connections always fail.
	throw (SelnerioErrors.createException(-22074, "getConnection"));
}

/*
* Attempts to establish a connection to the data source that this DataSource
* object represents. Not valid in this environement.
*/
public java.sql.Connection getConnection(String username, String password) throws SQLException  {
	// The credentials are ignored; both overloads fail the same way.
	return getConnection();
	
}

}
