package com.adventnet.me.opmanager.service.tpiservice.relationship;

/**
 * One end of a relationship: the CI id in the integrated application, and where the application
 * needs them, the API name of its CI type (for the parent) or the CI type id (for the child).
 */
public class RelationshipNode {

    private String id;
    private String apiName;
    private Long ciTypeId;

    /**
     * apiName and ciTypeId stay null.
     */
    public RelationshipNode(String id) {
        this.id = id;
    }

    /**
     * ciTypeId stays null.
     */
    public RelationshipNode(String id, String apiName) {
        this.id = id;
        this.apiName = apiName;
    }

    /**
     * apiName stays null. A call with a literal null second argument matches both two-argument
     * constructors and does not compile without a cast.
     */
    public RelationshipNode(String id, Long ciTypeId) {
        this.id = id;
        this.ciTypeId = ciTypeId;
    }

    public String getId() {
        return id;
    }

    public String getApiName() {
        return apiName;
    }

    public Long getCiTypeId() {
        return ciTypeId;
    }
}
