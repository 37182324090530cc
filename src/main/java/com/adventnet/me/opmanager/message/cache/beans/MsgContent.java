package com.adventnet.me.opmanager.message.cache.beans;

/**
 * One message of the messaging framework (a MsgContent row): its id, name, title and text. The
 * text (and title) may be changed by a message handler before the message is shown, so a copy is
 * handed out for each showing.
 */
public class MsgContent implements Cloneable {

    private Long msgContentId;
    private String msgName;
    private String msgTitle;
    private String msgContent;

    public MsgContent(Long msgContentId, String msgName, String msgTitle, String msgContent) {
        this.msgContentId = msgContentId;
        this.msgName = msgName;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
    }

    public Long getMsgContentId() {
        return msgContentId;
    }

    public String getMsgName() {
        return msgName;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public MsgContent clone() {
        try {
            // Shallow copy. The fields are Long and String, which are immutable, so the copy
            // shares nothing that can change.
            return (MsgContent) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Only the id and the name; the title and text are left out.
        return msgContentId + ":" + msgName;
    }
}
