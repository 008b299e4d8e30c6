package com.selnerio.jdbc;

// Referenced classes of package com.selnerio.jdbc:
//            IntMap

final class Range
{

    /**
     * The copy constructor takes both bounds from the given range.
     */
    Range(IntMap intmap, Range range)
    {
        begin = range.begin;
        end = range.end;
    }

    Range(IntMap intmap, int i)
    {
        begin = i;
    }

    Range(IntMap intmap, int i, int j)
    {
        begin = i;
        end = j;
    }

    int begin;
    int end;
}
