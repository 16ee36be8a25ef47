package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;

import java.util.Map;

/** Finds "ID.ds.xml" and makes the DataSource it defines. */
public class DataSourceManager {

    /**
     * Short alias for getDataSource(id), with no request and no tenant.
     */
    public static DataSource get(String id) throws Exception {
        return getDataSource(id);
    }

    public static DataSource getDataSource(String id) throws Exception {
        return getDataSource(id, null, (String) null);
    }

    public static DataSource getDataSource(String id, DSRequest request) throws Exception {
        return getDataSource(id, request, (String) null);
    }

    /** A tenantId given here is the request's tenant unless the request already has one. */
    public static DataSource getDataSource(String id, DSRequest request, String tenantId) throws Exception {
        // With a null request the tenantId has no effect, and a tenant already on the request is
        // never replaced.
        if (tenantId != null && request != null && request.getTenantId() == null) request.setTenantId(tenantId);
        return load(id, request);
    }

    public static DataSource getDataSource(String id, DSRequest request, DataTypeMap loadFlags) throws Exception {
        return load(id, request);
    }

    /** Drops what the instance holds for one request: its annotated copy of the config. */
    public static void free(DataSource ds) {
        // A null argument does nothing.
        if (ds != null) ds.annotatedConfig = null;
    }

    public static void freeDataSource(DataSource ds) {
        free(ds);
    }

    private static DataSource load(String id, DSRequest request) throws Exception {
        String file = DataStructCache.getInstanceFile(id, "datasources", "DS");
        // An id with no definition file gives null rather than an exception.
        if (file == null) return null;
        Map config = (Map) DataStructCache.loadInstance(file, id, "DS");
        // An ID declared inside the file wins over the id that was asked for.
        config.putIfAbsent("ID", id);
        return create(config, request);
    }

    /**
     * The class that serverConstructor names, else SQLDataSource for serverType "sql", else
     * BasicDataSource.
     */
    static DataSource create(Map config, DSRequest request) throws Exception {
        String constructor = (String) config.get("serverConstructor");
        // serverConstructor takes precedence over serverType. The named class needs a no-argument
        // constructor and must be a BasicDataSource, or this throws.
        BasicDataSource ds = constructor != null
                ? (BasicDataSource) Class.forName(constructor).getDeclaredConstructor().newInstance()
                : "sql".equals(config.get("serverType")) ? new SQLDataSource() : new BasicDataSource();
        // init always runs after construction, so every path gets the config and the request.
        ds.init(config, request);
        return ds;
    }
}
