/*
 * Holds a begin and end pair. The one-argument form leaves end at zero, and the copy form copies
 * both fields from the given Range.
 */
package com.selnerio.jdbc;

final class Range
{

    Range(IntMap map, Range range)
    {
        begin = range.begin;
        end = range.end;
    }

    Range(IntMap map, int begin)
    {
        this.begin = begin;
    }

    Range(IntMap map, int begin, int end)
    {
        this.begin = begin;
        this.end = end;
    }

    int begin;
    int end;
}
