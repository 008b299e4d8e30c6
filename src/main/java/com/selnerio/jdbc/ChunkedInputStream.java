package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the whole source to its end in the constructor, in chunks of up to 4096 bytes, so
 * totalLength is known before the first read.
 */
final class ChunkedInputStream extends InputStream
{

    public ChunkedInputStream(InputStream inputstream)
        throws IOException
    {
        chunks = new LinkedList();
        current = null;
        offset = 0;
        totalLength = 0L;
        long l = 0L;
        byte chunk[];
        do
        {
            // The loop ends only after the source returns -1. A zero-length read adds nothing and
            // the loop reads again.
            if(l < 0L)
                break;
            chunk = new byte[4096];
            l = inputstream.read(chunk);
            if(l > 0L)
            {
                // Short reads are trimmed to their exact size, so totalLength counts only real
                // bytes.
                if(l < (long)chunk.length)
                {
                    int i = (int)l;
                    byte full[] = chunk;
                    chunk = new byte[i];
                    System.arraycopy(full, 0, chunk, 0, i);
                }
                chunks.add(chunk);
                totalLength += chunk.length;
            }
        } while(true);
    }

    /**
     * Moves on only when the current chunk is used up. Taken chunks leave the list.
     */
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

    /**
     * Returns at most the rest of the current chunk, so callers must loop. It returns -1 only when
     * every chunk is consumed.
     */
    public final int read(byte buffer[])
        throws IOException
    {
        int i = -1;
        advanceChunk();
        if(current != null && offset < current.length)
        {
            i = Math.min(current.length - offset, buffer.length);
            System.arraycopy(current, offset, buffer, 0, i);
            offset += i;
        }
        return i;
    }

    public final int read(byte buffer[], int i, int j)
        throws IOException
    {
        int k = -1;
        advanceChunk();
        if(current != null && offset < current.length)
        {
            k = Math.min(current.length - offset, j);
            System.arraycopy(current, offset, buffer, i, k);
            offset += k;
        }
        return k;
    }

    private List chunks;
    private byte current[];
    private int offset;
    long totalLength;
}
