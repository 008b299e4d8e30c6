package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The class MimPooledConnection implements the interface PooledConnection.
 * It is a wrapper around a real Selnerio JDBC Connection. The Connection within
 * the PooledConnection is kept and reused when PooledConnection.getConnection()
 * is called repeatedly. If the connection has already been handed out, a new
 * Connection object is created that shares the contents of the inner connection.
 */
public class MimPooledConnection
    implements ConnectionListener,
               PooledConnection
{

    /**
    The Connection that is pooled. If the MimPooledConnection must be closed,
    the inner Connection is set to null. The inner Connection is closed when
    this connection is completely shut down.
    */
    private Connection connection = null;
    
    /**
    Indicates whether a connection has been handed out or not. This value is
    initially false, and is set to true after a Connection has been handed out.
    */
    private boolean handedOut = false;

    /**
     * The collection of listeners that listens to either the closing of a connection
     * or to connection errors.
     */
    private Vector listeners;

    /* 
    Opens the inner connection and registers this object as its listener.
     */
    MimPooledConnection(String protocol, String service, String serverName, int portNumber,
                 String database, String user, String password,
                 int loginTimeout)
        throws SQLException{
        // Created before the connection opens, so listener calls made during setup find a list.
        listeners = new Vector();
        
        connection = new Connection(protocol, serverName, SelnerioErrors.servicePort(service, portNumber), database,
                                     user, password, null, null, null);
        // Registers this object as the inner connection's listener, so close and error events are
        // forwarded below.
        connection.setCloseListener(false, this);
    }

    
    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        // After close the list is null. The null connection check makes additions and removals
        // no-ops instead of failures.
        if (connection != null) listeners.addElement(listener);
    }


    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        if (connection != null) listeners.removeElement(listener);
    }


    /**
     * Statements are not pooled, so no statement events are ever raised and a listener is not
     * kept.
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }


    public void removeStatementEventListener(StatementEventListener listener) {
    }


    public synchronized java.sql.Connection getConnection() throws SQLException {

        // If connection is null, then this method has been called after close()
        // has been called which is not allowed.
        if (connection == null) throw SelnerioErrors.createException(-22073);
        
        // A second and later request returns a new Connection sharing the inner connection. The
        // field then refers to the newest one.
        if (handedOut) {
            // Connection has already been handed out, so create a new connection
            // object that shares the contents of connection.
            connection = connection.reincarnate();
        }
        
        // Register that a connection has been handed out.
        handedOut = true;
        
        return connection;
    }


    public synchronized void close() throws SQLException {
        // Shut down the connection.
        if (connection != null) {
            // Only the first close shuts down. Clearing the fields makes getConnection fail and
            // stops event forwarding.
            connection.shutdown();
            connection = null;
            listeners = null;
        }
    }


    /**
     * A method used for forwarding in the case where the real connection is
     * closed (and therefore needs to notify listeners).
     * 
     */
    public void connectionClosed() {
    	ConnectionEvent ev = new ConnectionEvent(this);
        int i;
    	Vector listenersCopy;
    	synchronized (this) {
    		if (connection == null) return; // This pooled connection is closed already
    		// The list is copied under the lock and dispatched outside it. Listeners may then add
    		// or remove listeners, or call back into this object, during dispatch.
    		listenersCopy = (Vector)listeners.clone();
    	}
    	for (i = 0; i < listenersCopy.size(); i++) { // Forward the event
    		((ConnectionEventListener)listenersCopy.elementAt(i)).connectionClosed(ev);
    	}
    }

    
    /**
     * A method used for forwarding in the case where the real connection had an
     * error.
     * @param sqle the error
     * 
     */
    public void connectionErrorOccurred(SQLException sqle) {
    	ConnectionEvent ev = new ConnectionEvent(this, sqle);
        int i;
    	Vector listenersCopy;
    	synchronized (this) {
    		if (connection == null) return; // This pooled connection is closed already
    		// Same copy-then-dispatch pattern as connectionClosed.
    		listenersCopy = (Vector)listeners.clone();
    	}
    	for (i = 0; i < listenersCopy.size(); i++) { // Forward the event
    		((ConnectionEventListener)listenersCopy.elementAt(i)).connectionErrorOccurred(ev);
    	}
    }
    
    /**
     * Get access to the inner connection.
     * @return the inner connection.
     */
    final Connection getInnerConnection() {
        // Null once this pooled connection has been closed.
        return connection;
    }
}
