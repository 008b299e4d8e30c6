/*
 * Serves an in-memory byte array as an input stream that stops working once a close reason is
 * recorded. Each read first checks for that reason and then delegates to a wrapped
 * ByteArrayInputStream, so after closeReason every read throws an IOException carrying the
 * message.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelnerioByteArrayInputStream extends InputStream implements
        CloseReasonHandler {

    /**
     * A message indicating the reason for that the stream was closed. It is set
     * to null when the stream is open.
     */
    private String closeMessage = null;
    
    private ByteArrayInputStream stream;

    SelnerioByteArrayInputStream(byte[] data) {
        stream = new ByteArrayInputStream(data);
    }

    public void closeReason(String message) {
        closeMessage = message;
    }
    
    /**
     * A non-null message is the only closed state; until closeReason is called, reads behave
     * exactly like the wrapped stream.
     */
    private void checkNotClosed() throws IOException {
        if (closeMessage != null)
            throw SelnerioErrors.toIOException(SelnerioErrors.createException(-22076, closeMessage == null ? "of unknown reason"
                    : closeMessage));
    }
    
    public int read() throws IOException {
        checkNotClosed();
        return stream.read();
    }
    
    public int read(byte[] b, int offset, int len) throws IOException {
        checkNotClosed();
        return stream.read(b, offset, len);
    }
}
