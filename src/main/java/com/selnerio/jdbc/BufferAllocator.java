/*
 * Hands out a fresh array on each allocate call, while the release methods do nothing, so callers
 * can pair allocate with release without any pooling taking place.
 */
package com.selnerio.jdbc;

class BufferAllocator
{

    BufferAllocator()
    {
    }

    byte[] allocateBytes(int length)
    {
        return new byte[length];
    }

    void releaseBytes(byte bytes[])
    {
    }

    char[] allocateChars(int length)
    {
        return new char[length];
    }

    void releaseChars(char chars[])
    {
    }

    long[] allocateLongs(int size)
    {
        return new long[4];
    }

    void releaseLongs(long longs[])
    {
    }
}
