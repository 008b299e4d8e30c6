/*
 * Reads a source stream to its end during construction and keeps the data as a queue of byte
 * arrays, so the total size is known in totalLength before anything is read back. Reads then drain
 * the queue from front to back: advanceChunk moves to the next array once the current one is used
 * up. Each read call copies from one array only, so it may return fewer bytes than requested even
 * when more remain.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

final class ChunkedInputStream extends InputStream
{

    public ChunkedInputStream(InputStream source)
        throws IOException
    {
        chunks = new LinkedList();
        current = null;
        offset = 0;
        totalLength = 0L;
        long count = 0L;
        byte chunk[];
        do
        {
            // The loop ends after the read that returns -1; count starts at 0, so the first pass
            // always reads.
            if(count < 0L)
                break;
            chunk = new byte[4096];
            count = source.read(chunk);
            if(count > 0L)
            {
                // A short read is copied into an exact-size array so that totalLength and chunk
                // bounds match the real data, so a 100-byte read keeps a 100-byte array.
                if(count < chunk.length)
                {
                    int size = (int)count;
                    byte full[] = chunk;
                    chunk = new byte[size];
                    System.arraycopy(full, 0, chunk, 0, size);
                }
                chunks.add(chunk);
                totalLength += chunk.length;
            }
        } while(true);
    }

    private void advanceChunk()
    {
        if((current == null || offset == current.length) && chunks.size() > 0)
        {
            current = (byte[])chunks.get(0);
            chunks.remove(0);
            offset = 0;
        }
    }

    public final int read()
        throws IOException
    {
        int value = -1;
        advanceChunk();
        if(current != null && offset < current.length)
            value = current[offset++] & 0xff;
        return value;
    }

    public final int read(byte buffer[])
        throws IOException
    {
        int count = -1;
        advanceChunk();
        if(current != null && offset < current.length)
        {
            count = Math.min(current.length - offset, buffer.length);
            System.arraycopy(current, offset, buffer, 0, count);
            offset += count;
        }
        return count;
    }

    public final int read(byte buffer[], int off, int len)
        throws IOException
    {
        int count = -1;
        advanceChunk();
        if(current != null && offset < current.length)
        {
            count = Math.min(current.length - offset, len);
            System.arraycopy(current, offset, buffer, off, count);
            offset += count;
        }
        return count;
    }

    private List chunks;
    private byte current[];
    private int offset;
    long totalLength;
}
