package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The class represents the interface to the distributed transaction system using the X/Open XA Resource
 * Manager API.  A <code>MimXAResource</code> implements the <code>XAResource</code> interface.
 */
public final class MimXAResource
    implements XAResource
{

    /**
    Points to next Xid that is to be fetched from the server. When a request
    has not been sent yet or when the server has reported no new Xids, this
    value is set to 0.
     */
    private int recoverCursor = 0;
    
    /**
     * The recover state sent to the server together with the cursor. It is set
     * to 0 when a scan has ended.
     */
    private int recoverFlags = 0;

    private MimXAConnection xaConnection;

    public MimXAResource(MimXAConnection xaConn) throws SQLException {
        xaConnection = xaConn;
    }
    
    
    /**
     * This method is used by the transaction manager to inform the resource manager to commit
     * the work done on behalf of a transaction branch.
     * @param xid - A global transaction identifier.
     * @param onePhase - If true, the resource manager should use a one-phase commit protocol.
     * @throws XAException When an error occurs, the appropriate XAException is thrown.
     */
    public final void commit(Xid xid, boolean onePhase)
        throws XAException
    {

        // Every XA call locks the inner connection and borrows its default buffer. The buffer is
        // returned in finally, even on failure.
        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;

            try {
                // The onePhase request travels as the TMONEPHASE flag. A two-phase commit sends 0.
                int flags = onePhase ? XAResource.TMONEPHASE : 0;
                rc = buf.xaRequest(6, flags,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                // A communication failure is reported as XAER_RMFAIL.
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            // A server result other than XA_OK, such as a rollback code, is passed on unchanged as
            // the XA error code.
            if (rc != XAResource.XA_OK) {
                throw new XAException(rc);
            }
        }
    }



    /**
     * This method is used by the transaction manager to inform the resource manager that
     * the specified transaction branch has ended.
     * @param xid - A global transaction identifier that is the same as what was used previously 
     *              in a call to start().
     * @param flags - One of TMSUCCESS, TMFAIL, or TMSUSPEND.
     * @throws XAException When an error occurs, the appropriate XAException is thrown.
     */
    public final void end(Xid xid, int flags)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            // Flags are checked before the buffer is taken, so an invalid value never reaches the
            // server.
            if (flags != XAResource.TMSUSPEND
            && flags != XAResource.TMSUCCESS
            && flags != XAResource.TMFAIL)
                throw new XAException(XAException.XAER_INVAL);
            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;

            try {
                rc = buf.xaRequest(4, flags,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            if (rc < 0) {
                throw new XAException(rc);
            }
        }
    }



    /**
     * This method is used by the transaction manager to inform the resource manager to forget about
     * a heuristically completed transaction branch.
     * @param xid - A global transaction identifier.
     * @throws XAException When an error occurs, the appropriate XAException is thrown.
     */
    public final void forget(Xid xid)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;

            try {
                rc = buf.xaRequest(10, 0,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            if (rc < 0) {
                throw new XAException(rc);
            }

        }
    }



    /**
     * This method is used by the transaction manager to
     * obtain the current transaction timeout value set for this
     * <code>XAResource</code> instance.
     * @return The transaction timeout reported by the server
     * @throws XAException When an error occurs, the appropriate XAException is thrown.
     */
    public final int getTransactionTimeout()
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            int timeout = 0;
            MimBuf buf = conn.takeDefaultBuffer();
            IntMap response;

            try {
                try {
                    // Unlike the other calls, a failed request here maps to XAER_RMERR.
                    response = buf.fetchRecordRetry(28);
                } catch (SQLException le) {
                    throw new XAException(XAException.XAER_RMERR);
                }
                // The buffer is returned in finally even when the XAException above is thrown.
                timeout = response.getInt(4);
            } finally {
                conn.returnBuffer(buf);
            }
            return timeout;
        }
    }



    /**
     * This method is used by the transaction manager to compare whether
     * actions associated with an <code>XAResource</code> instance is the
     * same for another instance of <code>XARresource</code>.
     * @param xares - An object that represents an RM
     * @return <code>true</code> if xares is for the same RM as this Resource Manager instance
     *         <code>false</code> otherwise
     */
    public final boolean isSameRM(XAResource xares)
    {
        try {
            MimXAResource x = (MimXAResource)xares;
            // A resource of another class is rejected by the cast. A null argument or a null inner
            // connection surfaces as NullPointerException. Both give false.
            return xaConnection.getInnerConnection().isSameRM(x.xaConnection.getInnerConnection());

        } catch (ClassCastException ce) {
            return false;
        } catch (java.lang.NullPointerException ne) {
            return false;
        }
    }



    /**
     * This method is used by the transaction manager to ask the resource manager to prepare for a transaction commit
     * of the transaction specified in xid.
     * @param xid - A global transaction identifier
     * @return the result code reported by the server
     * @throws XAException
     */
    public final int prepare(Xid xid)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {

            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;
            try {
                rc = buf.xaRequest(5, 0,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            // XA_OK and XA_RDONLY are returned to the caller as the prepare outcome. Any other
            // result, negative or a rollback code, is an error.
            if (rc != XAResource.XA_OK && rc != XAResource.XA_RDONLY) {
                throw new XAException(rc);
            }
            return rc;
        }
    }



    /**
     * This method is used by the transaction manager to obtain a list of prepared transaction
     * branches from resource manager. If one or more transactions are unknown to the Transaction Manager
     * the resource manager normally arranges for external heuristic completion.
     * @param flags - One of TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS, or TMSTARTRSCAN and TMENDRSCAN
     *                together. TMNOFLAGS must be used with no other flags set
     * @return the xids
     * @throws XAException
     */
    public final Xid[] recover(int flags)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {

            if (flags != XAResource.TMSTARTRSCAN
                && flags != XAResource.TMNOFLAGS
                && flags != XAResource.TMENDRSCAN
                && flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
                throw new XAException(XAException.XAER_INVAL);
            }
            // Starting a scan resets the cursor and marks the scan as active with recoverFlags 1.
            if ((flags & XAResource.TMSTARTRSCAN) != 0) {
                recoverCursor = 0;
                recoverFlags = 1;
            } else if (recoverCursor == 0) {
                // The recover has already been done. Cursor is set to 0
                if (recoverFlags == 0) {
                    // TMENDRSCAN has already been called
                    throw new XAException(XAException.XAER_INVAL);
                }
                // This is a new invocation with TMNOFLAGS or TMENDRSCAN.
                // They should be registered and an empty list should be returned.
                if (flags == XAResource.TMENDRSCAN) {
                    recoverCursor = 0;
                    recoverFlags = 0; // TMENDRSCAN has been called
                }
                return new MimXid[0];
            }
            IntMap[] response;
            MimBuf buf  = conn.takeDefaultBuffer();
            
            try {
                response = buf.xaRecover(recoverCursor, recoverFlags);
            } catch (SQLException se) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            int rc = response[0].getInt(3);
            if (rc < 0) {
                throw new XAException(rc);
            }
            // The server supplies the next cursor and state. When it returns cursor 0, later calls
            // return an empty array.
            recoverCursor = response[0].getInt(1);
            recoverFlags = response[0].getInt(4);
            
            IntMap xids = response[1];
            int i = 6;
            // Four ints per xid, starting after index 6. Example: getInt(2) of 14 gives (14 - 5) /
            // 4 = 2 xids, read from ints 7-9 and 11-13.
            MimXid[] result = new MimXid[(xids.getInt(2) - 6 + 1) / 4];
            
            // Copy xid from network stream to an array of xids
            xids.setRowPos(xids.getInt(2) + 1);
            for (int k = 0; k < result.length; k++) {
                result[k] = new MimXid(
                            xids.getInt(i + 1),
                            xids.takeBytes(xids.getInt(i + 2)),
                            xids.takeBytes(xids.getInt(i + 3))
                            );
                // Next Xid
                i += 4;
            }

            // The client should consider the request done...
            if ((flags & XAResource.TMENDRSCAN) != 0) {
                recoverCursor = 0;
                recoverFlags = 0; // TMENDRSCAN has been called
            }
            return result;
        }
    }

    

    /**
     * This method is used by the transaction manager to inform the resource manager to roll back
     * work done on behalf of a transaction branch.
     * @param xid - A global transaction identifier
     * @throws XAException
     */
    public final void rollback(Xid xid)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;

            try {
                rc = buf.xaRequest(7, 0,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            if (rc < 0) {
                throw new XAException(rc);
            }
        }
    }



    /**
     * This method is used by the transaction manager to set the current transaction timeout value for this
     * <code>XAResource</code> instance.
     * @param seconds - The transaction timeout
     * @return <code>true</code> if the value was set properly
     * @throws XAException
     */
    public final boolean setTransactionTimeout(int seconds)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            // Checked before the server is contacted. 0 is accepted.
            if (seconds < 0) {
                throw new XAException(XAException.XAER_INVAL);
            }
            MimBuf buf = conn.takeDefaultBuffer();
            try {
                buf.setConnectionOptions(-1, -1, -1, seconds);
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMERR);
            } finally {
                conn.returnBuffer(buf);
            }
            // Every value that is not rejected reports true.
            return true;
        }
    }



    /**
     * This method is used by the transaction manager to start work on behalf of a transaction branch
     * specified in xid to the resource manager that hosts the resource.
     * @param xid - A global transaction identifier to be associated with the transaction.
     * @param flags - One of TMNOFLAGS, TMJOIN, or TMRESUME.
     * @throws XAException
     */
    public final void start(Xid xid, int flags)
        throws XAException
    {

        Connection conn = xaConnection.getInnerConnection();
        synchronized (conn) {
            int operation;
            // Each accepted flag selects its own request code; any other value, including combined
            // flags, is rejected.
            if (flags == XAResource.TMNOFLAGS) {
                operation = 1;
            } else if (flags == XAResource.TMRESUME) {
                operation = 2;
            } else if (flags == XAResource.TMJOIN) {
                operation = 3;
            } else {
                throw new XAException(XAException.XAER_INVAL);
            }
            MimBuf buf = conn.takeDefaultBuffer();
            int rc = 0;

            try {
                // The original flags are sent along with the selected code.
                rc = buf.xaRequest(operation, flags,
                                      xid.getFormatId(),
                                      xid.getGlobalTransactionId(),
                                      xid.getBranchQualifier());
            } catch (SQLException le) {
                throw new XAException(XAException.XAER_RMFAIL);
            } finally {
                conn.returnBuffer(buf);
            }
            if (rc < 0) {
                throw new XAException(rc);
            }
        }
    }

}
