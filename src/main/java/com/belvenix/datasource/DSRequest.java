/*
 * Holds one DataSource operation, built in code or from a client's operation map, and runs it.
 * execute looks up the DataSource (through the queue's transaction when there is one), applies
 * earlier responses' values, and runs it. Outside a queue it frees the DataSource straight after;
 * inside one, the queue later commits, rolls back and frees. Adding to criteria turns them into an
 * "and" group that wraps what was there before.
 */
package com.belvenix.datasource;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.util.DataTools;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One operation on a DataSource: fetch, add, update or remove. */
public class DSRequest extends BaseRequest {

    private String dataSourceName;
    private String operationType;
    private String operationId;
    private String tenantId;
    /**
     * Criteria and values start empty and keep insertion order, so addToCriteria and getValues
     * never see null unless a setter is given one.
     */
    private Map criteria = new LinkedHashMap();
    private Map values = new LinkedHashMap();
    private List<String> sortBy;
    /**
     * The row range defaults to the whole result: from row 0 with no end.
     */
    private long startRow = 0;
    private long endRow = -1;
    private final Map<String, Object> parameters = new HashMap<>();
    /**
     * Instances cached here are all freed by freeAllResources.
     */
    private final Map<String, DataSource> cachedDataSources = new HashMap<>();
    private DataSource dataSource;
    /**
     * A DataSource whose freeing waits for freeAllResources, and happens then only if the request
     * has started.
     */
    private DataSource freeResourcesHandler;
    private DSTransaction dsTransaction;
    private RequestContext context;
    /**
     * Null until set, so callers can tell "not yet decided" from false with
     * isPartOfTransactionKnown.
     */
    private Boolean partOfTransaction;
    private boolean requestStarted;

    public DSRequest() {
    }

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    /**
     * A request as a client sends it: dataSource, operationType (fetch when absent), operationId,
     * data (the criteria of a fetch or remove, the values of an add or update), sortBy (a list or a
     * comma-separated string, "-" for descending), startRow and endRow.
     */
    public DSRequest(Map<String, Object> operation) {
        // A missing operationType makes the request a fetch.
        this((String) operation.get("dataSource"),
                operation.get("operationType") == null ? "fetch" : (String) operation.get("operationType"));
        operationId = (String) operation.get("operationId");
        Object data = operation.get("data");
        if (data instanceof Map) {
            // The data is copied, so later criteria changes leave the client's map as it was; data
            // that is not a Map is ignored.
            if ("add".equals(operationType) || "update".equals(operationType)) values = new LinkedHashMap((Map) data);
            else criteria = new LinkedHashMap((Map) data);
        }
        Object sort = operation.get("sortBy");
        // Text is split by DataTools into field names; a List is kept as given, not copied.
        if (sort instanceof String) sortBy = DataTools.commaSeparatedStringToList((String) sort);
        else if (sort instanceof List) sortBy = (List<String>) sort;
        // Either a number or numeric text is read through String.valueOf; other text throws
        // NumberFormatException.
        if (operation.get("startRow") != null) startRow = Long.parseLong(String.valueOf(operation.get("startRow")));
        if (operation.get("endRow") != null) endRow = Long.parseLong(String.valueOf(operation.get("endRow")));
    }

    /**
     * Runs the operation on its DataSource; inside a queue, values of earlier responses are first
     * applied as the operation binding says.
     */
    public DSResponse execute() throws Exception {
        // Marked before the lookup, so freeAllResources frees the registered handler even when the
        // lookup or the operation throws.
        requestStarted = true;
        try {
            DataSource ds = getDataSource();
            if (ds == null) throw new Exception("DataSource '" + dataSourceName + "' not found");
            // Earlier values are applied before the DataSource runs, so whatever they set is in
            // place when it reads the request.
            if (dsTransaction != null) dsTransaction.applyEarlierResponseValues(this);
            return ds.execute(this);
        } finally {
            // In finally, so a request outside a queue frees its DataSource whether or not the
            // operation throws.
            if (shouldFreeOnExecute()) freeResources();
        }
    }

    public DataSource getDataSource() throws Exception {
        if (dataSource == null && dataSourceName != null) {
            // Looked up once and kept in the field; inside a queue the transaction does the
            // lookup.
            dataSource = dsTransaction != null ? dsTransaction.getDataSource(dataSourceName, this)
                    : DataSourceManager.getDataSource(dataSourceName, this);
        }
        return dataSource;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOperationId() {
        return operationId;
    }

    public DSRequest setOperationId(String operationId) {
        this.operationId = operationId;
        return this;
    }

    public Object getCriteria() {
        return criteria;
    }

    public DSRequest setCriteria(Map criteria) {
        this.criteria = criteria;
        return this;
    }

    public void addToCriteria(AdvancedCriteria criterion) {
        addCriterion(criterion.getCriteriaAsMap());
    }

    public void addToCriteria(String fieldName, Object value) {
        // Simple criteria just gain a key; advanced criteria get an equals criterion in a new
        // "and" group.
        if (AdvancedCriteria.isAdvancedCriteria(criteria, null)) addToCriteria(fieldName, "equals", value, null, null);
        else criteria.put(fieldName, value);
    }

    public void addToCriteria(String fieldName, String operator, Object value, Object start, Object end) {
        Map<String, Object> criterion = new LinkedHashMap<>();
        criterion.put("fieldName", fieldName);
        criterion.put("operator", operator);
        // A null value, start or end is left out of the criterion rather than stored as null.
        if (value != null) criterion.put("value", value);
        if (start != null) criterion.put("start", start);
        if (end != null) criterion.put("end", end);
        addCriterion(criterion);
    }

    /** The criteria become an "and" of what they were and the new criterion. */
    private void addCriterion(Map criterion) {
        List<Object> parts = new ArrayList<>();
        // For example, {a: 1} plus b greaterThan 5 becomes an "and" of the group for a equals 1
        // and the new criterion; empty criteria add no part.
        if (AdvancedCriteria.isAdvancedCriteria(criteria, null)) parts.add(criteria);
        else if (!criteria.isEmpty()) parts.add(AdvancedCriteria.fromSimpleCriteria(criteria).getCriteriaAsMap());
        parts.add(criterion);
        // A new top-level map each time, so every call nests the old criteria one level deeper.
        criteria = new LinkedHashMap();
        criteria.put("_constructor", "AdvancedCriteria");
        criteria.put("operator", "and");
        criteria.put("criteria", parts);
    }

    public Map getValues() {
        return values;
    }

    public DSRequest setValues(Map values) {
        this.values = values;
        return this;
    }

    public List<String> getSortByFields() {
        return sortBy;
    }

    public long getStartRow() {
        return startRow;
    }

    /** -1 when the request asks for every row from startRow on. */
    public long getEndRow() {
        return endRow;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public DSTransaction getDSTransaction() {
        return dsTransaction;
    }

    public void setDSTransaction(DSTransaction dsTransaction) {
        this.dsTransaction = dsTransaction;
    }

    public boolean isPartOfTransaction() {
        // An unknown state counts as not part of a transaction.
        return Boolean.TRUE.equals(partOfTransaction);
    }

    public boolean isPartOfTransactionKnown() {
        return partOfTransaction != null;
    }

    public void setPartOfTransaction(boolean partOfTransaction) {
        this.partOfTransaction = partOfTransaction;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public HttpServletRequest getHttpServletRequest() {
        return context == null ? null : context.getRequest();
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public void setRequestStarted(boolean requestStarted) {
        this.requestStarted = requestStarted;
    }

    public DataSource getCachedDataSourceInstance(String name) {
        return cachedDataSources.get(name);
    }

    public void cacheDataSourceInstance(String name, DataSource ds) {
        cachedDataSources.put(name, ds);
    }

    public boolean hasFreeResourcesHandler() {
        return freeResourcesHandler != null;
    }

    /** The DataSource is freed with this request's other resources. */
    public void registerFreeResourcesHandler(DataSource ds) {
        freeResourcesHandler = ds;
    }

    @Override
    public void commit(DSTransaction transaction) throws Exception {
        // Only a request marked part of the transaction and run on a SQLDataSource ends it; commit
        // passes true and rollback passes false.
        if (isPartOfTransaction() && dataSource instanceof SQLDataSource) {
            ((SQLDataSource) dataSource).endTransaction(transaction, true);
        }
    }

    @Override
    public void rollback(DSTransaction transaction) throws Exception {
        if (isPartOfTransaction() && dataSource instanceof SQLDataSource) {
            ((SQLDataSource) dataSource).endTransaction(transaction, false);
        }
    }

    /** A request outside a queue frees its DataSource once it has run; in a queue, with the queue. */
    @Override
    public boolean shouldFreeOnExecute() {
        return dsTransaction == null;
    }

    @Override
    public void freeResources() {
        DataSourceManager.free(dataSource);
    }

    @Override
    public void freeQueueResources() {
        // Only a SQLDataSource run inside a queue has a transaction to close.
        if (dsTransaction != null && dataSource instanceof SQLDataSource) {
            ((SQLDataSource) dataSource).closeTransaction(dsTransaction);
        }
    }

    @Override
    public void freeAllResources() {
        freeResources();
        freeQueueResources();
        // Each DataSource cached on this request is freed along with its own.
        cachedDataSources.values().forEach(DataSourceManager::free);
        // The handler is freed only if the request started, through execute or setRequestStarted.
        if (requestStarted) DataSourceManager.free(freeResourcesHandler);
    }
}
