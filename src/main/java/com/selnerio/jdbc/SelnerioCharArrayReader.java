/*
 * Serves an in-memory char array as a Reader that stops working once closeReason has recorded a
 * message. Reads check that message and then delegate to a wrapped CharArrayReader, which returns
 * -1 at the end of the data.
 */
package com.selnerio.jdbc;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

public class SelnerioCharArrayReader extends Reader implements CloseReasonHandler {

    /**
     * A message indicating the reason for that the stream was closed. It is set
     * to null when the stream is open.
     */
    private String closeMessage = null;
    
    private CharArrayReader reader;
    
    SelnerioCharArrayReader(char[] data) {
        reader = new CharArrayReader(data);
    }

    public void closeReason(String message) {
        closeMessage = message;
    }
    
    private void checkNotClosed() throws IOException {
        if (closeMessage != null)
            throw SelnerioErrors.toIOException(SelnerioErrors.createException(-22076, closeMessage == null ? "of unknown reason"
                    : closeMessage));
    }
    
    public int read() throws IOException {
        checkNotClosed();
        return reader.read();
    }
    
    public int read(char[] c, int offset, int len) throws IOException {
        checkNotClosed();
        return reader.read(c, offset, len);
    }
    
    /**
     * Closing only closes the wrapped reader and records no reason, so later reads fail inside
     * CharArrayReader rather than in checkNotClosed.
     */
    public void close() {
        reader.close();
    }
}
