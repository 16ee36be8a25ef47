/*
 * Base for DataSources built from a parsed config map. It reads fields, properties and operation
 * bindings from that map, and leaves running operations and storing files to subclasses. A request
 * can work on a copy of the config made by _cloneConfigForSecurityAnnotations, which
 * getAnnotatedConfig returns in place of the config once it exists. Static helpers give built-in
 * types, relative date conversion and shared default load flags.
 */
package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.xml.XML;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A DataSource made from its config (the parsed "ID.ds.xml"): the config, the operations it runs
 * and the files it may store.
 */
public abstract class DataSource {

    private static final List<String> BUILTIN_TYPES = Arrays.asList(
            "text", "integer", "float", "boolean", "date", "datetime", "time", "sequence", "any", "binary");

    /**
     * Static, so it is one map for every DataSource; changes made through getLoadFlags are seen by
     * all of them.
     */
    private static final DataTypeMap loadFlags = new DataTypeMap();

    protected Map dsConfig;
    protected String dsName;
    /** The copy of the config that carries this request's security annotations. */
    Map annotatedConfig;

    public static DataSource fromXML(String xml) throws Exception {
        // The XML is parsed to records and handed to DataSourceManager.create to build the
        // instance.
        return DataSourceManager.create((Map) XML.toDSRecords(new StringReader(xml), null), null);
    }

    /** The criterion with its relative dates resolved, as AdvancedCriteria.convertRelativeDates does. */
    public static Map convertRelativeDates(Map criterion, DSRequest request) {
        AdvancedCriteria criteria = AdvancedCriteria.fromCollections(criterion);
        // The conversion replaces the wrapped map with a converted copy, so the criterion passed
        // in keeps its relative dates.
        criteria.convertRelativeDates(null);
        return criteria.getCriteriaAsMap();
    }

    public static IType getBuiltinType(String name) {
        // A new SimpleType with no config on each call; unknown names give null.
        return BUILTIN_TYPES.contains(name) ? new SimpleType(name, null) : null;
    }

    /** The load flags that apply when a request gives none. */
    public static DataTypeMap getLoadFlags() {
        return loadFlags;
    }

    public abstract DSResponse execute(DSRequest request) throws Exception;

    public String getName() {
        return dsName;
    }

    public String getID() {
        return dsName;
    }

    public String getInstanceId() {
        // The identity hash in hex tells apart instances that share a name.
        return dsName + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public Map getConfig() {
        return dsConfig;
    }

    public Map getAnnotatedConfig() {
        return annotatedConfig != null ? annotatedConfig : dsConfig;
    }

    /** Copies the config and its fields, so that annotations never reach the config itself. */
    public void _cloneConfigForSecurityAnnotations() {
        // Only the top map and each field map are copied; nested values inside a field are still
        // shared with the config.
        annotatedConfig = new LinkedHashMap(dsConfig);
        List fields = new ArrayList();
        for (Map field : getFields()) fields.add(new LinkedHashMap(field));
        // fields is set only when the config has it, so a config without fields gets no empty
        // list.
        if (dsConfig.get("fields") != null) annotatedConfig.put("fields", fields);
    }

    public boolean isServerOnly() {
        // getProperty's toString lets both Boolean true and the text "true" pass; anything else is
        // false.
        return "true".equals(getProperty("serverOnly"));
    }

    public String getProperty(String name) {
        Object value = dsConfig.get(name);
        return value == null ? null : value.toString();
    }

    protected List<Map> getFields() {
        Object fields = dsConfig.get("fields");
        // A missing or non-list fields entry gives an empty list that cannot be changed.
        return fields instanceof List ? (List<Map>) fields : Collections.emptyList();
    }

    /** The operationBinding of the config with this operationType and operationId, or null. */
    public Map getOperationBinding(String operationType, String operationId) {
        Object bindings = dsConfig.get("operationBindings");
        if (bindings instanceof List) {
            for (Object binding : (List) bindings) {
                Map map = (Map) binding;
                // Both must match exactly, so a null operationId matches only a binding without
                // one; the first match wins.
                if (Objects.equals(operationType, map.get("operationType"))
                        && Objects.equals(operationId, map.get("operationId"))) {
                    return map;
                }
            }
        }
        return null;
    }

    public Map normalizeAdvancedCriteria(Map criteria) {
        Map normalized = new LinkedHashMap(criteria);
        normalized.put("_constructor", "AdvancedCriteria");
        // Only a group, which has a criteria list, gets a default "and"; a single criterion gets
        // just the marker.
        if (normalized.get("criteria") instanceof List) normalized.putIfAbsent("operator", "and");
        return normalized;
    }

    public boolean isModificationRequest(DSRequest request) {
        // Every other type, fetch included, is not a modification.
        return Arrays.asList("add", "update", "remove").contains(request.getOperationType());
    }

    public String getPrevailingSandboxOrDbName() {
        return getProperty("dbName");
    }

    public abstract String getFileTenantIdField();

    public abstract boolean hasFile(DSFileSpec spec) throws Exception;

    public abstract Reader getFile(DSFileSpec spec) throws Exception;

    public abstract InputStream getFileAsInputStream(DSFileSpec spec) throws Exception;

    public abstract void saveFile(DSFileSpec spec, Object contents) throws Exception;

    public abstract List removeFile(DSFileSpec spec) throws Exception;

    public abstract void renameFile(DSFileSpec from, DSFileSpec to) throws Exception;

    public abstract long getFileSize(DSFileSpec spec) throws Exception;

    public abstract long getFileLastModified(DSFileSpec spec) throws Exception;

    public abstract List<Map<String, Object>> listFiles(Object criteria, DSRequest request) throws Exception;
}
