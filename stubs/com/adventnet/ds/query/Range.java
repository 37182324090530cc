/* Stand-in for the persistence framework's Range: the first row (1-based) and the number of rows of
 * a select; becomes OFFSET and LIMIT. A count of 0 or less means no limit. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable
{
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects)
    {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getNumberOfObjects()
    {
        return numberOfObjects;
    }

    public String toString()
    {
        return "Range[" + startIndex + ", " + numberOfObjects + "]";
    }
}
