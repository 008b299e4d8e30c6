package com.selnerio.jdbc;

final class BufferSet
{
    /*----------------------------------------------------------------------------- */
    /* Variables                                                                    */
    /*----------------------------------------------------------------------------- */
    IntMap      firstMap      = null;
    IntMap      secondMap     = null;
    ColumnValue firstBuffer   = null;
    ColumnValue secondBuffer  = null;
    MimBuf      buffer;

    /*----------------------------------------------------------------------------- */
    /* 
     *-- Constructor                                                               -- 
     *
     */
    /*----------------------------------------------------------------------------- */
    BufferSet(ByteBuf aBuffer)
    {
    }

    /**
     * Allocates the map once and afterwards only rebases it, so repeated setup reuses the same
     * IntMap instance.
     */
    final void initSecondMap(int width)
    {
        if (secondMap == null) {
            secondMap = new IntMap(buffer, width);
        } else {
            secondMap.resetBase(width);
        }
    }



    /**
     * The header length sizes the second map and the buffer length sizes the first buffer; both
     * are reused after the first call.
     */
    final void initPair(int hdrlen, int buflen)
    {
        initSecondMap(hdrlen);
        if (firstBuffer == null) {
            firstBuffer = new ColumnValue(buffer, buflen);
        } else {
            firstBuffer.resetTo(buflen);
        }
    }


    /**
     * Sets up the buffers with fixed sizes; the arguments are not used.
     */
    final void initSecondBuffer(int lenBufSize, int dirBufSize, int pamLen)
    {
        // Fixed sizes: a header of 3 and buffers of 10 and 7, whatever the arguments are.
        initPair(3, 10);
        if (secondBuffer == null) {
            secondBuffer = new ColumnValue(buffer, 7);
        } else {
            secondBuffer.resetTo(7);
        }
    }

    /**
     * Marks the first buffer as padded on every call and returns the same instance each time.
     */
    final ColumnValue finishFirst(boolean lastbuffer)
    {
        firstBuffer.setPadded(true);
        return firstBuffer;
    }
}
