package com.belvenix.collections;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A view of a Map with typed getters: changes made through it reach the map it wraps, which is
 * how FeatureExplorerRPC edits the example files it sends back.
 */
public class DataTypeMap extends AbstractMap {

    /**
     * The map is not copied. Reads and writes, including entrySet, go straight to it.
     */
    private final Map map;

    public DataTypeMap() {
        this(new HashMap());
    }

    public DataTypeMap(Map map) {
        this.map = map;
    }

    @Override
    public Set entrySet() {
        return map.entrySet();
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String key) {
        Object value = map.get(key);
        // A Boolean is returned as it is. Any other value is parsed from its text, so only "true"
        // in any case gives TRUE, and 1 gives FALSE.
        if (value == null || value instanceof Boolean) return (Boolean) value;
        return Boolean.valueOf(value.toString());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        // The default is used only when the key is missing or maps to null.
        return value == null ? defaultValue : value;
    }
}
