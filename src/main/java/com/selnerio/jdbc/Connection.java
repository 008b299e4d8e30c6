package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.DriverManager;
import java.sql.Savepoint;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final
class Connection
	implements  WarningHolder, Cloneable, java.sql.Connection
{
    /**
     * True while the channel to the server is open.
     */
    boolean chanOpen = false;
    boolean open = true;
    /** Set when the application closes a pooled handle whose session the pool keeps. */
    private boolean handleClosed = false;
    private ConnectionListener  closeListener = null;
    
	private String url = null;
    private String protocol="";
    private String serverName="";
    private String port="";
    private String database="";
    private String userName="";
    private String password=null;
    private boolean bigEndian=true;
    /** Communications interface */
    public Transport chan;
    /**
     * Indicates if the session settings need to be
     * sent next time execution takes place
     */
    private boolean settingsDirty = false;
    /**
     * Last settings sent over to the server.
     */
    int lastSentAutoCommit = -1;
    private int lastSentReadOnly = -1;
    private int lastSentIsolation = -1;
    /* Session settings
     *
     */
    int autoCommitMode = -1;
    private int readOnlyMode = 0;
    private int isolationLevel = 7;
    private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;

    private java.sql.SQLWarning warnings = null;
    private Object metaData = null;

    private int serverVersion;
    private int serverFlags;
    public int userId;
    public MimBuf dbgBuf=null;
    private MimBuf errorBuf;
    MimBuf controlBuf=null;
    private MimBuf cancelBuf = null;
    private Statistics statistics = new Statistics();
    long transactionId=Long.MIN_VALUE;
    
    /**
     * Transaction has been started
     */
    boolean transactionActive;

	/**
	 * Set when a transaction is pending and needs an explicit
	 * commit or rollback.
	 */
	boolean transactionPending=false;
    
    Hashtable cursorsByName;

    /* Connection state: 1 ready, 2 sending, 3 sent, 4 reading,
     * 5 cancel requested, 6 cancel sent.
     */
    private int state=1;
    private Integer stateLock = new Integer(1);
    private StatementContext currentExecution=null;
    private boolean useFixedDate = false;
    private String fixedDateString="";
    protected BufferAllocator allocator;
    private PendingParams pendingParams = null;
    /**
     * The default size for packets sent by the driver
     */
    int bufferSize=64500;
    int explainMode;
    private int sessionMode=0;
    public static final int EXPLAIN_NONE   = 0;
    public static final int EXPLAIN_XML  = 1;

    private boolean interrupted=false;
    private boolean inTimeout=false;
    private int validationTimeout=0;

    private Statistics lastStatistics=null;
    
    /**
     * Lazily created string table.
     */
    private Object stringTable = null;

    Map typeMap;

    /* Registry of statement contexts.
     */
    private RefTable registry = null;

    /* Key of the registry currently tied to the connection.
     */
    int registryKey = 0;

    private String versionString=null;

    /* Statements with a pending close.
     */
    IntStack pendingCloses = new IntStack(this);

    /*
     * Statements with a pending free.
     */
    IntStack pendingFrees = new IntStack(this);

    IdNameMap typeNames = new IdNameMap(this);

    private Hashtable openResultSets;

    private boolean fastPathDisabled = false;
    /**
     * The callback hashmap stores callbacks that have been
     * registered.
     */
    private Map callbacks;

    private MimBuf[] bufferPool = new MimBuf[10];

    public final boolean isSameRM(Connection c)
    {
        // Compares the values after any server redirect, since the handshake may overwrite
        // database, server and port.
        if(protocol.equals(c.protocol) && 
           database.equals(c.database) &&
           serverName.equals(c.serverName) &&
           port.equals(c.port))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /* Returns the userId 
     */
    public final int getUserId()
    {
        return userId;
    }
    
    /**
     * Returns a reference to the client statistics.
     */
    public final Statistics getClientStatistics()
    {
    	return statistics;
    }
    /**
     * Returns the statistics gathered since the previous call
     */
    public final synchronized Statistics getStatistics()
        throws java.sql.SQLException
    {
        Statistics current=statistics.snapshot(this);
        try
        {
	        if(lastStatistics == null)
	        {
	            return current;
	        }
	        else
	        {
	            return Statistics.difference(current, lastStatistics);
	        }
        }
        finally
        {
            // Always stored as the new baseline, so the next call returns only what happened after
            // this one. The first call returns the full totals.
            lastStatistics=current;
        }
    }

    /**
     * Used to get statistical and diagnostics data
     *
     * @param codes an array of codes of the requested properties
     *
     * @return an array holding the values of the specific properties
     *
     */
    public final Object [] getPerf(int []codes)
        throws java.sql.SQLException
    {
        MimBuf buf = this.takeDefaultBuffer();
        
        try
        {
            return buf.readResultRow(codes);
        }
        finally
        {
            returnBuffer(buf);
        }
    }
    
    final void setCloseListener(boolean testing, ConnectionListener l)
    {
        // With a listener set, close() notifies it instead of shutting the session down.
        closeListener=l;
    }
    
    private void resetSession()
        throws java.sql.SQLException
    {
        // Must come first: setAutoCommit, setReadOnly and commit all call ensureOpen.
        open = true;
        handleClosed = false;
        // Right after login no transaction is active, so the commit inside returns at once. Below
        // protocol 80 the mode is still -1, so 90 is set and marked dirty.
        setAutoCommit(true);
        setReadOnly(false);
        clearWarnings();
        statistics.reset();
        cursorsByName = new Hashtable();
    }
    
    final synchronized Connection reincarnate()
        throws java.sql.SQLException
    {
		Connection nc;
        try
        {
            // Object.clone is shallow. nc shares this object's channel, bufferPool array, pending
            // stacks and buffers, so the buffers below are pointed at nc.
            nc = (Connection) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw SelnerioErrors.createException(-22046,
             						"reincarnate(), clone()");
        }

        /* Bring the new connection up to a reasonable, clean state.
         */
        if(dbgBuf!=null)
        {
            dbgBuf.setConnection(nc);
        }
        if(errorBuf != null)
        {
            errorBuf.setConnection(nc);
        }
        if(controlBuf != null)
        {
            controlBuf.setConnection(nc);
        }
        if (cancelBuf != null)
        {
            cancelBuf.setConnection(nc);
        }
        for(int i = 0; i < bufferPool.length; i++)
        {
            if(bufferPool[i] != null)
            {
                bufferPool[i].setConnection(nc);
            }
        }
        // Only this object's fields are cleared. nc keeps its own copy of the channel reference,
        // and this object now reports closed.
        clearState();
        nc.endSession();
		// A null user means no login codes are sent, and "" clears the fixed date.
		nc.login(password, null, null, 0, "", null, null);

        nc.resetSession();
        // Pending closes and frees of the old session are dropped, not sent.
        nc.clearPending();
        return nc;
    }

    /* Sends the login request and optionally enters an admin role.
    * See also Connection.reincarnate().
    */
    private void
    login(String password, 
		  String _user, 
		  String _pwd,
		  int chkdigits, 
		  String cdate,
		  String adminRole, String adminPassword)
		 throws java.sql.SQLException
    {
        Date d;
        long selnerioTime;
		int selnerioDate = 0, randomnum = -1, passCode = 0;
		
		// Only a reincarnated session passes login codes. Both strings must parse as decimal ints
		// or Integer.parseInt throws NumberFormatException. Otherwise randomnum stays -1 and
		// passCode and selnerioDate stay 0.
		if(_user != null)
		{
			/* Session setup for a reincarnated connection.
		     */
			if(_pwd == null)
			{
				throw SelnerioErrors.createException(-22011);
			}
			randomnum = Integer.parseInt(_user);
			passCode = Integer.parseInt(_pwd);
		
			d = new Date();        /* Get the system time.  */
	        
	        selnerioTime = d.getTime();
	        /* Minutes relative to a fixed offset, in units of ten minutes. */
	        selnerioDate = ((int)(selnerioTime / 60000L) - 15171560) / 10;
        }
        MimBuf tmpmbuf = takeDefaultBuffer();

        try
        {
			IntMap ircv;
			// Below protocol 80 only a connect request is sent. From 80 on, the login also carries
			// isolation and autocommit, so they are recorded as already sent and
			// performBufferedActions will not send them again.
			if(serverVersion < 80)
			{
				ircv = tmpmbuf.buildPrepareRequest(randomnum, 
						passCode,
						selnerioDate,
						1,
						chkdigits, 
						userName,
						password,
						cdate == null?"":cdate);
			}
			else
			{
				// 90 is the autocommit-on mode and 88 is manual commit, matching setAutoCommit.
				autoCommitMode = 90;
				ircv = tmpmbuf.buildSetRequest(randomnum,
						passCode,
						selnerioDate,
						1,
						isolationLevel, autoCommitMode, 
						chkdigits,cdate==null?"":cdate,
						userName, password);
				lastSentIsolation = isolationLevel;
				lastSentAutoCommit = autoCommitMode;
			}
			
            userId = ircv.getInt(2);
            
			// From protocol 65 the error text is fetched by checkError. Older servers return error
			// rows that throwServerErrors turns into a chain with SQLSTATE 08004.
			if(this.serverVersion>= 65)
			{
				checkError(ircv.getInt(1), null);
			}
			else
			{
	            throwServerErrors(ircv.getInt(1),"08004");
			}
        }
        finally
        {
            returnBuffer(tmpmbuf);
        }
        /* Derive the fixed date (yyyy-mm-dd) from the compatibility date.
         */
        if(cdate!= null && cdate.length()>7)
        {
            // Takes characters 0-3, 4-5 and 6-7, so "YYYYMMDD..." becomes "YYYY-MM-DD". At least 8
            // characters are required; anything shorter clears the fixed date.
            fixedDateString = cdate.substring(0,4)+"-"+
            cdate.substring(4,6)+"-"+
            cdate.substring(6,8);
        }
        else
        {
            fixedDateString = "";
            useFixedDate = false;
        }
		
		if(adminRole != null && adminPassword != null)
		{
		    java.sql.Statement s = createStatement();
		    try
			{
				// Single quotes are doubled so the role name and password stay inside their SQL
				// string literals.
				s.executeUpdate("enter '"+adminRole.replace("'", "''")+"' using '"
						+adminPassword.replace("'", "''")+"'");
				return;
			}
			catch(java.sql.SQLException sqle)
		    {
				// -14006 from the enter statement is reported as -22101; any other failure is
				// rethrown unchanged.
				if(sqle.getErrorCode() == -14006)
				{
					throw SelnerioErrors.createException(-22101);
				}
				throw sqle;
		    }
		}
    }    

    Connection(String protocol, String serverName, String port,
               String database, String userName, 
               String password, String cdate,
		       String adminRole, String adminPassword)
    throws java.sql.SQLException
    {
        this(null, protocol, serverName, port,
                database, userName, password, null, null, cdate,
		        adminRole, adminPassword);

        // The delegated constructor does not store the password, so it is kept here for
        // reincarnate, which logs in again with it.
        this.password = password;
    }
    
    /**
     * @param url       JDBC URL, also used in error messages
     * @param protocol  Protocol; "" or "tcp" for a socket
     * @param serverName Host to connect to
     * @param port      Port number or service
     * @param dbname    Database name
     * @param userName  User name sent at login
     * @param password  Password sent at login
     * @param dummy     Login code of a reincarnated session, or null
     * @param disc      Second login code of a reincarnated session
     * @param cdate     Compatibility date
     * @param adminRole Role to enter after login, or null
     * @param adminPassword Password of the role
     * 
     * @exception SQLException
     */
    Connection( String url,
                       String protocol, String serverName, String port, String dbname,
                       String userName, 
                       String password, String dummy,
                       String disc,
                       String cdate, String adminRole, String adminPassword)
    throws java.sql.SQLException
    {
        // An empty database name is rejected with the URL in the message. A null name
        // throws NullPointerException here.
        if(dbname.equals(""))
        {
            throw SelnerioErrors.createException(-22091,url);
        }
		this.url = url;
        this.protocol = protocol;
        this.serverName = serverName;
        this.port = port;
        this.database = dbname;
        this.userName = userName;
        transactionActive =false;
        
        /* Create the memory management object.
         */
        allocator = new BufferPool();

		if(cdate == null)
		{
			cdate ="";
		}
		int chkdigits;
		// A 16-character compatibility date, or a 14-character one padded with "00" to 16, turns
		// on the fixed date. Any other length is dropped, with chkdigits 0.
		if(cdate.length() == 16)
		{
			chkdigits = 797590120;
			useFixedDate=true;
		}
		else if (cdate.length() == 14)
		{
			cdate = cdate+"00";
			chkdigits = 797590129;
			useFixedDate=true;
		}
		else
		{
			chkdigits = 0;
			cdate = "";
			useFixedDate=false;
		}
        try
        {
            try
            {
                int retry;
                boolean firstTry = true;
                // At most 10 handshakes. The first-try error codes add retry back, so they never
                // use up an attempt; a redirect does. If every attempt redirects, retry reaches 0
                // and -22010 is thrown.
                for(retry = 10; retry > 0; retry--)
                {
                    chan = Transport.openConnection(protocol,this.serverName,this.port,
                            this.database, 0);
                    chanOpen = true;
				
                    MimBuf tmpmbuf = takeDefaultBuffer();
                
                    try
                    {
                        IntMap ir;
					
                        try
                        {
                            ir = tmpmbuf.buildConnectRequest(1, this.database,
								firstTry);
                        }
                        catch (Throwable e)
                        {
                            throw SelnerioErrors.createException(-22019,
                                    this.database, this.serverName, this.port, e);
                        }
                        ir.getInt(2);
                        ir.getInt(3);
                        // A handshake reply must carry -32 in slot 2; anything else is not treated
                        // as a server reply.
                        if(ir.getInt(2) != -32 )
                        {
                            throw SelnerioErrors.createException(-22007);
                        }
                    
                        /* Check for correlating versions.  */
					    int maxProtVersion = ir.getInt(5);
					    int minProtVersion = ir.getInt(4);
					    // The driver speaks protocols 35 to 81 and the server's range must overlap
					    // it. A server range of 20..30 gives -22008, because its minimum is below
					    // 35; a range of 85..90 gives -22079.
					    if(35 > maxProtVersion || 81 < minProtVersion)
					    {
						    String[] args =
						    new String[]{"version 3.40",
							    this.database, this.serverName, this.port,
							    "(35..81) vs ("+minProtVersion+".."+maxProtVersion+")"};
						    if(35 > minProtVersion)
						    {
							    throw SelnerioErrors.createException(-22008, args);
						    }
						    else
						    {
							    throw SelnerioErrors.createException(-22079, args);
						    }
					    }
                        // The negotiated protocol is the lower of 81 and the server maximum: a
                        // server maximum of 90 gives 81, and 70 gives 70. All later version checks
                        // (32, 37, 40, 65, 80) compare against this value.
                        serverVersion = Math.min(81, maxProtVersion);

					    int errCode = ir.getInt(3);
					    // These codes get a single reconnect, with firstTry false passed to the
					    // handshake. retry++ cancels the loop decrement, so this reconnect is
					    // free.
					    if(firstTry && (errCode == -18500 || errCode == -18501 ||
					                    errCode == -21191 || errCode == -18901))
					    {
						    firstTry = false;
						    closeChannel(false);
						    retry++;
						    continue;
					    }
					    else if(errCode == -18513)
					    {
						    /*
						     * The server has told us it wants to use another configuration,
						     * retry. The redirection connect string is
						     * DBNAME, HOST, PORT and TPROT
						     */
						    ir.setRowPos(11);
						    // Redirect strings come in the order database, server, port,
						    // transport. An empty string keeps the current value. The new server and
						    // port also change what isSameRM compares.
						    String n;
						    if((n = ir.readNulltermStr()).length()>0)
						    {/* server tells us to connect to another database */
							    this.database = n;
						    }
						    if((n = ir.readNulltermStr()).length()>0)
						    {/* server tells us to connect to another server */
							    this.serverName = n;
						    }
						    if((n = ir.readNulltermStr()).length()>0)
						    {/* server tells us to use another port */
							    this.port = n;
						    }
						    // Only tcp is accepted as transport, compared case-insensitively. An
						    // empty transport is allowed.
						    if((n = ir.readNulltermStr()).length()>0 && !n.toLowerCase().equals("tcp"))
						    {/* only tcp is supported */
							    throw SelnerioErrors.createException(-22009, n);
						    }
						    // No retry++ here, so each redirect counts toward the 10 attempts.
						    closeChannel(false);
						    continue;
					    }
					    else if(errCode < 0)
					    {
						    // Only -18901 names the server in the message.
						    if(errCode == -18901)
						    {
							    throw SelnerioErrors.createException(
								    errCode, this.database, this.serverName);
						    }
						    else
						    {
							    throw SelnerioErrors.createException(
								    errCode, this.database);
						    }
					    }
					    else
					    {
						    bigEndian = (ir.getInt(7) > 0);
						    serverFlags = ir.getInt(6);
						    if(serverVersion < 80)
						    {
							    // Servers below protocol 80 get isolation level 8 instead of the
							    // default 7.
							    isolationLevel = 8;
						    }
						    tmpmbuf.setBigEndian(bigEndian);
					    }
                    }
                    finally
                    {
                        returnBuffer(tmpmbuf);
                    }
                    break;
                }
                if(retry == 0)
                {
                    throw SelnerioErrors.createException(-22010);
                }
            
                /* Prepare for normal execution.
                 */
                errorBuf = newMimBuf(1200);
                // errorBuf is created only after the handshake, so newMimBuf passes it the
                // negotiated bigEndian flag. login needs it for error descriptions.
                login(password, dummy, disc, chkdigits, cdate, adminRole, adminPassword);
                controlBuf = newMimBuf(256);
            }
            finally
            {
                // Runs on success too. The connection reads as closed until resetSession sets open
                // again; if login fails, it stays closed.
                open = false;
            }
            // Outside the inner finally, because resetSession must set open again before its
            // setters call ensureOpen.
            resetSession();  /* Set autoCommit, read only mode, warnings, etc */
        }
        catch (java.sql.SQLException e)
        {
            // Any failure during construction closes the channel before rethrowing, so no
            // half-built connection keeps a socket.
            closeChannel(true);
            throw e;
        }
    }
    

    
    private void endSession()
        throws java.sql.SQLException
    {
        MimBuf tmpmbuf = takeDefaultBuffer();      
        try
        {
            tmpmbuf.endSession();
        }
        finally
        {
            returnBuffer(tmpmbuf);
        }
    }
    /**
     * Returns the string table of this connection,
     * creating it on first use.
     */
    final synchronized StringTable getStringTable()
        throws java.sql.SQLException
    {
        if(stringTable == null)
        {
            stringTable = new StringTable(this);
        }
        return (StringTable) stringTable;
    }
    final boolean isStandalone()
    {
        return (!isMicro() && !isAuto());
    }
    private void clearState()
    {
        open = false;
        closeListener = null;
        chan=null;
        chanOpen = false;
        metaData = null;
        registryKey=0;
        warnings=null;
    	cursorsByName=null;
    	currentExecution=null;
    }
    /**
     * Frees all resources associated with this connection object.
     */
    final synchronized void shutdown()
        throws java.sql.SQLException
    {
        // The end-of-session request needs the channel, so it must precede closeChannel. A channel
        // already lost to a failure has no session left to end.
        if(chanOpen)
        {
            endSession();
        }
        closeChannel(true);
        // Statistics are printed only when a DriverManager log writer is set.
        if (DriverManager.getLogWriter() != null)
        {
            DriverManager.println(statistics.toString());
        }
        clearState();
    }

    public final synchronized void clearWarnings()
        throws java.sql.SQLException
    {
        warnings = null;
    }
    
    public final synchronized void close()
        throws java.sql.SQLException
    {
        // Makes close idempotent; a second call does nothing.
        if(open == false || handleClosed)
        {
            return;
        }
        if(closeListener == null)
        {
            shutdown();
        }
        else
        {
            handleClosed = true;
            closeListener.connectionClosed();
        }
    }
    
    public final synchronized void commit()
        throws java.sql.SQLException
    {
        ensureOpen();
        // Nothing to commit when no transaction was ever started.
        if( !transactionActive )
        {
            return;
        }
        
        // In autocommit (mode 90) a commit is sent only after startTransaction marked one pending.
        if( autoCommitMode != 88 &&
           !transactionPending )
        {
            /* No need to keep sending commit in autocommit.
             */
            return;
        }
        
        // Open result sets are invalidated before the transaction ends.
        if (openResultSets != null) {
        	closeOpenResultSets();
        }
        MimBuf tmpmbuf = takeDefaultBuffer();
        
        try
        {
            // 0 here and 1 in rollback are the only arguments passed to endTransaction.
            tmpmbuf.endTransaction(0);
        }
        finally
        {
            returnBuffer(tmpmbuf);
        }
        
        // Counts completed commits and rollbacks, starting from Long.MIN_VALUE.
        ++transactionId;
        transactionPending = false;
    }
    
    public final java.sql.Statement createStatement()
        throws java.sql.SQLException
    {
        ensureOpen();
        
        return new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY,
                java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public final synchronized boolean
    getAutoCommit()
    throws java.sql.SQLException    {
        ensureOpen();
        // Reports false while a startTransaction transaction is pending, even though the mode is
        // still 90.
        return (autoCommitMode == 90 &&
            (!transactionActive || !transactionPending));
    }
	
	public final String getCatalog()
	throws java.sql.SQLException
	{
		ensureOpen();
		return null;
	}
    
    public final synchronized java.sql.DatabaseMetaData getMetaData()
        throws java.sql.SQLException
    {
        ensureOpen();
        
        if (metaData == null)
        {
            metaData = new DatabaseMetaData(this);
        }
        return (java.sql.DatabaseMetaData) metaData;
    }
    
    public final synchronized int getTransactionIsolation()
        throws java.sql.SQLException
    {
        ensureOpen();
        return SelnerioErrors.toJdbcIsolation(isolationLevel);
    }
    public final synchronized java.sql.SQLWarning getWarnings()
        throws java.sql.SQLException
    {
        return warnings;
    }
    public final synchronized boolean isClosed()
    throws java.sql.SQLException    {
        // Closed as soon as either flag drops, so closeChannel alone makes the connection closed. A
        // pooled handle is closed once the application closes it.
        return !open || !chanOpen || handleClosed;
    }
    public final synchronized boolean isReadOnly()
        throws java.sql.SQLException
    {
        ensureOpen();
        // 31 is the read-only mode and 0 is read-write, as written by setReadOnly.
        return (readOnlyMode == 31);
    }
    public final synchronized String
    nativeSQL(String sql)
    throws java.sql.SQLException    {
        ensureOpen();
        String nSql = "";
        boolean isSuccess;
        int len = sql.length();
        do
        {
            isSuccess = true;
            MimBuf tmpmbuf = takeDefaultBuffer();
            try
            {
                IntMap im = tmpmbuf.createHeader();
                // The header size is 4 ints plus enough ints for the SQL text. Latin-1 takes one
                // byte per char: 10 chars give 4+(9/4)+1 = 7 ints, so 12 bytes of text space.
                // NCHAR takes up to 3 bytes per char: 10 chars give 4+(29/4)+1 = 12 ints, so 32
                // bytes.
                if(this.serverVersion < 65)
				{
					im.initHeader(4+(sql.length()-1)/4+1,
						4);
					im.setInt(4,sql.length());
					im.setRowPos(5);
					im.appendString(sql);
				}
				else
				{
					im.initHeader(4+(3*sql.length()-1)/4+1,
						4);
					im.setInt(4,sql.length());
					im.setRowPos(5);
					im.appendNchar(sql);
				}
                try
                {
					IntMap internal;
					if(this.serverVersion < 65)
					{
						internal = tmpmbuf.fetchRecord(27);
					}
					else
					{
						internal = tmpmbuf.fetchRecord(30);
					}
                    internal.setRowPos(5);
                    nSql = internal.readStrLatin1orNcharChars(
						internal.getInt(4));
                }
				catch(java.sql.SQLException e)
				{
					// -12301 repeats the whole request with a new buffer, with no limit on
					// attempts. Any other error is thrown.
					if(e.getErrorCode() == -12301)
					{
						isSuccess = false;
					}
					else
					{
						throw e;
					}
				}
            }
            finally
            {
                returnBuffer(tmpmbuf);
            }
        }
        while(!isSuccess);
        return nSql;
    }
	public final synchronized java.sql.CallableStatement
	prepareCall(String sql)
	throws java.sql.SQLException	{
		ensureOpen();
		char [] chars = sql.toCharArray();
		// Session mode goes in bit 6, so mode 0 or 1 becomes 0 or 64.
		return new CallableStatement(this, chars, chars.length, getSessionMode()<<6, 
			java.sql.ResultSet.TYPE_FORWARD_ONLY, 
			java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
	}
    public final synchronized java.sql.PreparedStatement
    prepareStatement(String sql)
    throws java.sql.SQLException    {
        ensureOpen();
        
        char [] chars = sql.toCharArray();
        return new PreparedStatement(this, chars, chars.length, getSessionMode()<<6,
                java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }
    
    public final synchronized void rollback()
        throws java.sql.SQLException
    {
        ensureOpen();
        
        if( !transactionActive )
        {
            return;
        }
        
        if( autoCommitMode != 88 &&
           !transactionPending )
        {
            /* No need to keep sending rollback in autocommit.
             */
            return;
        }
		/* Clear statements
		 */
		if(openResultSets != null)
		{
			closeOpenResultSets();
		}
		
        MimBuf tmpmbuf = takeDefaultBuffer();
        try
        {
            tmpmbuf.endTransaction(1);
        }
        finally
        {
            returnBuffer(tmpmbuf);
        }
        
        ++transactionId;
        transactionPending = false;
    }
    
    public final synchronized void setAutoCommit(boolean doAutoCommit)
    throws java.sql.SQLException    {
        ensureOpen();
        if( doAutoCommit )
        {
			// Both directions commit first, so changing the mode ends any pending work. The new
			// mode is only recorded here and is sent before the next execution.
			commit();
            if( autoCommitMode != 90)
            {
                setAutoCommitMode(90);
            }
        }
        else
        {
            commit();
            if( autoCommitMode != 88)
            {
                setAutoCommitMode(88);
            }
        }
    }

    private final void setAutoCommitMode(int newMode)
    {
        // Checked only when assertions are enabled; setAutoCommit guards against setting the same
        // mode.
        assert (newMode == 90 || newMode == 88);
        assert (autoCommitMode != newMode);

        autoCommitMode = newMode;
        settingsDirty = true;
        return;
    }

    public final synchronized void setCatalog(String catalog)
        throws java.sql.SQLException
    {
        ensureOpen();
    }
    public final synchronized void setReadOnly(boolean isReadOnly)
        throws java.sql.SQLException
    {
        ensureOpen();
        // Not sent now; performBufferedActions sends it before the next execution.
        readOnlyMode = isReadOnly?31:0;
        settingsDirty = true;
    }
    public final synchronized void
    setTransactionIsolation(int level)
    throws java.sql.SQLException    {
        ensureOpen();
        isolationLevel = SelnerioErrors.toServerIsolation(level);
        settingsDirty = true;
    }
	public final void addWarning(java.sql.SQLWarning s)
	{
		if(warnings == null)
		{
			warnings=s;
		}
		else
		{
			// setNextWarning appends to the end of the chain, so warnings keep their order.
			warnings.setNextWarning(s);
		}
	}
	public final MimBuf newMimBuf(int size)
	{
		return new MimBuf(this,size, bigEndian);
	}
	final void execute(MimBuf tmpbuf, 
	        StatementContext stmtContext, 
	        int byteCount, 
			int execType)
		throws java.sql.SQLException
	{
		ensureOpen();
	    beginExecution(stmtContext);
		IntMap header = tmpbuf.getHeaderMap();
	    sendPacket(stmtContext,header,byteCount, null,0,execType);
	    finishSend(stmtContext);
	    int received = readResponse(stmtContext,header,0);
		// An execType of -32 needs at least 20 bytes of reply. After 12 bytes, up to 8 more are
		// read.
		if(execType == -32 && received < 20)
		{
			received +=readBytes(stmtContext,header.getPayload(),received,20-received);
		}
	    resetState(stmtContext);
	    // byteCount is the number of bytes sent, because sendPacket writes that many.
	    statistics.addBytes(byteCount,received);
	}
	/**
	 * Leaves the state as reading, with at most maxResponseSize bytes consumed. The caller must
	 * read the rest and then call endExecution.
	 */
	final void executeSimple(MimBuf tmpbuf, StatementContext stmtContext, 
	        int byteCount, int maxResponseSize, int execType)
	    throws java.sql.SQLException
	{
		IntMap header = tmpbuf.getHeaderMap();
	    this.beginExecution(stmtContext);
		sendPacket(stmtContext,header,byteCount, null,0,execType);
	    finishSend(stmtContext);
		int received =readResponse(stmtContext,header,maxResponseSize);
	    statistics.addBytes(byteCount, received);
		return;
	}
	final void endExecution(StatementContext stmtContext)
		throws java.sql.SQLException
	{
		this.resetState(stmtContext);
	}
	/**
	 * Begins execution based upon stmtContext
	 */
	private void beginExecution(StatementContext stmtContext)
		throws java.sql.SQLException
	{
		synchronized(stateLock)
		{
			if(pendingParams != null)
			{
				pendingParams.saveToBuffer();
				pendingParams = null;
			}
	
	        // If an earlier execution is still unfinished, its reply is drained into controlBuf
	        // and discarded, so the new request starts from state 1. Buffered settings are then
	        // sent before the new request.
	        if(state != 1)
	        {
	            readResponse(stmtContext, controlBuf.getHeaderMap(), 0);
	            resetState(stmtContext);
	        }
	        
	        /* At this point, state is ready.
	         */
			performBufferedActions();
	
	        currentExecution = stmtContext;
	        state=2;
	        // Cleared for each execution, so an old timeout cannot turn a later -16229 into an
	        // interrupted error.
	        interrupted=false;
		}
	}

	private void finishSend(StatementContext stmtContext)
		throws java.sql.SQLException
	{
		synchronized(stateLock)
		{
	        try
	        {
				chan.flush();
	        }
	        catch (java.sql.SQLException e)
	        {
	            channelFailed(e);
	            throw e;
	        }
	
	        // A cancel asked for while still sending (state 5) is sent only now, because cancel()
	        // writes only in state 3.
	        if(state == 5)
	        {
	            state=3;
	            cancelFor(stmtContext);
	        }
	        else
	        {
	            state=3;
	        }
		}
	}

	/**
	 * Sends an execute or init command
	 */
	private void sendPacket(StatementContext st, IntMap header, 
	        int byteCount, InputStream stream, int streamLength,
			int execType)
	    throws java.sql.SQLException
	{
	    // Slot 1 holds the total length, including any streamed bytes; slot 2 holds the request
	    // type.
	    header.setInt(1, byteCount+streamLength);
		header.setInt(2,execType);
	    byte []tp = header.getPayload();
	    
	    try
	    {
	        if(streamLength > 0)
	        {
	            chan.writeFromStream(tp,0, byteCount,
	                    stream, 
	                    streamLength);
	        }
	        else
	        {
	            chan.write(tp, 0, byteCount);
	        }
	        
	    }
	    catch (java.sql.SQLException e)
	    {
	        channelFailed(e);
	        throw e;
	    }
	}
	final void setPendingParams(PendingParams pp)
	    throws java.sql.SQLException
	{
	    pendingParams = pp;
	}

	/**
	 * Reads the response from the server socket and 
	 * returns the total size of the buffer received.
	 */
	private int
	readResponse(StatementContext stmtContext,IntMap header,int maxReceive)
		throws java.sql.SQLException
	{
	    int curLength=0;
        int packLength=4;
        byte []payload = header.getPayload();
	    int bufLength = payload.length;
	    int readLimit = bufLength;
	    boolean firstTime=true;
	    boolean doneReadingSize = false;
		int timeout=0;
	    if(stmtContext != null)
	    {
	        // Statement timeouts are in seconds and the channel takes milliseconds. Without one,
	        // the isValid timeout (already in milliseconds) applies; 0 means no read timeout.
	        timeout = stmtContext.getTimeout()*1000;
	    }
		if(timeout == 0)
		{
			timeout = validationTimeout;
		}
		if(timeout >0)
		{
	        setReadTimeout(timeout);
		}
		if(maxReceive > 0)
		{
			readLimit=Math.min(bufLength,maxReceive);
		}
		
	    // Reads until the declared packet length has arrived, at least the 4-byte length word.
	    // With maxReceive > 0, reading stops after maxReceive bytes and the rest stays on the
	    // socket.
	    while(curLength<packLength && (curLength < maxReceive || maxReceive == 0))
	    {
	        int bytesRead = this.readBytes(stmtContext,payload,curLength,
	                maxReceive==0?readLimit-curLength:maxReceive-curLength);
	        if(firstTime)
	        {
	            synchronized(stateLock)
	            {
	                state=4;
	            }
			// The timeout covers only waiting for the first bytes and is switched off once any
			// data arrives.
			if(timeout !=0)
			{
				setReadTimeout(0);
			}
				firstTime=false;
	        }
	
	        if(bytesRead<0)
	        {
	            throw SelnerioErrors.createException(-22015);
	        }
	        curLength+=bytesRead;
	        if( !doneReadingSize && curLength >= 4 )
	        {
	            packLength = header.getInt(1);
				// A declared length beyond the buffer is an error: a 1200-byte buffer with
				// packLength 1500 throws -22046. With maxReceive set, only maxReceive is checked
				// against the buffer.
				if((maxReceive== 0 && packLength>bufLength)||
					(maxReceive > 0 && maxReceive > bufLength))
				{
					throw SelnerioErrors.createException(-22046,
							"Connection.readFromServer "+
							"(packLen="+packLength+", "+
							"curLen="+curLength+", "+
							"bufLen="+bufLength+", "+
							"maxReceive="+maxReceive+")");
				}
	            doneReadingSize = true;
	        }
	    }
	        
	    // Returns the length declared by the server, not the bytes actually read.
	    return packLength;
	}
	final int readBytes(StatementContext st,byte [] b, int startPos, int maxBytes)
		throws java.sql.SQLException
	{
	    int readValue=0;
	    try
	    {
			readValue = chan.read(b, startPos, maxBytes);
			// The end of the stream is the server gone; every reader of the channel stops here.
			if(readValue < 0)
			{
				throw SelnerioErrors.createException(-22015);
			}
	    }
	    catch (InterruptedIOException e)
	    {
	        // A read timeout cancels the statement's execution. During ping (inTimeout) with
	        // nothing read it throws at once; otherwise the partial count, possibly 0, is returned
	        // and the caller keeps reading.
	        if(st != null)
	        {
	            cancelFor(st);
	        }
	        setReadTimeout(0); /* Turn the interval timer off */
			interrupted=true;
			if(inTimeout && e.bytesTransferred == 0)
			{
				throw SelnerioErrors.createException(-16229);
			}
			else
			{
				readValue = e.bytesTransferred;
			}
	    }
	    catch (java.sql.SQLException e)
	    {
	        // Codes -21999 through -21000, a failed read and the end of the stream close the channel
	        // before the exception propagates.
	        if(e.getErrorCode() >= -21999 && e.getErrorCode() <= -21000
	                || e.getErrorCode() == -22014 || e.getErrorCode() == -22015)
	        {
	            channelFailed(e);
	        }
	        throw e;
	    }
	    return readValue;
	}
	
	private void resetState(StatementContext stmtContext)
		throws java.sql.SQLException
	{
		if(stmtContext != null)
		{
	        setReadTimeout(0);
		}
	    synchronized(stateLock)
	    {
	        state=1;
	        // currentExecution is kept, but state 1 makes a later cancel for it a no-op.
	        currentExecution=stmtContext;
	    }
	}

	/*
	 * Always generates exception if the socket is broken.
	 */
	
    final void skipServerData(long length)
        throws java.sql.SQLException
    {
        int skipValue=0;
        int totalSkip=0;
        long remaining=length;
        // At most 999 skip calls. If skip keeps returning 0, the loop ends and -22046 is thrown.
        // Skipped bytes are counted in the statistics before that check.
        int retry=1000;
        
        try
        {
            while ((remaining>0L) && (--retry > 0))
            {
                skipValue = (int) chan.skip(remaining);
                totalSkip += skipValue;
                remaining-=skipValue;
            }
            statistics.addBytes(0,totalSkip);
            if(retry <= 0)
            {
                throw SelnerioErrors.createException(-22046,"skpSrv");
            }
            return;
        }
        catch (java.sql.SQLException e)
        {
            channelFailed(e);
            throw e;
        }
    }
	
	/***
	 * Sets the read timeout of the channel.
	 * @param timeout
	 * @throws java.sql.SQLException
	 */
	private void setReadTimeout(int timeout)
	    throws java.sql.SQLException
	{
	    chan.setTimeout(timeout);
	}
	/**
	 * Performs any buffered actions
	 */
    public final void performBufferedActions()
    throws java.sql.SQLException    {
        // Micro and Auto servers never get session options, but the dirty flag is still cleared.
        if(settingsDirty == true &&
           !isMicro() && !isAuto())
        {
            if(isolationLevel != lastSentIsolation ||
               readOnlyMode != lastSentReadOnly ||
               autoCommitMode != lastSentAutoCommit)
            {
                settingsDirty=false;
				// -1 marks an unchanged field. If only isolation changed, the call is (level, -1,
				// -1, -1).
				controlBuf.setConnectionOptions(isolationLevel==lastSentIsolation?-1:isolationLevel,
					readOnlyMode==lastSentReadOnly?-1:readOnlyMode,
					autoCommitMode==lastSentAutoCommit?-1:autoCommitMode,
					-1);
                lastSentIsolation = isolationLevel;
                lastSentReadOnly = readOnlyMode;
                lastSentAutoCommit = autoCommitMode;
            }
        }
        settingsDirty=false;
    }

    final String getUrl()
    {
    	return url;
    }
    final void ping(int timeout, int mode)
        throws java.sql.SQLException
    {
        // Makes a timed-out read with no data throw instead of retrying. It is reset in finally.
        inTimeout=true;
        MimBuf tmpmbuf = takeDefaultBuffer();
        
        try
        {
			tmpmbuf.ping(0,0);
        }
        finally
        {
            returnBuffer(tmpmbuf);
            inTimeout=false;
        }
    }
    final void checkError(int errCode)
    	throws java.sql.SQLException
	{
		checkError(errCode, null);
	}
    private static java.sql.SQLException addServerError(java.sql.SQLException oldSqle, StatementContext stmtContext,
    		String message, String sqlstate, int errCode, int colPos, int length)
    {
        java.sql.SQLException sqle = oldSqle;
        // 90 is handled like -14006.
        if( errCode == 90 )
        {
            errCode = -14006;
        }

        // Positive codes become warnings on the statement context and are dropped when there is
        // none. Zero and negative codes join the exception chain.
        if( errCode > 0 )
        {
            /*
             * Warnings are added to the stmtContext warning list
             */
            
            if(stmtContext != null)
            {
                stmtContext.addWarning(new SQLWarning(message, sqlstate, errCode, colPos, length));
            }
        }
        else
        {
            java.sql.SQLException newError = new SQLException(message, sqlstate, errCode, colPos, length);
            if( sqle != null )
            {
                sqle.setNextException(newError);
            }
            else
            {
                /* No exceptions so far, make new member new "start" of chain.
                 */
                sqle = newError;
            }
        }
        return sqle;
    }	
	/**
	 * Interprets an error code returned by the server. For errors
	 * the descriptions are requested from the server and an
	 * exception chain is thrown; warnings are added to the
	 * statement context.
	 */
	final void checkError(int errCode, StatementContext stmtContext)
		throws java.sql.SQLException
	{
		// 0 and 1 are success. Any other positive code only yields warnings, unless it is 90.
		if(errCode<0 || errCode > 1)
		{
			// Turned into an interrupted error only when this execution timed out in readBytes.
			if(errCode == -16229 && interrupted)// -16229 user interrupted
			{
				throw SelnerioErrors.createException(-16229);
			}

			java.sql.SQLException sqle = null;
			SQLException descriptionError = null;
			
			try
			{
				/* Error descriptions are not retrieved from
				 * Micro and Auto servers.
				 */
				if(this.isMicro() || this.isAuto())
				{
				}
				else if(this.serverVersion<65)
				{
					// Micro and Auto servers skip this whole block, so only the generic "Error n"
					// below is thrown.
					IntMap errorBuffer = errorBuf.fetchErrorRows();
					int dataStart = errorBuffer.getInt(2);
		            int rowCount = errorBuffer.getInt(6);
		            int rowLength = errorBuffer.getInt(7);
		            int bodyStart = errorBuffer.getInt(8);
		            java.sql.SQLException chain = null;
		            // Each error row is rowLength ints from bodyStart. Message and SQLSTATE are
		            // each an offset and length in the row.
		            for( int i=0; i < rowCount; i++ )
		            {                
		                int subno =         errorBuffer.getInt(bodyStart + i*rowLength);
		                int errPos = -1;
		                if(this.serverVersion >= 65)
		                {
		                	errPos = errorBuffer.getInt(bodyStart + 46 + i*rowLength);
		                }
		                if(subno == 90)
		                {
		                	subno = -14006;
		                }
		                // Codes whose top two bits are 10 become -14043; 0x80000001 >>> 30 is 2.
		                if(subno >>> 30 == 2)
		                {
		                	subno = -14043;
		                }
		                errorBuffer.setIntPos(dataStart, errorBuffer.getInt(bodyStart + 1 + i*rowLength));
		                String message =    
		                    errorBuffer.readStr(errorBuffer.getInt(bodyStart + 2 + i*rowLength));
		                errorBuffer.setIntPos(dataStart, errorBuffer.getInt(bodyStart + 3 + i*rowLength));
		                String sqlstate =   
		                	errorBuffer.readStr(errorBuffer.getInt(bodyStart + 4 + i*rowLength));
		                // is this a warning?
		                if( subno > 0 )
		                {
		                	if(subno == 91)
		                	{
		                		sqlstate="01000"; // approximate with generic warning
		                	}
							
		                    // then add it to the stmtContext warning chain
		                    if(stmtContext != null)
		                    {
		                        stmtContext.addWarning(new SQLWarning(message, sqlstate, subno, errPos, -1));
		                    }
		                }
		                else // then it is a real, negative error
		                {
		                	// -14006 with SQLSTATE 28000 is reported as 08004.
		                	if(subno == -14006 && sqlstate.equals("28000"))
		                	{
		                		sqlstate = "08004"; // approximate with illegal user name or password
		                	}
			                java.sql.SQLException newError = new SQLException(message, sqlstate, subno, errPos, -1);
			                if( chain != null )
			                {
			                    chain.setNextException(newError);
			                }
			                else
			                {
			                    /* No exceptions so far, make new member new "start" of chain.
			                     */
			                    chain = newError;
			                }
		                }
		            }
		            sqle = chain;
				}
				else
				{
					IntMap errorMap = errorBuf.fetchErrorTexts();
                    /* Entities
                     * '!' - SQL code, starts a new error
                     * '&' - SQL state
                     * '$' - description
                     * '\'' - position
                     * '*' - length
                     */
					int mp = 4;
					// Entity records start at int 4 and end at mpStart, where the string data
					// begins. A new '!' first flushes the error gathered so far.
					int mpStart = errorMap.getInt(2);
					int errorCount = 0;
					java.sql.SQLException previous = null;
					int currentCode = errCode;
					String errSQLstate = "";
					String errDesc = "";
					int errPos = -1;
					int errLen = -1;
					while(mp < mpStart)
					{
						int entity = errorMap.getInt(mp++);
						if(entity == '!')
						{
							if(errorCount != 0)
							{
								previous = addServerError(previous,stmtContext,errDesc,errSQLstate,currentCode,errPos,errLen);
								errPos = -1;
								errSQLstate = "";
								errDesc = "";
							}
							errorCount++;
							currentCode = errorMap.getInt(mp++);
							mp++;
						}
						else if(entity == '&')
						{
							int offset = errorMap.getInt(mp++); // Offset
							int strLen = errorMap.getInt(mp++); // Number of NCHAR:s
							// Strings are an offset from mpStart and an NCHAR count; up to 3 bytes
							// are read per character.
							errorMap.setIntPos(mpStart, offset+4);
							errSQLstate = errorMap.readNCHARStr(strLen*3);
						}
						else if(entity == '$')
						{
							int offset = errorMap.getInt(mp++); // Offset
							int strLen = errorMap.getInt(mp++); // Number of NCHAR:s
							errorMap.setIntPos(mpStart, offset+4);
							errDesc = errorMap.readNCHARStr(strLen*3);
						}
						else if(entity == '\'')
						{
							errPos = errorMap.getInt(mp++);
							mp++;
						}
						else if(entity == '*')
						{
							errLen = errorMap.getInt(mp++);
							mp++;
						}
						else
						{
							// Unknown entities are skipped as two ints.
							mp += 2;
						}
					}
					// Flushes the last error, or the only one.
					sqle = addServerError(previous,stmtContext,errDesc,errSQLstate,currentCode,errPos,errLen);
				}
			}
			catch (java.sql.SQLException e)
	        {
	            // A failure while fetching descriptions does not hide the original code. It is
	            // appended below as an HY000 exception.
	            descriptionError = new SQLException("Error "+e.getErrorCode()+" " +
	                    "while retrieving error description for " + errCode,
	                    "HY000",
						e.getErrorCode()
						,-1,-1);
	        }
	
			// Only negative codes and 90 throw. If no description was gathered, a generic
			// exception with the code is used.
			if(errCode < 0 || errCode == 90)
			{
				if( sqle == null )
		        {
					sqle = new SQLException("Error "+errCode, "HY000", errCode,-1,-1);
				}
		        if( descriptionError != null )
		        {
		            /* Add secondary errors with basic error info to
		             * end of exception chain.
		             */
		            sqle.setNextException(descriptionError);
		        }
				throw sqle;
			}
		}
	}

	/**
	 * Closes the channel to the server
	 */
	private void closeChannel(boolean terminate)
	{
		// Idempotent: the channel is closed at most once.
		if(chanOpen)
		{
			chan.close();
	        chanOpen=false;
		}
	}

	/**
	 * Closes the channel after a failure on it and tells the pooled connection, if any, that this
	 * session is lost.
	 */
	private void channelFailed(java.sql.SQLException e)
	{
		closeChannel(true);
		if(closeListener != null)
		{
			closeListener.connectionErrorOccurred(e);
		}
	}

	final void ensureOpen()
	    throws java.sql.SQLException
	{
		// The session of a closed pooled handle still serves the pool and its XA resource.
		if(!open || !chanOpen)
		{
			throw SelnerioErrors.createException(-22042);
		}
	}
    protected final String getUserName()
    throws java.sql.SQLException    {
        return userName;
    }
	final int getServerVersion()
	{
		return serverVersion;
	}
    protected final void finalize()
    throws java.sql.SQLException    {
        if(open && Tracer.traceEnabled)
        {
            Tracer.trace("MIMJDBC Connection "+userId+" is finalized");
        }
        // Closes the channel of a connection that was never closed; any exception is ignored.
        try
        {
            closeChannel(true);
        }
        catch(Exception e)
        {}
    }
    public final void cancel()
    throws java.sql.SQLException
    {
        if(state == 3)
        {
            // A channel that sent a cancel of its own needs no cancel packet.
            if(chan.sendCancel() == true)
            {
                return;
            }
            /* Only send an interrupt if a packet has been sent.
             */
            if(cancelBuf == null)
            {
                cancelBuf = newMimBuf(1000);
            }
            IntMap header;
            
            (header = cancelBuf.getHeaderMap()).setInt(1,8);
            // A cancel is an 8-byte packet: length 8, request -184.
            header.setInt(2, -184);
            try
            {
                chan.write(header.getPayload(),0,8);
                statistics.addBytes(8, 0);
                chan.flush();
            }
            catch (java.sql.SQLException e)
            {
                channelFailed(e);
                throw e;
            }
            state=6;
        }
        else if(state==2)
        {
        	// Still sending, so the cancel is only marked; finishSend sends it after flushing. In
        	// states 1, 4 and 6 cancel does nothing.
        	state=5;
        }
    }
    protected final void cancelFor(StatementContext st)
    throws java.sql.SQLException
    {
        synchronized(stateLock)
        {
            // Cancels only if st is the execution in progress, so a late timeout cannot cancel
            // another statement.
            if(currentExecution != null)
            {
                if(currentExecution.equals(st))
                {
                    cancel();
                }
            }
        }
    }
    protected final java.sql.Date getCurrentDate()
    {
        // The fixed date comes from the compatibility date given at login.
        if(useFixedDate)
        {
            return java.sql.Date.valueOf(fixedDateString);
        }
        else
        {
            java.util.Date d = new java.util.Date();
            return new java.sql.Date(d.getTime());
        }
    }
	public final IntMap DSDBG3(IntMap ib)
	    throws java.sql.SQLException
	{
    	return dbgBuf.executeRequest(ib);
	}
    
	final void checkHoldability(int holdability)
		throws java.sql.SQLException
	{
		// Holdable cursors need protocol 32 or later.
		if(holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && 
		   serverVersion < 32)
		{
			throw SelnerioErrors.createException(-22078,
				"Holdable cursors",
				"Selnerio 8.2 servers and older");
		}
	}
    
    public final java.sql.PreparedStatement
    prepareStatement(String sql,
            int resultSetType,
            int resultSetConcurrency)
            throws java.sql.SQLException    {
        
		char [] chars = sql.toCharArray();
		return new PreparedStatement(this, chars, chars.length, getSessionMode()<<6,
			resultSetType, resultSetConcurrency, holdability);
    }
    
	public final java.sql.Statement
	createStatement(int resultSetType, int resultSetConcurrency)
	throws java.sql.SQLException
	{
		return new Statement(this, resultSetType, resultSetConcurrency, holdability);
	}

	public final java.sql.CallableStatement
	prepareCall(String sql,
				int resultSetType,
				int resultSetConcurrency)
	throws java.sql.SQLException
	{
		char [] chars = sql.toCharArray();
		return new CallableStatement(this, chars, chars.length, getSessionMode()<<6,
			resultSetType, resultSetConcurrency, holdability);
	}
	public final Map getTypeMap()
            throws java.sql.SQLException
	{
		if(typeMap == null)
		{
			typeMap = new HashMap();
		}
		return typeMap;
	}
	public final void
	setTypeMap(Map typeMap)
            throws java.sql.SQLException
	{
		this.typeMap = typeMap;
	}

	final void addRegistration(StatementContext stmtContext)
	{
		if(registryKey != 0)
		{
			registry.attach(registryKey, stmtContext);
		}
	}
	final void removeRegistration(StatementContext stmtContext)
	{
		if(registryKey != 0)
		{
			registry.detach(registryKey, stmtContext);
		}
	}
	final void enableRegistry(boolean explain, int key)
		throws java.sql.SQLException
	{
		if(registry == null)
		{
			registry = new RefTable();
		}
		// Explain mode sets the key without registering it.
		if(explain == false)
		{
			registry.register(key);
		}
		registryKey = key;
		clearPending();
	}

	final void disableRegistry(int key, boolean keep)
		throws java.sql.SQLException
	{
		registry.unregister(registryKey, keep);
		// The registry is dropped when empty. The new key is kept only if the registry is still
		// active.
		if(registry.size() == 0)
		{
			registry = null;
		}
		registryKey = key;
		if(registry == null || registry.isActive() == false)
		{
			registryKey = 0;
		}
		clearPending();
	}


	 /*
     * Builds and throws the exception chain described by the error
     * rows of a login reply with protocols older than 65.
     */
    private void throwServerErrors(int errCode, String sqlState)
            throws java.sql.SQLException {
        SQLException chain = null;
        java.sql.SQLException last = null;
        // Error code 0 throws nothing.
        if (errCode != 0) {
            IntMap table = errorBuf.fetchLoginErrors();
            int rowStart = table.getInt(2);
            int rn = 4;
            // We could get more than one errmess row.  Loop through them all
            // and send them back to the user in a SQLExceptionChain.
            table.setRowPos(rowStart + 1);
            while (rn < rowStart) {
                errCode = table.getInt(rn);                rn += 2;
                String errorMessage = table.readStr(table .getInt(rn));
                /*
                 * Remove the prefix up to the 0xff byte and the
                 * spaces following it from the error message.
                 */
                byte[] bytes = SelnerioErrors.toBytes(errorMessage);
                // Rows are two ints apart: the code at rn, the message offset at rn + 2.
                rn += 2;
                int pos = 0; // search from start
                // Search for 0xff
                while (bytes[pos] != (byte) 255) {
                    pos++;
                }
                do {
                    pos++;
                } while (bytes[pos] == ' ');// skip 0xff and following ' '
                // Skips the prefix up to 0xff and the spaces after it, and drops the last byte. In
                // a 10-byte message with 0xff at index 2 and two spaces, the text is bytes 5..8,
                // length 4.
                String errorText = new String(bytes, pos,bytes.length - pos - 1);
                if (errCode == 90) {
                    errCode = -14006;
                }
                java.sql.SQLException sqle = new SQLException(errorText, sqlState, errCode);
                // last tracks the chain's tail, so each row is appended after the previous
                // one.
                if (chain == null) {
                    chain = (SQLException) sqle;
                } else {
                    last.setNextException(sqle);
                }
                last = sqle;
            }
            throw chain;
        }
    }

	/* (non-Javadoc)
	 * @see java.sql.Connection#setHoldability(int)
	 */
	public final void setHoldability(int holdability) throws java.sql.SQLException {
		// Only the two JDBC holdability constants are accepted.
		if(holdability !=
			java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && 
		   holdability !=
			java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT)
		{
			throw SelnerioErrors.createException(-22090,String.valueOf(holdability));
		}
		this.checkHoldability(holdability);
		this.holdability =holdability;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getHoldability()
	 */
	public final int getHoldability() throws java.sql.SQLException {
		return holdability;

	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint()
	 */
	public final Savepoint setSavepoint() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "savepoints");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint(java.lang.String)
	 */
	public final Savepoint setSavepoint(String name) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "savepoints");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#rollback(java.sql.Savepoint)
	 */
	public final void rollback(Savepoint savepoint)
		throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "savepoints");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	 */
	public final void releaseSavepoint(Savepoint savepoint)
		throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "savepoints");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#createStatement(int, int, int)
	 */
	public final java.sql.Statement createStatement(int resultSetType,
			int resultSetConcurrency, int holdability)
			throws java.sql.SQLException {
		return new Statement(this, resultSetType, resultSetConcurrency, holdability);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
	 */
	public final java.sql.PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency, int holdability)
			throws java.sql.SQLException {
		char [] chars = sql.toCharArray();
		return new PreparedStatement(this, chars, chars.length, getSessionMode() << 6, 
			resultSetType, resultSetConcurrency, holdability);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
	 */
	public final java.sql.CallableStatement prepareCall(String sql,
			int resultSetType, int resultSetConcurrency, int holdability)
			throws java.sql.SQLException {
		char [] chars = sql.toCharArray();
		return new CallableStatement(this,
			chars,
			chars.length, 
			getSessionMode() << 6,
			resultSetType, 
			resultSetConcurrency, 
			holdability);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int)
	 */
	public final java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws java.sql.SQLException {
		if(autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS)
		{
			throw SelnerioErrors.createException(-22000, "returning autogenerated keys");
		}
		return prepareStatement(sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
	 */
	public final java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws java.sql.SQLException {
		if(columnIndexes != null && columnIndexes.length > 0)
		{
			throw SelnerioErrors.createException(-22000, "returning autogenerated keys");
		}
		return prepareStatement(sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
	 */
	public final java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws java.sql.SQLException {
		if(columnNames != null && columnNames.length > 0)
		{
			throw SelnerioErrors.createException(-22000, "returning autogenerated keys");
		}
		return prepareStatement(sql);
	}
	/** Retrieves the product code of the server connected. 
       * 
       * @return the product code of the server connected
       */
    private int getProductCode() {
    	if (serverVersion<40)
    		return 0;
    	// Bits 24-30 of serverFlags, sign bit excluded: 0x52000000 gives 0x52. Below protocol 40
    	// this is 0, which matches no product.
    	return (serverFlags & 0x7f000000) >> 24; // bits 24 to 30
    }
    /**
     * Determines whether or not the server connected is a Micro
     * server. True if a Micro server is connected, false otherwise.
     * 
     * @return true if a Micro server is connected
     */
    private boolean isMicro() {
    	if (serverVersion<40)
    		return false;
    	int productCode = getProductCode();
    	if(productCode != 0x52 && productCode != 0x58)//Micro and Micro Experience
    	{
    		return false;
    	}
    	return true;
    }
    /**
     * Determines whether or not the server connected is one of:
     * <li> Experience
     * <li> Mobile Experience
     * <li> Micro Experience
     * <li> Realtime Experience
     * 
     *  @return true if a relevant server is connected
     */
    final boolean isExperience() {
    	if (serverVersion<65)
    		return false;
    	int pc = getProductCode();
    	if (pc==0x56||pc==0x57||pc==0x58||pc==0x5A)
    		return true;
    	else return false;
    }

	/**
	 * Checks for product code 0x5D
	 * @return
	 */
	final boolean isLiteProduct()
	{
		if (serverVersion<65)
    		return false;
		int pc = getProductCode();
		if(pc == 0x5D)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
    
    /**
     * Determines whether or not the server connected is an Auto 
     * server. True if an Auto server is connected, false otherwise.
     * 
     * @return true if a Auto is connected
     */
    private boolean isAuto() {
    	if (serverVersion<40)
    		return false;
    	int productCode = getProductCode();
    	if(productCode != 0x5B && productCode != 0x5C)//Auto and Realtime Auto
    	{
    		return false;
    	}
    	return true;
    }
    /**
     * Returns the major version of the server connected. 
     * For example, in Selnerio SQL 9.1, 9 is the major version.
     * 
     * @return major version as int
     */
    final int getMajorVersion() {
    	// Below protocol 37 serverFlags is decimal: 912 gives major 9, minor 1, patch 2, revision
    	// 0.
    	if (serverVersion<37)
    		return serverFlags / 100;
    	// From protocol 37 the fields are bits 11-15, 8-10, 4-7 and 0-3, so 0x4A35 gives 9.2.3.5.
    	return ((serverFlags & 0x0000f800)>>11);
    }
    /**
     * Returns the minor version of the server connected. 
     * For example, in Selnerio SQL 9.1, 1 is the minor version.
     * 
     * @return minor version as int
     */
    final int getMinorVersion() {
    	if (serverVersion<37)
    		return serverFlags / 10 % 10;
    	return ((serverFlags & 0x00000700)>>8);
    }
    /**
     * Returns the patch level of the server connected.
     * 
     * @return patch level as int
     */
    final int getPatchLevel() {
    	if (serverVersion<37)
    		return serverFlags % 10;
    	return ((serverFlags & 0x000000f0)>>4);
    }
    /**
     * Returns the revision of the server connected.
     * 
     * @return revision as int
     */
    final int getRevision() {
    	if (serverVersion<37)
    		return 0;
    	return serverFlags & 0x0000000f;
    }
    /**
     * Returns the product name of the server connected.
     * 
     * @return product name as String
     */
    final String getProductName() {
    	String productName;
    	int productCode = getProductCode();
    	switch(productCode) {
    		case 0x50: //'P'
    			productName = "Engine";
    			break;
    		case 0x53: //'S'
    			productName = "Realtime Engine";
    			break;
    		case 0x55: //'U'
    			productName = "Nano";
    			break;
    		case 0x52: //'R'
    			productName = "Micro"; 
    			break;
    		case 0x51: //'Q'
    			productName = "Mobile";
    			break;
    		case 0x54: //'T'
    			productName = "Realtime Mobile";
    			break;
    		case 0x56: //'V'
    			productName = "Experience";
    			break;
    		case 0x57: //'W'
    			productName = "Mobile Experience";
    			break;
    		case 0x58: //'X'
    			productName = "Micro Experience";
    			break;
    		case 0x59: //'Y'
    			productName = "Realtime Mobile Experience";
    			break;
    		case 0x5A: //'Z'
    			productName = "Realtime Experience";
    			break;
    		case 0x5B: //'['
    			productName = "Auto";
    			break;
    		case 0x5C: //'\\'
    			productName = "Realtime Auto";
    			break;
    		default:
    			productName = null;
    			break;
    	}
    	return productName;
    }
	
	final String getFullVersion()
	{
		if(versionString == null)
		{
			String name;
			versionString = "Selnerio SQL "+getMajorVersion()+"."+getMinorVersion()+" ";
			// Cached after the first call. An unknown product code is shown as Engine.
			if((name = getProductName()) == null)
			{
				name = "Engine";
			}
			versionString += name;
		}
		return versionString;
	}
	
	public final synchronized boolean isValid(int timeout)
		throws java.sql.SQLException
	{
		if(timeout < 0)
		{
			throw SelnerioErrors.createException(-22106,"in Connection.isValid(int timeout)");
		}
        try
        {
            // Seconds are turned into milliseconds. readResponse uses this value when the
            // statement context gives no timeout, and 0 means no read timeout.
            this.validationTimeout=timeout*1000;
            this.ping(0, 0);
        }
        catch (java.sql.SQLException e)
		{
            // Any failure reports the connection as not valid instead of throwing.
            return false;
		}
        finally
        {
            this.validationTimeout=0;
        }
        return true;
	}

	final void addPendingClose(int statementId)
	{
		pendingCloses.push(statementId);
	}
	final void addPendingFree(int statementId)
	{
		pendingFrees.push(statementId);
	}
	final void removePendingStatement(int statementId)
	{
		pendingCloses.remove(statementId);
		pendingFrees.remove(statementId);
	}
	private void clearPending()
	{
		pendingCloses.clear();
		pendingFrees.clear();
	}
	final void flushPendingStatements()
	{
		synchronized(this)
		{
			int statementId = 0;

			// Closes go first. A closed handle is removed from the pending frees so it is not
			// freed as well. Errors are ignored so every pending entry is tried; a value of 0 ends
			// each loop.
			while((statementId = pendingCloses.pop()) != 0)
			{
				pendingFrees.remove(statementId);
				MimBuf tmpbuf = takeDefaultBuffer();
				try
				{
					tmpbuf.closeStatement(statementId);
				}
				catch (java.sql.SQLException e)
				{
				}
				finally
				{
					returnBuffer(tmpbuf);
				}
			}
			while((statementId = pendingFrees.pop()) != 0)
			{
				MimBuf tmpbuf = takeDefaultBuffer();
				try
				{
					tmpbuf.freeStatement(statementId, 1);
				}
				catch (java.sql.SQLException e)
				{
				}
				finally
				{
					returnBuffer(tmpbuf);
				}
			}
		}
	}
	public final synchronized java.sql.PreparedStatement prepareStatement(
			char[] sql, int pos, int length) throws java.sql.SQLException {
        ensureOpen();
        
		return new PreparedStatement(this, sql, pos, length, java.sql.ResultSet.TYPE_FORWARD_ONLY,
			java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
	}
	public final void setExplain(int mode) 
		throws java.sql.SQLException
	{
		ensureOpen();
		// A non-zero mode needs an Experience or Lite server; only the low bit is kept, so mode 3
		// becomes 1.
		if(!this.isExperience() && !this.isLiteProduct() && mode != EXPLAIN_NONE)
		{
			throw SelnerioErrors.createException(-22099,this.getFullVersion());
		}
		this.explainMode=mode&1;
	}
	public final void startTransaction()
		throws java.sql.SQLException
	{
		// Only in autocommit mode. It marks a transaction pending so commit and rollback act and
		// getAutoCommit reports false. In manual mode nothing happens.
		if(autoCommitMode != 88)
		{
            MimBuf tmpmbuf = takeDefaultBuffer();

			try
            {
                tmpmbuf.endTransaction(0);
            }
            finally
            {
                returnBuffer(tmpmbuf);
            }
			transactionPending = true;
			transactionActive=true;
		}

	}
	final synchronized void trackResultSet(Object o)
	{
		// A ResultSet starts being tracked and an Integer statement id stops tracking. There is
		// one entry per statement id, and a newer result set replaces the older one.
		if(o instanceof ResultSet)
		{
			ResultSet rs = (ResultSet)o;
			if(openResultSets == null)
			{
				openResultSets = new Hashtable(5);
			}
			// Weakly held, so tracking does not keep an abandoned result set alive.
			openResultSets.put(new Integer(rs.statement.getStatementId()), new WeakReference(rs));
		}
		else if(o instanceof Integer)
		{
			Integer statementId = (Integer)o;
			if(openResultSets != null)
			{
				openResultSets.remove(statementId);
				// The map is dropped once empty.
				if(openResultSets.size() == 0)
				{
					openResultSets = null;
				}
			}
		}
	}
	/**
	 * remove tracking of a resultset
	 * 
	 */
	final void untrackResultSet(ResultSet rs)
	{
		this.trackResultSet(new Integer(rs.statement.getStatementId()));
	}
	/**
	 * Closes all result sets that are still tracked
	 *
	 */
	private void closeOpenResultSets()
		throws java.sql.SQLException
	{
		if(openResultSets != null)
		{
			for(Enumeration e=openResultSets.keys(); e.hasMoreElements();)
			{
				Integer statementId = (Integer)e.nextElement();
				Reference wr = (Reference)openResultSets.get(statementId);
				ResultSet rs = (ResultSet)wr.get();
				// Result sets already collected are skipped; every entry is removed from tracking.
				if(rs != null)
				{
					rs.invalidate();
				}
				this.trackResultSet(statementId); // stop tracking it.
			}
		}
	}
    /**
     * @param sessionMode
     */
    final void setSessionMode(int sessionMode)
    {
        this.sessionMode = sessionMode;
    }
    
    /**
     * @return Returns the sessionMode.
     */
    final int getSessionMode()
    {
    	// Only modes 0 and 1 on protocol 65 or later are used; anything else yields 0.
    	if(this.sessionMode == 0 || 
    	   this.sessionMode == 1)
    	{
    		if(this.serverVersion >= 65)
    		{
    			return sessionMode;
    		}
    	}
    	return 0;
    }
	final boolean supportsNewProtocol()
	{
		if(this.serverVersion > 65)
		{
			return true;
		}
		return false;
	}
	final boolean supportsFastPath()
	{
		// Fast path needs a protocol above 65 and a server other than Auto, and stays off once
		// disabled.
		if(this.serverVersion > 65 && this.fastPathDisabled == false &&
		   this.isAuto() == false)
		{
			return true;
		}
		return false;
	}
	final void disableFastPath()
	{
		this.fastPathDisabled = true;
	}
	/**
	 * Returns true if the callback hashmap is not empty
	 * 
	 * @return 	true 	the callback hashmap is not empty
	 * 			false 	the callback hashmap is empty
	 */
	final boolean hasCallbacks()
	{
		if(this.callbacks != null && !this.callbacks.isEmpty())
		{
			return true;
		}
		return false;
	}
	/**
	 * Registers a callback and adds it to the hashmap.
	 * 
	 * @param 	name	name of the event
	 * @param 	callback	object implementing the callback
	 */
	public final void registerCallback(String name, Callback callback)
	{
		if(this.callbacks == null)
		{
			this.callbacks = new HashMap();
		}
		// One callback per name; registering again replaces the earlier one.
		this.callbacks.put(name, callback);
	}
	/**
	 * Removes a callback with the name supplied from the hashmap.
	 * 
	 * @param name	name of event as a string
	 */
	public final void unregisterCallback(String name)
	{
		if(this.callbacks != null)
		{
			this.callbacks.remove(name);
		}
	}
	/**
	 * Fires the callback registered for the named event.
	 * 
	 * @param 	name	the name of the event 
	 * @param 	args	list of  arguments
	 */
	final void fireCallback(String name, String[] args)
	{
		Callback callback;
		if(this.callbacks != null)
		{
			if((callback = (Callback) callbacks.get(name)) != null)
			{
				callback.callback(args);
			}
		}
	}
	
	final MimBuf allocBuffer()
	{
		return newMimBuf(bufferSize);
	}
	/**
	 * Indicates that a transaction is running.
	 */
	public final void setTxIsRunning()
	{
		this.transactionActive=true;
	}

	final MimBuf takeBuffer(int minSize)
	{
		int slot = 0;
		// First fit over the 10 pooled slots for a buffer at least minSize long.
		while(slot < bufferPool.length && 
		      (bufferPool[slot] == null || bufferPool[slot].getPayload().length < minSize))
		{
			slot++;
		}
		MimBuf mb;
		// When no pooled buffer is large enough, a new one is made and joins the pool only when
		// returned.
		if(slot < bufferPool.length)
		{
			mb = bufferPool[slot];
			// The slot is emptied so the taken buffer has a single owner until returned.
			bufferPool[slot] = null;
		}
		else
		{
			/* No pooled buffer is large enough, allocate a new one.
			 */
        	mb = newMimBuf(minSize);
		}
		return mb;
	}
	final MimBuf takeDefaultBuffer()
	{
		return takeBuffer(bufferSize);
	}
	final MimBuf reuseBuffer(MimBuf buf, int minSize)
	{
		/* Do not ever give a buffer as parameter that was used for a return value
		 */
		assert(minSize>=0);
		if(buf != null)
		{
			// The buffer's capacity is compared against minSize here; if it is too small, buf goes
			// back to the pool and another is taken.
			if(buf.capacity() >= minSize)
			{
				return buf;
			}
			/*
			 * NB beware of re-entrance!
			 */
			this.returnBuffer(buf);
		}
		return this.takeBuffer(minSize);
	}
	
	final void returnBuffer(MimBuf buf)
	{
		int slot = 0;
		
		while(slot < bufferPool.length && bufferPool[slot] != null)
		{
			slot++;
		}
		
		// With all 10 slots in use, the returned buffer is not kept. Returning the same buffer
		// twice would place it in two slots.
		if(slot < bufferPool.length)
		{
			bufferPool[slot] = buf;
		}
	}
	final boolean isBigEndian()
	{
		return bigEndian;
	}

	/**
	 * The current schema is the session user's, as DatabaseMetaData takes it for an empty
	 * schema pattern.
	 */
	public final synchronized String getSchema() throws java.sql.SQLException {
		ensureOpen();
		java.sql.Statement s = createStatement();
		try
		{
			java.sql.ResultSet rs = s.executeQuery("select user from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\"");
			return rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			s.close();
		}
	}

	public final void setSchema(String schema) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "setSchema");
	}

	public final java.sql.Clob createClob() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createClob");
	}

	public final java.sql.Blob createBlob() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createBlob");
	}

	public final java.sql.NClob createNClob() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createNClob");
	}

	public final java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createSQLXML");
	}

	public final java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createArrayOf");
	}

	public final java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "createStruct");
	}

	public final void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
		java.sql.SQLException e = SelnerioErrors.createException(-22000, "client info");
		throw new java.sql.SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null);
	}

	public final void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
		setClientInfo(null, null);
	}

	public final String getClientInfo(String name) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "client info");
	}

	public final java.util.Properties getClientInfo() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "client info");
	}

	public final void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "Connection.abort");
	}

	public final void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "network timeouts");
	}

	public final int getNetworkTimeout() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "network timeouts");
	}

	public final boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		return iface.isInstance(this);
	}

	public final <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		return SelnerioErrors.unwrap(this, iface);
	}
}
