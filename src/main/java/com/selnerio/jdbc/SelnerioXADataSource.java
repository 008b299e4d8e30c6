/*
 * A data source that hands out only XA connections. The no-argument getXAConnection uses the
 * inherited user and password, and both plain getConnection overloads fail with a driver error.
 */
package com.selnerio.jdbc;

import java.io.Serializable;

import javax.naming.Referenceable;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class  SelnerioXADataSource extends SelnerioDataSource implements Serializable, Referenceable, XADataSource {
private static final long serialVersionUID = 1L;

	@Override
	public XAConnection getXAConnection() throws java.sql.SQLException {
		return getXAConnection(this.user, this.password);
	}

	@Override
	public XAConnection getXAConnection(String user, String password) throws java.sql.SQLException {
		// An empty databaseName is rejected before any connection is attempted, and the error
		// names this class.
		if (this.databaseName.equals("")) {
			throw SelnerioErrors.createException(-22091,
								      "the com.selnerio.jdbc.SelnerioXADataSource object");
		}
		else {
			// The other inherited settings, login timeout included, go to the new MimXAConnection
			// unchanged.
			return new MimXAConnection(this.protocol,
									     this.service,
									     this.serverName,
									     this.portNumber,
									     this.databaseName,
									     user,
									     password,
									     this.loginTimeout);
		}
	}

	@Override
	public java.sql.Connection getConnection() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22074,
							      "getConnection");		
	}

	@Override
	public java.sql.Connection getConnection(String user, String password) throws java.sql.SQLException {
		// The credentials are ignored; this overload fails the same way as the no-argument one.
		return getConnection();
	}
	
	
	
}
