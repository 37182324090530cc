package com.adventnet.me.opmanager.server.category;

/**
 * What a map page lists: the group kind (groupID, as the availability reports number them), the
 * category or view (reportGroup, additionalGroups), the site, and the page (start index, length,
 * sort column and order) as the request gave them.
 */
public class MapCriteriaObject {

    public int groupID = 17;
    public String reportGroup = null;
    public String[] additionalGroups = null;
    public String site = null;

    /**
     * Kept as text and not checked to be a number; "1" only until a value is set.
     */
    private String startIndex = "1";
    private String viewLength = "50";
    private String sortByColumn = null;
    private boolean ascendingOrder = true;

    public String getStartIndex() {
        return startIndex;
    }

    /**
     * The first row of the page, counted from 1; "1" when none is given.
     */
    public void setStartIndex(String startIndex) {
        // A null or blank value keeps the current start index rather than resetting it to "1"; a
        // given one is trimmed.
        if (startIndex != null && !startIndex.trim().equals("")) {
            this.startIndex = startIndex.trim();
        }
    }

    public String getViewLength() {
        return viewLength;
    }

    public void setViewLength(String viewLength) {
        // Null or blank keeps the current length, "50" until one is set.
        if (viewLength != null && !viewLength.trim().equals("")) {
            this.viewLength = viewLength.trim();
        }
    }

    public String getSortByColumn() {
        return sortByColumn;
    }

    public void setSortByColumn(String sortByColumn) {
        this.sortByColumn = sortByColumn;
    }

    public boolean getAscendingOrder() {
        return ascendingOrder;
    }

    public void setAscendingOrder(boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }
}
