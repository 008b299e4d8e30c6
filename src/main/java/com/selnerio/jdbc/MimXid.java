package com.selnerio.jdbc;

import javax.transaction.xa.Xid;

/**
  The class represents a transaction identifier, as defined by the X/Open XA Transaction Manager API.
  A <code>MimXid</code> implements the <code>Xid</code> interface.
 */
public final class MimXid
    implements Xid
{
    private int formatId;
    private byte[] globalTransactionId;
    private byte[] branchQualifier;
    
    /**
     * Constructor for building a MimXid using the same convention as defined by the Resource Manager API.
     *
     * @param formatId int - the format identifier
     * @param globalTransactionId byte[] - binary value containing the global transaction id
     * @param branchQualifier byte[] - binary value containing the branch identifier
     * 
     */
    public MimXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId  = formatId;
        // A format id of -1 leaves both identifier arrays null, whatever arrays are passed.
        if (formatId != -1) {
        	// The arrays are stored as given, and the getters return them uncopied, so caller
        	// changes show through.
        	this.globalTransactionId = globalTransactionId;
        	this.branchQualifier = branchQualifier;
        }
    }



    /**
     * This method is used by the transaction manager to retrieve the branch qualifier for this
     * transaction identifier.
     * @return the branch qualifier
     */
    public final byte[] getBranchQualifier()
    {
        return branchQualifier;
    }



    /**
     * This method is used by the transaction manager to retrieves the format identifier for the transaction identifier. 
     * @return int - the format identifier
     */	
    public final int getFormatId()
    {
        return formatId;
    }



    /**
     * This method is used by the transaction manager to retrieves the global transaction identifier for this
     * transaction identifier.
     * @return GlobalTransactionId
     */
    public final byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }
}
