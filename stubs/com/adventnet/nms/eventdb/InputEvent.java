/* Stand-in for the host framework's InputEvent: an event handed to EventAPI to be recorded. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.severity.SeverityInfo;

public class InputEvent extends Event
{
    private static final long serialVersionUID = 1L;

    public InputEvent()
    {
    }

    public InputEvent(String category, String text, int severity, String entity, String source, String node)
    {
        setCategory(category);
        setText(text);
        setSeverity(severity);
        setEntity(entity);
        setSource(source);
        setNode(node);
        setTime(System.currentTimeMillis());
    }

    /** The same with the severity given by its name ("Critical", "Clear", ...). */
    public InputEvent(String category, String text, String severityName, String entity, String source, String node)
    {
        this(category, text, SeverityInfo.getInstance().getValue(severityName), entity, source, node);
    }

    public void setId(int id)
    {
        setId((long) id);
    }
}
