package com.adventnet.me.opmanager.service.tpiservice.model;

import java.io.Serializable;

/**
 * One extra setting of an integration (a row of TPIProps), stored as property name and value
 * under the id of its integration.
 */
public class TPIProps implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long tpi_id;
    private String property;
    private String value;

    public TPIProps(Long tpi_id, String property, String value) {
        this.tpi_id = tpi_id;
        this.property = property;
        this.value = value;
    }

    /**
     * For a prop whose integration id is not known yet; it can be set later with setTpi_id.
     */
    public TPIProps(String property, String value) {
        this(null, property, value);
    }

    public Long getTpi_id() {
        return tpi_id;
    }

    public void setTpi_id(Long tpi_id) {
        this.tpi_id = tpi_id;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Shows the name and value only; the integration id is left out.
        return property + "=" + value;
    }
}
