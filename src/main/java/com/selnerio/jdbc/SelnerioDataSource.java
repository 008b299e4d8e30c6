package com.selnerio.jdbc;

/** This class represents a connection to a database. The database can reside on the same machine
 * or on an accessible machine within the same network.
 */public class SelnerioDataSource implements java.io.Serializable, javax.naming.Referenceable, javax.sql.DataSource
{
private static final long serialVersionUID = 1L;
    /**
     * Transient, so after deserialization it is back to 0, and it is not part of the naming
     * reference either.
     */
    transient int loginTimeout = 0;
	/**
	 * Transient as well, so a deserialized data source has no log writer.
	 */
	private transient java.io.PrintWriter logWriter = null;
	private String description = "Selnerio SQL server";  // description

	/** Port number defines a connection entry point for Selnerio */	
	int portNumber = 1360;

	/** DatabaseName is where the database is defined */
	String databaseName = "";
	
	/** User is a user registered for the specified db. */
	String user = "";
	
	/** Password is the corresponding password for the user. */
	String password = "";
	
	/** ServerName is where the database is located. */
	String serverName = "127.0.0.1";
	
	/** Protocol is used to determine which protocol to use for the communication between client and server */
	String protocol = "tcp";
	
	/** Service is used together with the port number as the connection entry point */	
	String service = "";
	
	/**
	 * Passed only to connections from getConnection here. It is not in the naming reference, so a
	 * rebuilt object lacks it.
	 */
	private String simtim;	
	
/** Constructs an instance of a SelnerioDataSource object.
 * Immediately after constructing a SelnerioDataSource the database
 * name of this SelnerioDatasource object has to be set.
 */
public SelnerioDataSource() {
}
/** Attempts to establish a connection with the data source that this DataSource
* object represents, using the user, and password default values.
* 
* @return a connection to the data soure
* @exception java.sql.SQLException if there is an error constructing the connection
*/public java.sql.Connection getConnection() throws java.sql.SQLException
{
	// Uses the user and password stored in the properties.
	return this.getConnection(user, password);
}


/** 
 * Attempts to establish a connection with the data source that this DataSource
 *  object represents, using the specified user name and password.
 * @param user the username to be used to establish the connection
 * @param password the password to be used to establish the connection 
 * @return a connection to the data soure
 * @exception java.sql.SQLException if there is an error constructing the connection
 */
public java.sql.Connection getConnection(String user, String password) throws java.sql.SQLException
{	
	/*
	* Checks to see if db name is a null string (default value) or not
	*/	
	if (databaseName.equals("")) {
		// A database name must be set first. The empty default is rejected before any connection
		// attempt.
		throw (SelnerioErrors.createException(-22091, "the com.selnerio.jdbc.SelnerioDataSource object"));
	}
	// Every call opens a new Connection; nothing is reused between calls.
	return new Connection(protocol,serverName, SelnerioErrors.servicePort(service,portNumber), 
							databaseName, user, password, simtim, null, null);
}

/** Sets the log writer for this DataSource object.
 * 
 * @param out the PrintWriter where the log is written
 */
public void setLogWriter(java.io.PrintWriter out) {
	logWriter = out;	
}

/** Retrieves the log writer for this DataSource object.
 *
 * @return the log writer for this DataSource object or null if logging is disabled
 */
public java.io.PrintWriter getLogWriter() {
	return logWriter;
}

/** Sets the maximum time in seconds that this data source will wait while
 * attempting to connect to a database.
 *
 * @param seconds    the data source login time limit.
 * @exception  java.sql.SQLException if seconds is negative
 */
public void setLoginTimeout(int seconds) throws java.sql.SQLException {
	// 0 is accepted; only negative values are rejected.
	if (seconds < 0)
		throw SelnerioErrors.createException(-22034);
	loginTimeout = seconds;	
}

/** Gets the maximum time in seconds that this data source can wait while
 * attempting to connect to a database.
 * 
 * @return the data source login time limit
 */
public int getLoginTimeout() {
	return loginTimeout;	
}

/**
 * Retrieves the Reference for this object
 *  
 * @return the Reference for this object
 * @exception javax.naming.NamingException if a naming error occurs resulting
 *  in the  construction of the Reference object.
*/
public javax.naming.Reference getReference() throws javax.naming.NamingException {
	// The factory class is named by string and rebuilds the object from these string entries.
	javax.naming.Reference ref = new javax.naming.Reference(this.getClass().getName(), "com.selnerio.jdbc.SelnerioFactory", null);
	ref.add(new javax.naming.StringRefAddr("description",this.description));
	ref.add(new javax.naming.StringRefAddr("serverName",this.serverName));
	// Stored as text, so the factory must parse it back to an int.
	ref.add(new javax.naming.StringRefAddr("portNumber",Integer.toString(this.portNumber)));
	ref.add(new javax.naming.StringRefAddr("databaseName",this.databaseName));
	ref.add(new javax.naming.StringRefAddr("user",this.user));
	ref.add(new javax.naming.StringRefAddr("password",this.password));
	ref.add(new javax.naming.StringRefAddr("protocol",this.protocol));
    ref.add(new javax.naming.StringRefAddr("service",this.service));
	
	return ref;
}
/**
 * Sets the description property. 
 * @param value the new value of the property
 */
public void setDescription(String value) {
	description = value;
}
/**
 * Gets the description of this DataSourceObject
 * @return the value of the description property
 */
public String getDescription() {
	return description;
}
/**
 * Sets the serverName property. 
 * @param value the new value of the property
 */
public void setServerName(String value) {
	// The setters store values as given. Nothing is checked until a connection is requested.
	serverName = value;
}
/**
 * Gets the serverName of this DataSourceObject
 * @return the value of the serverName property
 */
public String getServerName() {
	return serverName;
}
/**
 * Sets the portNumber property. 
 * @param value the new value of the property
 */
public void setPortNumber(int value) {
	portNumber = value;
}
/**
 * Gets the portNumber of this DataSourceObject
 * @return the value of the portNumber property
 */
public int getPortNumber() {
	return portNumber;
}
/**
 * Sets the databaseName property. 
 * @param value the new value of the property
 */
public void setDatabaseName(String value) {
	databaseName = value;
}
/**
 * Gets the databaseName of this DataSourceObject
 * @return the value of the databaseName property
 */
public String getDatabaseName() {
	return databaseName;
}
/**
 * Sets the user property. 
 * @param value the new value of the property
 */
public void setUser(String value) {
	user = value;
}
/**
 * Gets the user of this DataSourceObject
 * @return the value of the user property
 */
public String getUser() {
	return user;
}
/**
 * Sets the password property. 
 * @param value the new value of the property
 */
public void setPassword(String value) {
	password = value;
}
/**
 * Gets the password of this DataSourceObject
 * @return the value of the password property
 */
public String getPassword() {
	return password;
}
/**
 * Sets the protocol property. 
 * @param value the new value of the property
 */
public void setProtocol(String value) {
	protocol = value;
}
/**
 * Gets the protocol of this DataSourceObject
 * @return the value of the protocol property
 */
public String getProtocol() {
	return protocol;
}
/**
 * Sets the protocol property. 
 * @param value the new value of the protocol
 */
public void setNetworkProtocol(String value) {
    // Same field as setProtocol, so the two property names always agree.
    protocol = value;
}
/**
 * Gets the protocol of this DataSourceObject
 * @return the value of the protocol property
 */
public String getNetworkProtocol() {
    return protocol;
}
/**
 * Sets the service property. 
 * @param value the new value of the property
 */
public void setService(String value) {
	service = value;
}
/**
 * Gets the service of this DataSourceObject
 * @return the value of the service property
 */
public String getService() {
	return service;
}

/**
 * Sets the simtim property. 
 * @param value the new value of the property
 */
public void setSimtim(String value) {
	simtim = value;
}

/** Not supported: the driver does not log through java.util.logging. */
public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
	java.sql.SQLException e = SelnerioErrors.createException(-22000, "getParentLogger");
	throw new java.sql.SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), e.getErrorCode());
}

public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
	return iface.isInstance(this);
}

public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
	return SelnerioErrors.unwrap(this, iface);
}

}
