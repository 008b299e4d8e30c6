package com.selnerio.jdbc;

final class BufferSet
{
    /*----------------------------------------------------------------------------- */
    /* Variables                                                                    */
    /*----------------------------------------------------------------------------- */
    IntMap      headerMap     = null;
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
    final void prepareRequest(int requestPos)
    {
        if (requestMap == null) {
            requestMap = new IntMap(buffer, requestPos);
        } else {
            requestMap.resetBase(requestPos);
        }
    }



    /**
     * requestPos places the request map and dataPos the data map, each at that 1-based slot; both
     * maps are reused after the first call.
     */
    final void prepareRequestData(int requestPos, int dataPos)
    {
        prepareRequest(requestPos);
        if (dataMap == null) {
            dataMap = new ColumnValue(buffer, dataPos);
        } else {
            dataMap.reposition(dataPos, false);
        }
    }


    /**
     * Sets up the maps at fixed slots; the arguments are not used.
     */
    final void prepareRequestDataResult(int requestPos, int dataPos, int resultPos)
    {
        // Fixed slots: the request map at 3, the data map at 10 and the result map at 7, whatever
        // the arguments are.
        prepareRequestData(3, 10);
        if (resultMap == null) {
            resultMap = new ColumnValue(buffer, 7);
        } else {
            resultMap.reposition(7, false);
        }
    }

    /**
     * Marks the data map as padded on every call and returns the same instance each time.
     */
    final ColumnValue createRows(boolean lastbuffer)
    {
        dataMap.setPadded(true);
        return dataMap;
    }
}
