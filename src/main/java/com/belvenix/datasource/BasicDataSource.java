/*
 * Gives each operation type its own overridable method, and every one of them answers a failure
 * response until a subclass overrides it. The file methods build fetch, add, update and remove
 * operations as a client would send them and run them through this object's own execute, so they
 * work on whatever records a subclass stores. A file is found by the spec's primary keys and
 * changed by the primary keys of the record found, and its contents are kept as text.
 */
package com.belvenix.datasource;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSource that the others extend: it dispatches each operation to executeFetch, executeAdd,
 * executeUpdate or executeRemove, and keeps files as records of its own, in the fields fileName,
 * fileType, fileFormat, fileContents, fileLastModified and, where it has one, tenantId.
 */
public class BasicDataSource extends DataSource implements IType {

    public void init(Map config, DSRequest request) throws Exception {
        dsConfig = config;
        // The config's ID becomes the name used in error messages and in the operations the file
        // methods build.
        dsName = (String) config.get("ID");
    }

    /** Whether this class may stand for a DataSource: a subclass says so by overriding this. */
    protected boolean isValidSubclass() {
        // Only BasicDataSource itself passes; any subclass gets false unless it overrides this.
        return getClass() == BasicDataSource.class;
    }

    @Override
    public DSResponse execute(DSRequest request) throws Exception {
        // A null operation type becomes "null" and falls to the unsupported branch.
        switch (String.valueOf(request.getOperationType())) {
            case "fetch": return executeFetch(request);
            case "add": return executeAdd(request);
            case "update": return executeUpdate(request);
            case "remove": return executeRemove(request);
            default: return notSupported(request);
        }
    }

    public DSResponse executeFetch(DSRequest request) throws Exception {
        return notSupported(request);
    }

    public DSResponse executeAdd(DSRequest request) throws Exception {
        return notSupported(request);
    }

    public DSResponse executeUpdate(DSRequest request) throws Exception {
        return notSupported(request);
    }

    public DSResponse executeRemove(DSRequest request) throws Exception {
        return notSupported(request);
    }

    private DSResponse notSupported(DSRequest request) {
        DSResponse response = new DSResponse();
        // A negative status marks the failure, and run turns it into an exception carrying this
        // message.
        response.setStatus(-1);
        response.setData("Operation '" + request.getOperationType() + "' is not supported by DataSource '" + dsName + "'");
        return response;
    }

    /** A built-in type, or one declared in a "name.type.xml" file; null if there is neither. */
    public IType getSimpleType(String name, ValidationContext context) throws Exception {
        IType type = getBuiltinType(name);
        // Built-in names are checked first, so a custom type file with the same name is never
        // consulted.
        return type != null ? type : context.getCustomSimpleType(name, this);
    }

    public IType makeType(String name, Map config) {
        return new SimpleType(name, config);
    }

    /** What this DataSource's requests in a transaction share; none for a DataSource without one. */
    public Object getTransactionObject(DSRequest request) {
        return null;
    }

    public boolean shouldAutoJoinTransaction(DSRequest request) {
        return false;
    }

    public boolean shouldAutoStartTransaction(DSRequest request, boolean ignoreExistingTransaction) {
        return false;
    }

    protected List<String> getPrimaryKeys() {
        List<String> keys = new ArrayList<>();
        for (Map field : getFields()) {
            // String.valueOf lets primaryKey be either Boolean true or the text "true".
            if ("true".equals(String.valueOf(field.get("primaryKey")))) keys.add((String) field.get("name"));
        }
        return keys;
    }

    protected boolean hasField(String name) {
        return getFields().stream().anyMatch(field -> name.equals(field.get("name")));
    }

    // Files kept as records

    private DSResponse run(String operationType, Map data, Object sortBy) throws Exception {
        // Shaped like a client operation, so the DSRequest constructor puts data into values for
        // add and update and into criteria for fetch and remove.
        Map<String, Object> operation = new HashMap<>();
        operation.put("dataSource", dsName);
        operation.put("operationType", operationType);
        operation.put("data", data);
        operation.put("sortBy", sortBy);
        // Calls this object's execute directly, so the subclass's executeFetch and the other
        // overrides run without a DataSource lookup.
        DSResponse response = execute(new DSRequest(operation));
        if (response.getStatus() < 0) throw new Exception(String.valueOf(response.getData()));
        return response;
    }

    private List<Map> findFiles(Object criteria, Object sortBy) throws Exception {
        // Criteria that are not a Map are replaced by an empty map; data that is not a List gives
        // no files.
        Object data = run("fetch", criteria instanceof Map ? (Map) criteria : new HashMap(), sortBy).getData();
        return data instanceof List ? (List<Map>) data : new ArrayList<>();
    }

    /** A spec that names no file finds no file. */
    private Map fileKeys(DSFileSpec spec) throws FileNotFoundException {
        // The spec's primary keys become the fetch criteria.
        if (spec.getFileName() == null) throw new FileNotFoundException("No file name in " + spec + " for DataSource " + dsName);
        return spec.getPrimaryKeys();
    }

    private Map findFile(DSFileSpec spec) throws Exception {
        List<Map> files = findFiles(fileKeys(spec), spec.getSortBy());
        // Where several records match, the first in the spec's sortBy order is the one read or
        // updated.
        return files.isEmpty() ? null : files.get(0);
    }

    private Map existingFile(DSFileSpec spec) throws Exception {
        Map file = findFile(spec);
        if (file == null) throw new FileNotFoundException("No file " + spec + " in DataSource " + dsName);
        return file;
    }

    private Map keysOf(Map record) {
        Map keys = new LinkedHashMap();
        // Only primary key values, which is what the update and remove operations match on.
        for (String key : getPrimaryKeys()) keys.put(key, record.get(key));
        return keys;
    }

    private static String contents(Map file) {
        Object contents = file.get("fileContents");
        // Missing contents read as empty text, so such a file has size 0.
        return contents == null ? "" : contents.toString();
    }

    @Override
    public String getFileTenantIdField() {
        return hasField("tenantId") ? "tenantId" : null;
    }

    @Override
    public boolean hasFile(DSFileSpec spec) throws Exception {
        return findFile(spec) != null;
    }

    @Override
    public Reader getFile(DSFileSpec spec) throws Exception {
        Map file = findFile(spec);
        // An absent file gives null here, where getFileSize and the other existingFile callers
        // throw FileNotFoundException.
        return file == null ? null : new StringReader(contents(file));
    }

    @Override
    public InputStream getFileAsInputStream(DSFileSpec spec) throws Exception {
        Map file = findFile(spec);
        return file == null ? null : new ByteArrayInputStream(contents(file).getBytes(StandardCharsets.UTF_8));
    }

    /** Overwrites the file if it exists, else adds it. */
    @Override
    public void saveFile(DSFileSpec spec, Object contents) throws Exception {
        Map values = new LinkedHashMap();
        // Bytes are decoded as UTF-8, the same charset getFileAsInputStream encodes with, so text
        // contents survive a save and a read.
        values.put("fileContents", contents instanceof byte[]
                ? new String((byte[]) contents, StandardCharsets.UTF_8) : String.valueOf(contents));
        values.put("fileLastModified", new Date());
        Map existing = findFile(spec);
        if (existing != null) {
            // An update changes only the contents and modified time, keyed by the existing
            // record's primary keys; name, type and format stay.
            values.putAll(keysOf(existing));
            run("update", values, null);
            return;
        }
        values.put("fileName", spec.getFileName());
        values.put("fileType", spec.getFileType());
        values.put("fileFormat", spec.getFileFormat());
        // The tenant is stored only when this DataSource has a tenantId field and the spec gives a
        // tenant.
        if (getFileTenantIdField() != null && spec.getFileTenantId() != null) values.put("tenantId", spec.getFileTenantId());
        run("add", values, null);
    }

    @Override
    public List removeFile(DSFileSpec spec) throws Exception {
        List<Map> files = findFiles(fileKeys(spec), null);
        // Every matching record is removed, one remove per record, and the removed records are
        // returned.
        for (Map file : files) run("remove", keysOf(file), null);
        return files;
    }

    @Override
    public void renameFile(DSFileSpec from, DSFileSpec to) throws Exception {
        // The source must exist; its contents and modified time are left as they were.
        Map values = keysOf(existingFile(from));
        values.put("fileName", to.getFileName());
        values.put("fileType", to.getFileType());
        values.put("fileFormat", to.getFileFormat());
        run("update", values, null);
    }

    @Override
    public long getFileSize(DSFileSpec spec) throws Exception {
        // Size is in UTF-8 bytes, so "é" counts as 2.
        return contents(existingFile(spec)).getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public long getFileLastModified(DSFileSpec spec) throws Exception {
        Object modified = existingFile(spec).get("fileLastModified");
        // Any value that is not a Date gives 0.
        return modified instanceof Date ? ((Date) modified).getTime() : 0;
    }

    /** The matching files' records without their contents. */
    @Override
    public List<Map<String, Object>> listFiles(Object criteria, DSRequest request) throws Exception {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map file : findFiles(criteria, null)) {
            // Copies are edited, so the records fetched keep their contents.
            Map<String, Object> attributes = new LinkedHashMap<>(file);
            attributes.remove("fileContents");
            files.add(attributes);
        }
        return files;
    }
}
