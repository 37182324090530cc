/* Stand-in for the host framework's InputEvent: an event handed to EventAPI to be recorded. */
package com.adventnet.nms.eventdb;

public class InputEvent extends Event
{
    private static final long serialVersionUID = 1L;

    public void setId(int id)
    {
        setId((long) id);
    }
}
