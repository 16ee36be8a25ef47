package com.belvenix.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/** A simple type: a built-in one, or one declared in a "name.type.xml" file. */
public class SimpleType extends LinkedHashMap<String, Object> implements IType {

    public SimpleType(String name, Map<String, Object> config) {
        if (config != null) putAll(config);
        // A "name" from config wins; only a missing or null "name" takes the argument.
        putIfAbsent("name", name);
    }
}
