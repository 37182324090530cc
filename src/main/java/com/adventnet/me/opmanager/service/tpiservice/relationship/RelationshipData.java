package com.adventnet.me.opmanager.service.tpiservice.relationship;

/**
 * A relationship between two CIs of the integrated application, of the application's
 * relationship type linkType. rel_id is filled once the application has stored it.
 */
public class RelationshipData {

    private RelationshipNode parent;
    private RelationshipNode child;
    private String linkType;
    private String rel_id;

    /**
     * rel_id stays null until setRel_id is called. parent, child and linkType have no setters.
     */
    public RelationshipData(RelationshipNode parent, RelationshipNode child, String linkType) {
        this.parent = parent;
        this.child = child;
        this.linkType = linkType;
    }

    public RelationshipNode getParent() {
        return parent;
    }

    public RelationshipNode getChild() {
        return child;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getRel_id() {
        return rel_id;
    }

    public void setRel_id(String rel_id) {
        this.rel_id = rel_id;
    }
}
