package com.belvenix.datasource;

import java.util.Map;

/** One field of a DataSource, over its config. */
public class DSField {

    private final Map config;

    public DSField(Map config) {
        this.config = config;
    }

    public String getString(String property) {
        Object value = config.get(property);
        // Non-string values come back through toString. A missing or null property gives null.
        return value == null ? null : value.toString();
    }
}
