/* Stand-in for the host framework's SeverityIterator: a cursor over the severities from the most
 * severe to clear; "previous" moves towards the most severe and stops there. */
package com.adventnet.nms.severity;

public class SeverityIterator
{
    private final int[] order;
    private int index;

    SeverityIterator(int[] order)
    {
        this.order = order;
        this.index = order.length - 1;
    }

    public void moveToHighest()
    {
        index = 0;
    }

    public void moveToClear()
    {
        index = order.length - 1;
    }

    public int getCurrent()
    {
        return order[index];
    }

    /** Moves one step towards the most severe and returns that severity. */
    public int getPrevious()
    {
        return getPrevious(1);
    }

    /** Moves steps towards the most severe (not past it) and returns that severity. */
    public int getPrevious(int steps)
    {
        index = Math.max(0, index - Math.max(0, steps));
        return order[index];
    }
}
