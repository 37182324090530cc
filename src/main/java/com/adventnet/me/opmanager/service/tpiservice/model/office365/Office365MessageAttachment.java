package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * Something attached to a mail; the Graph type of the attachment decides its content.
 */
public abstract class Office365MessageAttachment implements TPIModelInterface {

    protected String name;

    protected Office365MessageAttachment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
