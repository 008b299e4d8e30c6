package com.selnerio.jdbc;

/**
 * Each call returns a fresh array, and the release methods do nothing here.
 */
class BufferAllocator
{

    BufferAllocator()
    {
    }

    byte[] allocateBytes(int i)
    {
        return new byte[i];
    }

    void releaseBytes(byte bytes[])
    {
    }

    char[] allocateChars(int i)
    {
        return new char[i];
    }

    void releaseChars(char chars[])
    {
    }

    long[] allocateLongs(int i)
    {
        return new long[4];
    }

    void releaseLongs(long longs[])
    {
    }
}
