package com.selnerio.jdbc;

final class BufferSet
{
    /*----------------------------------------------------------------------------- */
    /* Variables                                                                    */
    /*----------------------------------------------------------------------------- */
    IntMap      sessionMap    = null;
    IntMap      requestMap    = null;
    ColumnValue dataMap       = null;
    ColumnValue resultMap     = null;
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
    final void prepareRequest(int width)
    {
        if (requestMap == null) {
            requestMap = new IntMap(buffer, width);
        } else {
            requestMap.resetBase(width);
        }
    }



    /**
     * The header length sizes the second map and the buffer length sizes the first buffer; both
     * are reused after the first call.
     */
    final void prepareRequestData(int hdrlen, int buflen)
    {
        prepareRequest(hdrlen);
        if (dataMap == null) {
            dataMap = new ColumnValue(buffer, buflen);
        } else {
            dataMap.reposition(buflen, false);
        }
    }


    /**
     * Sets up the buffers with fixed sizes; the arguments are not used.
     */
    final void prepareRequestDataResult(int lenBufSize, int dirBufSize, int pamLen)
    {
        // Fixed sizes: a header of 3 and buffers of 10 and 7, whatever the arguments are.
        prepareRequestData(3, 10);
        if (resultMap == null) {
            resultMap = new ColumnValue(buffer, 7);
        } else {
            resultMap.reposition(7, false);
        }
    }

    /**
     * Marks the first buffer as padded on every call and returns the same instance each time.
     */
    final ColumnValue createRows(boolean lastbuffer)
    {
        dataMap.setPadded(true);
        return dataMap;
    }
}
