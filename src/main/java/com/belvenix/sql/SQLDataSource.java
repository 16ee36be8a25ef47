/*
 * Maps DataSource requests onto SQL against one table. The database and table names come from
 * DataSource properties with global defaults, and connection settings come from sql.<dbName>.url,
 * user and password. Each operation builds its statement text from known column names only,
 * collects values as positional parameters in placeholder order, and runs on a connection from
 * getConnection(). release() then closes that connection unless the queue's transaction owns it,
 * in which case endTransaction() and closeTransaction() finish it later. Add and update answer
 * with the stored record re-read by its key.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataSource over a table of a database named by the sql.* settings: fetch with criteria,
 * sorting and paging; add; update and remove by primary key. Every value is a parameter. In a
 * queue that holds an update, the requests on one database share one connection, which the queue
 * commits or rolls back.
 */
public class SQLDataSource extends BasicDataSource {

    /**
     * Operators that need only a single comparison map to their SQL operators here; clause()
     * handles every other operator itself.
     */
    private static final Map<String, String> COMPARISONS = Map.of("equals", "=", "notEqual", "<>",
            "greaterThan", ">", "greaterOrEqual", ">=", "lessThan", "<", "lessOrEqual", "<=");

    private String dbName;
    private String tableName;

    @Override
    protected boolean isValidSubclass() {
        return true;
    }

    @Override
    public void init(Map config, DSRequest request) throws Exception {
        super.init(config, request);
        // The database name also keys the shared connection and the commit bookkeeping.
        dbName = getProperty("dbName") != null ? getProperty("dbName") : Config.getGlobal().getString("sql.defaultDatabase");
        // Without a tableName property, the table takes the DataSource's ID.
        tableName = getProperty("tableName") != null ? getProperty("tableName") : dsName;
    }

    @Override
    public String getPrevailingSandboxOrDbName() {
        return dbName;
    }

    // Connections and transactions

    private String connectionKey() {
        // One attribute per database, so DataSources on different databases in one queue keep
        // separate connections.
        return "sql.connection." + dbName;
    }

    private Connection open() throws SQLException {
        Config config = Config.getGlobal();
        String prefix = "sql." + dbName + ".";
        return DriverManager.getConnection(config.getString(prefix + "url"),
                config.getString(prefix + "user", ""), config.getString(prefix + "password", ""));
    }

    /** The queue's shared connection when the queue holds an update, else a connection of its own. */
    private Connection getConnection(DSRequest request) throws SQLException {
        DSTransaction transaction = request.getDSTransaction();
        // Joining happens only when a transaction exists and the queue contains an update; a queue
        // of fetches alone opens one connection per request.
        boolean join = transaction != null && shouldAutoJoinTransaction(request) && transaction.requestQueueIncludesUpdates();
        // The flag is stored on the request because release() reads it to decide whether to close
        // the connection.
        request.setPartOfTransaction(join);
        if (!join) return open();
        Connection connection = transaction.getAttribute(connectionKey());
        if (connection == null) {
            connection = open();
            // Auto-commit is off on the shared connection, so every statement in the queue waits
            // for endTransaction() to commit or roll back together.
            connection.setAutoCommit(false);
            transaction.setAttribute(connectionKey(), connection);
        }
        return connection;
    }

    private void release(DSRequest request, Connection connection) throws SQLException {
        // A joined connection stays open for later requests in the queue until closeTransaction().
        if (!request.isPartOfTransaction()) connection.close();
    }

    @Override
    public Object getTransactionObject(DSRequest request) {
        DSTransaction transaction = request.getDSTransaction();
        return transaction == null ? null : transaction.getAttribute(connectionKey());
    }

    @Override
    public boolean shouldAutoJoinTransaction(DSRequest request) {
        return true;
    }

    @Override
    public boolean shouldAutoStartTransaction(DSRequest request, boolean ignoreExistingTransaction) {
        return isModificationRequest(request);
    }

    /** Commits or rolls back the queue's connection to this database, once per completion. */
    public void endTransaction(DSTransaction transaction, boolean commit) throws SQLException {
        Connection connection = transaction.getAttribute(connectionKey());
        // The committed and completed marks keyed by dbName stop a second DataSource on the same
        // database from ending the shared connection twice. With no connection, nothing joined, so
        // there is nothing to end.
        if (connection == null || transaction.isCommitted(dbName) || transaction.isCompleted(dbName)) return;
        if (commit) connection.commit(); else connection.rollback();
        transaction.setCommitted(dbName);
        transaction.addToCompletedList(dbName);
    }

    public void closeTransaction(DSTransaction transaction) {
        Connection connection = transaction.getAttribute(connectionKey());
        if (connection == null) return;
        // The attribute is removed before closing, so a later getConnection() in this transaction
        // opens a fresh connection rather than reusing a closed one.
        transaction.removeAttribute(connectionKey());
        try {
            connection.close();
        } catch (SQLException ignored) {
            // the connection is dropped either way
        }
    }

    // Operations

    @Override
    public DSResponse executeFetch(DSRequest request) throws Exception {
        List<Object> parameters = new ArrayList<>();
        String where = where(request.getCriteria(), parameters);
        String sql = "SELECT " + columns() + " FROM " + tableName + where + orderBy(request.getSortByFields());
        Connection connection = getConnection(request);
        try (PreparedStatement statement = prepare(connection, sql, parameters, false);
             ResultSet results = statement.executeQuery()) {
            // Paging happens in Java: every matching row is counted, but only indexes in [start,
            // end) are read, and a negative endRow means no upper bound. For startRow 20 and
            // endRow 30 over 25 matches, rows 20 to 24 are kept, and the response reports start
            // 20, end 25, total 25.
            long start = Math.max(0, request.getStartRow());
            long end = request.getEndRow() < 0 ? Long.MAX_VALUE : request.getEndRow();
            List<Map<String, Object>> rows = new ArrayList<>();
            long total = 0;
            for (; results.next(); total++) {
                if (total >= start && total < end) rows.add(read(results));
            }
            DSResponse response = new DSResponse();
            response.setData(rows);
            // A start past the last row is clamped to the total, so startRow 40 over 25 rows
            // answers start 25, end 25, with no data.
            response.setStartRow(Math.min(start, total));
            response.setEndRow(Math.min(start, total) + rows.size());
            response.setTotalRows(total);
            return response;
        } finally {
            release(request, connection);
        }
    }

    @Override
    public DSResponse executeAdd(DSRequest request) throws Exception {
        // Only known fields are inserted, converted to their types. The column list and the
        // placeholders follow the same map order.
        Map<String, Object> values = fieldValues(request.getValues());
        String sql = "INSERT INTO " + tableName + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        Connection connection = getConnection(request);
        try (PreparedStatement statement = prepare(connection, sql, new ArrayList<>(values.values()), true)) {
            statement.executeUpdate();
            Map keys = new LinkedHashMap();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                for (String key : getPrimaryKeys()) {
                    // A key is taken from the supplied values when present. Only otherwise is the
                    // next generated-key row consumed, reading its first column. If no generated
                    // row remains, the key is null.
                    keys.put(key, values.containsKey(key) || !generated.next() ? values.get(key) : generated.getObject(1));
                }
            }
            // Without primary keys, the inserted values themselves serve as criteria to re-read
            // the record.
            return recordResponse(request, connection, keys.isEmpty() ? values : keys);
        } finally {
            release(request, connection);
        }
    }

    @Override
    public DSResponse executeUpdate(DSRequest request) throws Exception {
        Object keys = keyCriteria(request);
        Map<String, Object> values = fieldValues(request.getValues());
        // Primary key columns are removed from the SET values, so an update never rewrites the key
        // it selects by.
        values.keySet().removeAll(getPrimaryKeys());
        Connection connection = getConnection(request);
        try {
            if (!values.isEmpty()) {
                // The SET parameters come first and where() appends the key parameters after them,
                // matching the placeholder order.
                List<Object> parameters = new ArrayList<>(values.values());
                String where = where(keys, parameters);
                // Values {name, price} give "UPDATE t SET name = ?, price = ? WHERE ...". With no
                // non-key values, no statement runs, but the current record is still returned.
                String sql = "UPDATE " + tableName + " SET " + String.join(" = ?, ", values.keySet()) + " = ?" + where;
                try (PreparedStatement statement = prepare(connection, sql, parameters, false)) {
                    statement.executeUpdate();
                }
            }
            return recordResponse(request, connection, keys);
        } finally {
            release(request, connection);
        }
    }

    @Override
    public DSResponse executeRemove(DSRequest request) throws Exception {
        Object keys = keyCriteria(request);
        List<Object> parameters = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + where(keys, parameters);
        Connection connection = getConnection(request);
        try (PreparedStatement statement = prepare(connection, sql, parameters, false)) {
            DSResponse response = new DSResponse();
            // The key criteria stand in as the removed record when at least one row was deleted;
            // otherwise the list is empty.
            response.setData(statement.executeUpdate() > 0 ? List.of(keys) : List.of());
            return response;
        } finally {
            release(request, connection);
        }
    }

    /** The record that the criteria select, as the response to an add or update. */
    private DSResponse recordResponse(DSRequest request, Connection connection, Object criteria) throws Exception {
        List<Object> parameters = new ArrayList<>();
        String sql = "SELECT " + columns() + " FROM " + tableName + where(criteria, parameters);
        DSResponse response = new DSResponse();
        try (PreparedStatement statement = prepare(connection, sql, parameters, false);
             ResultSet results = statement.executeQuery()) {
            // Only the first matching row is returned; data is null when none matches.
            response.setData(results.next() ? read(results) : null);
        }
        return response;
    }

    /**
     * The primary key values found in the criteria or else the values; without them, the criteria
     * on this DataSource's fields.
     */
    private Object keyCriteria(DSRequest request) throws Exception {
        Map criteria = (Map) request.getCriteria();
        List<String> primaryKeys = getPrimaryKeys();
        // Criteria are searched before values, and a source counts only when every primary key has
        // a non-null value in it. Criteria {id: 5} with values {id: 6} therefore selects id 5.
        for (Map source : new Map[] {criteria, request.getValues()}) {
            Map keys = new LinkedHashMap();
            for (String key : primaryKeys) {
                if (source.get(key) != null) keys.put(key, source.get(key));
            }
            if (!keys.isEmpty() && keys.size() == primaryKeys.size()) return keys;
        }
        // Without a complete key, the criteria on known fields are used instead. Both criteria and
        // values must be non-null maps.
        Map onFields = fieldValues(criteria);
        if (!onFields.isEmpty()) return onFields;
        throw new Exception("No primary key value for " + request.getOperationType() + " on DataSource " + dsName);
    }

    // SQL building

    private boolean isColumn(Object name) {
        // With no declared fields, any identifier-shaped string is a column, so "price" passes but
        // "a b" and "1x" do not. With declared fields, only their names pass, and non-strings
        // never pass.
        return name instanceof String && (getFields().isEmpty()
                ? ((String) name).matches("[A-Za-z_][A-Za-z0-9_]*") : hasField((String) name));
    }

    private String columns() {
        List<String> names = new ArrayList<>();
        for (Map field : getFields()) names.add((String) field.get("name"));
        // No declared fields means every column is selected with *.
        return names.isEmpty() ? "*" : String.join(", ", names);
    }

    private String fieldType(String name) {
        for (Map field : getFields()) {
            if (name.equals(field.get("name"))) return String.valueOf(field.get("type"));
        }
        return "text";
    }

    /** The values of known fields, each converted to its field's type. */
    private Map<String, Object> fieldValues(Map values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object name : values.keySet()) {
            // Keys that are not columns are dropped.
            if (isColumn(name)) result.put((String) name, toFieldType((String) name, values.get(name)));
        }
        return result;
    }

    private Object toFieldType(String name, Object value) {
        if (value == null) return null;
        if (value instanceof List) {
            List<Object> converted = new ArrayList<>();
            // Lists are converted element by element, which inSet() relies on.
            for (Object item : (List) value) converted.add(toFieldType(name, item));
            return converted;
        }
        String text = value.toString().trim();
        switch (fieldType(name)) {
            case "integer":
            case "sequence":
                // Strings are trimmed before parsing, so " 42 " on an integer field becomes 42L;
                // non-numeric text throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "float":
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            case "date":
                if (value instanceof Date) return new java.sql.Date(((Date) value).getTime());
                // Only the first ten characters, the yyyy-mm-dd part, are parsed, so a datetime
                // string keeps just its date.
                return java.sql.Date.valueOf(text.substring(0, Math.min(10, text.length())));
            case "datetime":
                if (value instanceof Date) return new Timestamp(((Date) value).getTime());
                if (value instanceof Number) return new Timestamp(((Number) value).longValue());
                // Text containing a T is parsed as an ISO-8601 instant with a zone designator;
                // other text must use the JDBC timestamp form yyyy-mm-dd hh:mm:ss.
                return text.contains("T") ? Timestamp.from(Instant.parse(text)) : Timestamp.valueOf(text);
            default:
                // Undeclared and other field types keep Date values and otherwise pass their
                // untrimmed text.
                return value instanceof Date ? value : value.toString();
        }
    }

    private String where(Object criteria, List<Object> parameters) {
        Map map = (Map) criteria;
        // Null or empty criteria add no WHERE clause, so every row matches.
        if (map == null || map.isEmpty()) return "";
        // Simple criteria such as {status: "open"} are converted to the advanced form first, so
        // clause() handles a single shape.
        if (!AdvancedCriteria.isAdvancedCriteria(map, this)) map = AdvancedCriteria.fromSimpleCriteria(map).getCriteriaAsMap();
        return " WHERE " + clause(map, parameters);
    }

    private String clause(Map criterion, List<Object> parameters) {
        String operator = (String) criterion.get("operator");
        if (criterion.get("criteria") instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object child : (List) criterion.get("criteria")) parts.add(clause((Map) child, parameters));
            if (parts.isEmpty()) return "1=1";
            String joined = "(" + String.join("or".equals(operator) ? " OR " : " AND ", parts) + ")";
            // "not" joins its children with AND and negates the whole group, as in NOT (a AND b);
            // an empty group matches every row.
            return "not".equals(operator) ? "NOT " + joined : joined;
        }
        String field = (String) criterion.get("fieldName");
        // Criteria on names that are no field of this DataSource select every row.
        if (!isColumn(field)) return "1=1";
        if (operator == null) operator = "equals";
        // The value is converted to the field's type before the operator is chosen, so a list for
        // inSet is converted element by element.
        Object value = toFieldType(field, criterion.get("value"));
        switch (operator) {
            case "isNull": return field + " IS NULL";
            case "notNull": return field + " IS NOT NULL";
            case "isBlank": return "(" + field + " IS NULL OR " + field + " = '')";
            case "notBlank": return "(" + field + " IS NOT NULL AND " + field + " <> '')";
            case "iContains":
                // Matching is case-insensitive by lowering both sides. Backslash, percent and
                // underscore in the search text are escaped to match literally, so "50%" becomes
                // the parameter "%50\%%".
                parameters.add("%" + String.valueOf(criterion.get("value")).toLowerCase()
                        .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
                return "LOWER(" + field + ") LIKE ? ESCAPE '\\'";
            case "betweenInclusive":
                List<String> bounds = new ArrayList<>();
                // Either bound may be missing, leaving an open range; with neither bound, the
                // criterion matches every row.
                if (criterion.get("start") != null) {
                    bounds.add(field + " >= ?");
                    parameters.add(toFieldType(field, criterion.get("start")));
                }
                if (criterion.get("end") != null) {
                    bounds.add(field + " <= ?");
                    parameters.add(toFieldType(field, criterion.get("end")));
                }
                return bounds.isEmpty() ? "1=1" : "(" + String.join(" AND ", bounds) + ")";
            case "inSet":
            case "notInSet":
                return inSet(field, value, "notInSet".equals(operator), parameters);
            default:
                String comparison = COMPARISONS.get(operator);
                if (comparison == null) throw new IllegalArgumentException("Unknown criteria operator: " + operator);
                // A null value becomes IS NULL for equals and IS NOT NULL for any other
                // comparison, since a comparison with NULL never matches in SQL.
                if (value == null) return field + ("equals".equals(operator) ? " IS NULL" : " IS NOT NULL");
                parameters.add(value);
                return field + " " + comparison + " ?";
        }
    }

    /** A null in the set matches a NULL column, which IN alone never does. */
    private String inSet(String field, Object value, boolean negate, List<Object> parameters) {
        // A single value is treated as a one-element set.
        List<Object> values = value instanceof List ? new ArrayList<>((List) value) : new ArrayList<>(List.of(value));
        boolean withNull = values.removeIf(item -> item == null);
        List<String> parts = new ArrayList<>();
        if (!values.isEmpty()) {
            parts.add(field + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
            parameters.addAll(values);
        }
        if (withNull) parts.add(field + " IS NULL");
        // An empty set matches nothing, so notInSet on it matches every row. Values [1, null] give
        // "(f IN (?) OR f IS NULL)".
        String clause = parts.isEmpty() ? "1=0" : "(" + String.join(" OR ", parts) + ")";
        return negate ? "NOT " + clause : clause;
    }

    private String orderBy(List<String> sortBy) {
        List<String> parts = new ArrayList<>();
        for (String sort : sortBy == null ? List.<String>of() : sortBy) {
            // A leading minus sorts descending, so "-price" gives "price DESC". Names that are not
            // columns are skipped.
            String field = sort.startsWith("-") ? sort.substring(1) : sort;
            if (isColumn(field)) parts.add(field + (sort.startsWith("-") ? " DESC" : ""));
        }
        return parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> parameters,
                                             boolean returnKeys) throws SQLException {
        PreparedStatement statement = returnKeys
                ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
        // JDBC parameter indexes are 1-based.
        for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
        return statement;
    }

    private Map<String, Object> read(ResultSet results) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        ResultSetMetaData meta = results.getMetaData();
        List<Map> fields = getFields();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            Object value = results.getObject(i);
            if (value instanceof Clob) value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
            // With declared fields, columns are named by position from the field list, which
            // matches the SELECT list built by columns(). Otherwise the result set's column label
            // is used.
            row.put(fields.isEmpty() ? meta.getColumnLabel(i) : (String) fields.get(i - 1).get("name"), value);
        }
        return row;
    }
}
