/*
 * Wraps a criteria map and can build one from simple field-to-value criteria as an "and" group of
 * equals or inSet criteria. Relative date names are resolved by copying the tree from the top
 * down. At each level value, start and end are converted, and child criteria that are maps are
 * converted in the same way.
 */
package com.belvenix.criteria;

import com.belvenix.datasource.DataSource;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Criteria as a tree: a criterion is {fieldName, operator, value | start, end}, a group is
 * {operator: "and" | "or" | "not", criteria: [...]}.
 */
public class AdvancedCriteria {

    private Map criteria;

    private AdvancedCriteria(Map criteria) {
        this.criteria = criteria;
    }

    public static boolean isAdvancedCriteria(Map criteria, DataSource dataSource) {
        // A map counts as advanced when it carries the AdvancedCriteria marker or has a List under
        // "criteria".
        return criteria != null
                && ("AdvancedCriteria".equals(criteria.get("_constructor")) || criteria.get("criteria") instanceof List);
    }

    public static AdvancedCriteria fromCollections(Map criteria) {
        return new AdvancedCriteria(criteria);
    }

    /** Simple criteria {field: value} as an "and" of equals criteria, inSet for a List value. */
    public static AdvancedCriteria fromSimpleCriteria(Map simple) {
        List<Object> criteria = new ArrayList<>();
        // Criteria follow the simple map's key order; for example {status: "open", id: [1, 2]}
        // gives status equals "open" and id inSet [1, 2].
        for (Object key : simple.keySet()) {
            Object value = simple.get(key);
            Map<String, Object> criterion = new LinkedHashMap<>();
            criterion.put("fieldName", key);
            criterion.put("operator", value instanceof List ? "inSet" : "equals");
            criterion.put("value", value);
            criteria.add(criterion);
        }
        Map<String, Object> advanced = new LinkedHashMap<>();
        advanced.put("_constructor", "AdvancedCriteria");
        advanced.put("operator", "and");
        advanced.put("criteria", criteria);
        return new AdvancedCriteria(advanced);
    }

    /**
     * Replaces relative dates ("$now", "$today", "$yesterday", "$tomorrow", alone or as the value
     * of a RelativeDate object) by the dates they stand for; the criteria given are not changed.
     */
    public void convertRelativeDates(DataSource dataSource) {
        criteria = convert(criteria);
    }

    public Map getCriteriaAsMap() {
        return criteria;
    }

    private static Map convert(Map criterion) {
        // Each level is copied, so the maps passed in keep their relative date values; non-map
        // children are kept as they are.
        Map converted = new LinkedHashMap(criterion);
        for (String key : new String[] {"value", "start", "end"}) {
            if (converted.containsKey(key)) converted.put(key, relativeDate(converted.get(key)));
        }
        if (criterion.get("criteria") instanceof List) {
            List children = new ArrayList();
            for (Object child : (List) criterion.get("criteria")) children.add(child instanceof Map ? convert((Map) child) : child);
            converted.put("criteria", children);
        }
        return converted;
    }

    private static Object relativeDate(Object value) {
        // A RelativeDate object is replaced as a whole by the Date. Any value that is not a known
        // name, including a RelativeDate with another name, comes back unchanged.
        Object name = value instanceof Map && "RelativeDate".equals(((Map) value).get("_constructor"))
                ? ((Map) value).get("value") : value;
        if (!(name instanceof String)) return value;
        LocalDate today = LocalDate.now();
        switch ((String) name) {
            // $now keeps the time of day; the other names give midnight.
            case "$now": return new Date();
            case "$today": return startOf(today);
            case "$yesterday": return startOf(today.minusDays(1));
            case "$tomorrow": return startOf(today.plusDays(1));
            default: return value;
        }
    }

    private static Date startOf(LocalDate day) {
        // Midnight is taken in the JVM's default time zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
