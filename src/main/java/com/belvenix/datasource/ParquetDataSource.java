package com.belvenix.datasource;

import com.belvenix.base.Config;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.io.SeekableInputStream;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetDataSource extends BasicDataSource {

	@Override
    protected boolean isValidSubclass() {
        return true;
    }
	    
	/**
	 * Wrap config to add support for additional properties that require custom
	 * pre-processing before passing up to BasicDataSource init():"autoDeriveSchema"
	 * <ul>
	 * <li>When {@code autoDeriveSchema="true"}, this init() method will
	 * introspect the parquet file and add {@code <field>} definitions for
	 * any columns not already declared in the DataSource definition.</li>
	 * 
	 * </ul>
	 * 
	 */
	@Override
	public void init(Map theConfig, DSRequest dsRequest) throws Exception {
	    // Work on a copy so the caller's config map is never changed; LinkedHashMap keeps the
	    // original key order.
	    Map cfg = new LinkedHashMap<>(theConfig);
	
	    // 1) Remember the original property value (if present)
	    Object autoDeriveObj = cfg.get("autoDeriveSchema");
	    // Only the string "true" (any case, surrounding spaces ignored) turns derivation on;
	    // Boolean.TRUE also works because String.valueOf gives "true".
	    boolean requestedAutoDerive = autoDeriveObj != null && "true".equalsIgnoreCase(String.valueOf(autoDeriveObj).trim());
	
	    // 2) If requested, always run the raw-Parquet derivation on every init()
	    if (requestedAutoDerive) {
	        Object rawFields = cfg.get("fields");
	        boolean needsDerive = rawFields == null || (rawFields instanceof List && ((List) rawFields).isEmpty());	    	
            boolean mergeWithDeclaredFields = true;
	          
	        // mergeWithDeclaredFields is always true, so this branch runs whenever
	        // autoDeriveSchema is on, even if fields are already declared.
	        if (needsDerive || mergeWithDeclaredFields) {
	            // existing config fields (normalized)
	            List<Map<String, Object>> existing = normalizeFieldsList(rawFields);
	
	            // existing names for fast membership checks
	            Set<String> existingNames = new HashSet<>();
	            // Declared fields come first; derived fields are only appended, so a declared
	            // field always wins over a derived one with the same name.
	            for (Map<String, Object> f : existing) {
	                Object n = f.get("name");
	                if (n != null) existingNames.add(String.valueOf(n));
	            }
	
	            // derived fields (same structure/format)
	            List<Map<String, Object>> derived = deriveParquetSchemaFromConfig(cfg);
	
	            // append any derived field not already in the config (preserves original order first)
	            for (Map<String, Object> fd : derived) {
	                // A derived field has a non-null name from the schema, so String.valueOf here
	                // never yields "null" in practice.
	                String name = String.valueOf(fd.get("name"));
	                if (!existingNames.contains(name)) {
	                    existing.add(fd);
	                }
	            }
	
	            // always write back the full list, config-first then missing derived appended
	            cfg.put("fields", existing);
	        }
	
	        // 3) Mask the property so BasicDataSource (and its superclasses) never interpret it
	        cfg.put("autoDeriveSchema", Boolean.FALSE);
	    }
	
	    // 4) Delegate to BasicDataSource init to complete normal DS setup
	    super.init(cfg, dsRequest);
	
	    // 5) Restore the flag in dsConfig for introspection
	    if (requestedAutoDerive) {
	        // The masked value was what the superclass saw; dsConfig gets TRUE again afterwards so
	        // later code can tell derivation was asked for.
	        dsConfig.put("autoDeriveSchema", Boolean.TRUE);
	    }
	}
	
	private static List<Map<String, Object>> normalizeFieldsList(Object rawFields) {
	    // Accepts null or a List; returns a mutable list holding only the Map entries
	    List<Map<String, Object>> out = new ArrayList<>();
	    // Anything other than a List, including null, gives an empty list, and non-Map entries are
	    // dropped.
	    if (rawFields instanceof List) {
	        for (Object o : (List) rawFields) {
	            if (o instanceof Map) out.add((Map<String, Object>) o);
	        }
	    }
	    return out;
	}
	
	/**
	 * Build {@code fields} directly from the top-level Parquet schema columns. This
	 * does <em>not</em> preserve minOccurs/maxOccurs or other nested structure.
	 * 
	 * ## Mapping details
	 * 
	 * ### Names + titles
	 *  - name = Parquet field name exactly
	 *  - title = formatTitle(name) -> transforms snake_case and kebab-case to
	 *    Title Case:
	 *     - hello_world -> "Hello World"
	 *     - foo-bar -> "Foo Bar"
	 *
	 * ### Types
	 * Conservative mapping:
	 * <ul>
	 * <li>INT32/INT64 -> integer</li>
	 * <li>FLOAT/DOUBLE -> float</li>
	 * <li>BOOLEAN -> boolean</li>
	 * <li>INT96 -> datetime</li>
	 * <li>fallback: -> text</li>
	 * </ul>
	 * 
	 * ### Optional vs required
	 * Don't set required=true for Parquet columns in auto-derived schema.
	 * 
	 * ## Behavior
	 * <ul>
	 * <li>Plain paths are resolved relative to Config webRoot and opened as a LocalParquetInputFile (RandomAccessFile seek).</li>
	 * <li>https://... URLs are allowed and loaded once into memory.</li>
	 * <li>file:// URLs are supported with the same "webRoot-relative" semantics as plain relative paths.</li>
	 * </ul>
	 *
	 * @throws IllegalArgumentException if the config has no dataURL
	 */
	private static List<Map<String, Object>> deriveParquetSchemaFromConfig(Map cfg) throws Exception {
	    // asString turns an empty value into null, and the trim check below also rejects a blank
	    // one.
	    String dataURL = asString(cfg.get("dataURL"));
	    if (dataURL == null || dataURL.trim().isEmpty()) {
	        throw new IllegalArgumentException("No dataURL in DS config (required for parquet schema derivation)");
	    }

	    // Use the same resolver as executeFetch()
	    InputFile input = resolveInputFileFromDataURL(dataURL, "config");

	    // Read schema directly from the parquet footer (no row scanning, no data read)
	    MessageType schema = readParquetSchema(input);

	    List<Map<String, Object>> fields = new ArrayList<>();
	    // Only top-level columns are mapped; a nested group becomes one text field under its group
	    // name.
	    for (Type f : schema.getFields()) {
	        Map<String, Object> fd = new LinkedHashMap<>();
	        String name = f.getName();

	        fd.put("name", name);
	        fd.put("title", formatTitle(name));

	        // Conservative type mapping
	        String type = "text";
	        if (f.isPrimitive()) {
	            PrimitiveType pt = f.asPrimitiveType();
	            PrimitiveType.PrimitiveTypeName ptn = pt.getPrimitiveTypeName();
	            type = mapType(ptn);
	        } // else: groups -> keep "text"

	        fd.put("type", type);
	        fields.add(fd);
	    }

	    return fields;
	}

	private static String asString(Object o) {
	    if (o == null) return null;
	    String s = String.valueOf(o);
	    // An empty string is treated the same as a missing value.
	    return s.isEmpty() ? null : s;
    }    
	    
	private static String mapType(PrimitiveType.PrimitiveTypeName pt) {
	    switch (pt) {
	        case INT32:
	        case INT64:
	            return "integer";
	        case FLOAT:
	        case DOUBLE:
	            return "float";
	        case BOOLEAN:
	            return "boolean";
	        case INT96:
	            // Commonly used for timestamps in Parquet
	            return "datetime";
	        default:
	            return "text";
	    }
	}

	/**
	 * Builds the {@code title} based on the Parquet field-name, turning
	 * underscore_case or kebab-case column names into Title Case. Examples:
	 * <ul>
	 * <li>hello_world -> "Hello World"</li>
	 * <li>foo-bar -> "Foo Bar"</li>
	 * </ul>
	 */
	private static String formatTitle(String fieldName) {
	    if (fieldName == null || fieldName.isEmpty()) return fieldName;
	
	    StringBuilder title = new StringBuilder();
	    // Only the first character of each word is upper-cased and the rest is kept as is, so
	    // "helloWorld" stays "HelloWorld". Each separator becomes one space, so "a__b" gives "A
	    // B".
	    boolean capNext = true; // capitalize first word
	
	    for (char c : fieldName.toCharArray()) {
	        if (c == '_' || c == '-') {
	            title.append(' ');
	            capNext = true;
	        } else {
	            if (capNext) {
	                title.append(Character.toUpperCase(c));
	                capNext = false;
	            } else {
	                title.append(c);
	            }
	        }
	    }
	    return title.toString();
	}

	
	/**
	 * Override executeFetch() to handle Parquet-specific fetch behavior
	 * (pagination, filtering and sorting) via {@link #executeParquetFetch(DSRequest)}.
	 */
    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        // delegate to the parquet fetch logic
        return executeParquetFetch(req);
    }

	/**
	 * Implements fetch behaviour, including pagination, filtering, and sorting.
	 * 
	 */
    public DSResponse executeParquetFetch(DSRequest req) throws Exception {		
        DSResponse res = new DSResponse();
        List<Map<String, Object>> allRows = new ArrayList<>();

        try {
        	InputFile inputFile = resolveParquetInputFileFromDS();

            // read file via helper (footer-first, then row scan)
            ParquetReadOptions options = createDefaultParquetReadOptions();
            ParquetMeta meta = readParquetMeta(inputFile, options);
            MessageType schema = meta.schema;
            
            // materialize all rows as Maps (for filtering/sorting)
            forEachParquetRow(inputFile, schema, options, null, g -> {
                Map<String, Object> row = new HashMap<>();
                for (Type t : schema.getFields()) {
                    String fld = t.getName();
                    // Looked up by name for each row; the value equals the loop position for
                    // top-level fields.
                    int idx    = schema.getFieldIndex(fld);
                    Object value = convertParquetValue(g, idx, t);
                    row.put(fld, value);
                }
                allRows.add(row);
            });

            // --- CRITERIA FILTERING ---
            Object critObj = req.getCriteria();
            Map<String,Object> simpleCrit = null;
            // Criteria that are not a Map are ignored and every row is returned.
            if (critObj instanceof Map) simpleCrit = (Map<String,Object>) critObj;

            List<Map<String, Object>> filteredRows;
            if (simpleCrit != null && !simpleCrit.isEmpty()) {
                filteredRows = new ArrayList<>();
                for (Map<String, Object> row : allRows) {
                    boolean matches = true;
                    for (Map.Entry<String, Object> entry : simpleCrit.entrySet()) {
                        Object rowVal  = row.get(entry.getKey());
                        Object critVal = entry.getValue();
                        if (!valueMatches(rowVal, critVal)) { matches = false; break; }
                    }
                    if (matches) filteredRows.add(row);
                }
            } else {
                filteredRows = allRows;
            }

            // --- SORTING ---
            List<String> sortCriteria = req.getSortByFields();
            if (sortCriteria != null && !sortCriteria.isEmpty()) {
                sortRows(filteredRows, sortCriteria);
            }

            // --- PAGING ---
            int startRow = (int) Math.max(0, req.getStartRow());
            int endRow;
            // A negative end row means "to the end of the filtered rows".
            if (req.getEndRow() < 0) {
                endRow = filteredRows.size();
            } else {
                endRow = (int) Math.min(filteredRows.size(), req.getEndRow());
            }
            // Keeps the page empty rather than throwing when the start is past the end, e.g. start
            // 50 with 20 matching rows gives start 20, end 20.
            if (startRow > endRow) startRow = endRow;
            List<Map<String, Object>> pageRows = new ArrayList<>();
            for (int i = startRow; i < endRow; i++) {
                pageRows.add(filteredRows.get(i));
            }
            // Equals endRow here; it is what the client sees as the last returned index.
            int actualEndRow = startRow + pageRows.size();

            // --- RESPONSE ---
            res.setData(pageRows);
            res.setStartRow(startRow);
            res.setEndRow(actualEndRow);
            // totalRows is the number of rows that match the criteria, not the file's row count.
            res.setTotalRows(filteredRows.size());
            res.setStatus(0);

        } catch (Exception e) {
            // Failures are not thrown; the client gets status -1 and a single data record whose
            // "error" key holds the message.
            System.err.println("Error in executeFetch: " + e.getMessage());
            e.printStackTrace();
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", e.getMessage());
            List<Map<String, Object>> err = new ArrayList<>();
            err.add(errorMap);
            res.setData(err);
            res.setStatus(-1);
        }
        
        return res;
    } 

    private static Object convertParquetValue(Group g, int idx, Type type) {
        try {
            // Zero repetitions means the optional value is absent in this record, reported as
            // null.
            if (g.getFieldRepetitionCount(idx) == 0) return null;
            // asPrimitiveType throws for group columns; the catch below then returns the group's
            // string form.
            PrimitiveType primitiveType = type.asPrimitiveType();
            switch (primitiveType.getPrimitiveTypeName()) {
                case INT32:   return g.getInteger(idx, 0);
                case INT64:   return g.getLong(idx, 0);
                case FLOAT:   return g.getFloat(idx, 0);
                case DOUBLE:  return g.getDouble(idx, 0);
                case BOOLEAN: return g.getBoolean(idx, 0);
                // INT96 values hold a Julian day and the nanoseconds of that day: a datetime.
                case INT96:
                    NanoTime t = NanoTime.fromBinary(g.getInt96(idx, 0));
                    Timestamp ts = new Timestamp((t.getJulianDay() - 2440588L) * 86400000L + t.getTimeOfDayNanos() / 1000000L);
                    ts.setNanos((int) (t.getTimeOfDayNanos() % 1000000000L));
                    return ts;
                case BINARY:  return g.getString(idx, 0);
                default:      return g.getValueToString(idx, 0); // Fallback for unknown types
            }
        } catch (Exception e) {
            return g.getValueToString(idx, 0); // Fallback on any error
        }
    }
    
    //
    //
    // ---- criteria filtering: equality, contains, any-of, ranges ----
    //
    //

    /**
     * Sorts rows in place by the given field names; a leading "-" sorts that
     * field descending.
     */
	public static void sortRows(List<Map<String, Object>> rows, List<String> criteria) {
	    rows.sort((r1, r2) -> {
	        for (String crit : criteria) {
	            boolean desc = crit.startsWith("-");
	            String field = desc ? crit.substring(1) : crit;
	            Object val1 = r1.get(field);
	            Object val2 = r2.get(field);
	            int cmp = compareValues(val1, val2);
	            if (cmp != 0) {
	                return desc ? -cmp : cmp;
	            }
	        }
	        return 0; // All fields are equal
	    });
	}

	private static int compareValues(Object a, Object b) {
	    if (a == null && b == null) return 0;
	    // Nulls sort before any value ascending and after every value descending.
	    if (a == null) return -1;
	    if (b == null) return 1;

	    // Same-class Comparable values use their natural order, so two numeric strings compare as
	    // text here ("10" before "9").
	    if (a.getClass().equals(b.getClass()) && a instanceof Comparable) {
	        return ((Comparable<Object>) a).compareTo(b);
	    }

	    // attempt numeric comparison if both values are numbers or can be interpreted as numbers
	    if (isNumeric(a) && isNumeric(b)) {
	        try {
	            Double d1 = Double.parseDouble(a.toString());
	            Double d2 = Double.parseDouble(b.toString());
	            return d1.compareTo(d2);
	        } catch (NumberFormatException e) {
	            // fall back to string comparison if numeric conversion fails
	        }
	    }  

	    // Last resort: compare string forms.
	    return a.toString().compareTo(b.toString());
	}

	private static boolean isNumeric(Object obj) {
	    if (obj instanceof Number) return true;
	    if (obj == null) return false;
	    String str = obj.toString().trim();
	    if (str.isEmpty()) return false;
	    try {
	        Double.parseDouble(str);
	        return true;
	    } catch (NumberFormatException e) {
	        return false;
	    }
	}
	
	//
	// Matching strategy:
	// - null filter value matches everything
	// - Collections or arrays mean "any of"
	// - Strings with '|' or ',' are treated as OR-lists
	// - Strings with operators (>, >=, <, <=, a..b) or plain numbers are numeric filters on numeric rows
	// - true/false match booleans exactly
	// - Default: case-insensitive "contains"
	//
	private static boolean valueMatches(Object rowVal, Object critVal) {
	    // A null criterion matches every row, even rows with a null value.
	    if (critVal == null) return true;
	    // A null row value never matches a non-null criterion.
	    if (rowVal == null) return false;
	
	    // Collection -> any-of
	    if (critVal instanceof Collection) {
	        for (Object v : (Collection<?>) critVal) {
	            if (singleValueMatch(rowVal, v)) return true;
	        }
	        return false;
	    }
	
	    // Array -> any-of
	    if (critVal.getClass().isArray()) {
	        int len = Array.getLength(critVal);
	        for (int i = 0; i < len; i++) {
	            Object v = Array.get(critVal, i);
	            if (singleValueMatch(rowVal, v)) return true;
	        }
	        return false;
	    }
	
	    // String with OR list delimiters
	    if (critVal instanceof String) {
	        String s = ((String) critVal).trim();
	        // A string with '|' or ',' is an any-of list; a comma can therefore never be part of a
	        // single contains search.
	        if (s.contains("|") || s.contains(",")) {
	            // Splits on either delimiter with surrounding spaces removed, e.g. "red |
	            // blue,green" gives red, blue, green; empty parts are skipped.
	            String[] parts = s.split("\\s*[|,]\\s*");
	            for (String p : parts) {
	                if (!p.isEmpty() && singleValueMatch(rowVal, p)) return true;
	            }
	            return false;
	        }
	    }
	
	    return singleValueMatch(rowVal, critVal);
	}
	
	private static boolean singleValueMatch(Object rowVal, Object critVal) {
	    String rStr = String.valueOf(rowVal).trim();
	    String cStr = String.valueOf(critVal).trim();
	
	    // An empty criterion part or an empty row value never matches.
	    if (rStr.isEmpty() || cStr.isEmpty()) return false;
	
	    // ----- Numeric operators / range:  a..b  ,  >v  >=v  <v  <=v  ==v -----
	    // Try numeric comparison if the row looks numeric and the filter asks for numeric ops
	    if (looksNumeric(rStr)) {
	        NumericFilter nf = parseNumericFilter(cStr);
	        if (nf != null) {
	            // rv is only null if parsing fails, which cannot happen for a string that passed
	            // looksNumeric.
	            Double rv = safeToDouble(rStr);
	            return rv != null && nf.test(rv);
	        }
	        // If filter isn't an operator/range but row is numeric and filter is numeric, do exact-ish compare
	        if (looksNumeric(cStr)) {
	            Double d1 = safeToDouble(rStr);
	            Double d2 = safeToDouble(cStr);
	            // Compares as doubles, so "5" equals "5.0".
	            if (d1 != null && d2 != null) return Double.compare(d1, d2) == 0;
	        }
	    }
	
	    // ----- Boolean exact (true/false) -----
	    Boolean rb = asBooleanOrNull(rStr), cb = asBooleanOrNull(cStr);
	    // Both sides must be true/false words for exact boolean matching; otherwise contains
	    // matching applies, so "true" also matches "untrue".
	    if (rb != null && cb != null) return rb.equals(cb);
	
	    // Default: case-insensitive contains
	    return rStr.toLowerCase().contains(cStr.toLowerCase());
	}
	
	private static boolean looksNumeric(String s) {
	    // Accepts an optional sign, digits and an optional fraction; "1e3", ".5" and "5." are not
	    // numeric here.
	    return s.matches("[+-]?\\d+(\\.\\d+)?"); // handles ints/decimals
	}
	
	private static Double safeToDouble(String s) {
	    try { return Double.valueOf(s); } catch (Exception ignore) { return null; }
	}
	
	private static Boolean asBooleanOrNull(String s) {
	    if (s.equalsIgnoreCase("true"))  return Boolean.TRUE;
	    if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
	    return null;
	}
	
	private static final class NumericFilter {
	    enum Kind { OP, RANGE }
	    final Kind kind;
	    final String op;
	    final Double a;
	    final Double b;
	
	    NumericFilter(String op, Double a) { this.kind = Kind.OP;    this.op = op; this.a = a; this.b = null; }
	    NumericFilter(Double a, Double b)  { this.kind = Kind.RANGE; this.op = null; this.a = a; this.b = b; }
	
	    boolean test(double x) {
	        // Ranges include both ends: "10..20" matches 10, 15 and 20.
	        if (kind == Kind.RANGE) return x >= a && x <= b;
	        switch (op) {
	            case ">":  return x >  a;
	            case ">=": return x >= a;
	            case "<":  return x <  a;
	            case "<=": return x <= a;
	            // Equality via Double.compare, so 0.0 and -0.0 are treated as different.
	            case "==": return Double.compare(x, a) == 0;
	        }
	        return false;
	    }
	}
	
	private static NumericFilter parseNumericFilter(String s) {
	    s = s.trim();
	
	    // Range: a..b
	    if (s.contains("..")) {
	        // "10..20" splits into 10 and 20; "..5" gives an empty first part and "5.." a single
	        // part, and both yield null.
	        String[] parts = s.split("\\.{2}");
	        if (parts.length == 2) {
	            Double a = safeToDouble(parts[0].trim());
	            Double b = safeToDouble(parts[1].trim());
	            if (a != null && b != null) return new NumericFilter(a, b);
	        }
	        // A string with ".." that is not a valid range is never a numeric filter, so it falls
	        // back to contains matching.
	        return null; // looks like range but not valid numerics
	    }
	
	    // Operators: >=, <=, >, <, or a plain number (==)
	    String op = null, num = null;
	    // Two-character operators must be checked before ">" and "<", or ">=5" would parse "=5"
	    // and fail.
	    if (s.startsWith(">="))      { op = ">=";  num = s.substring(2); }
	    else if (s.startsWith("<=")) { op = "<=";  num = s.substring(2); }
	    else if (s.startsWith(">"))  { op = ">";   num = s.substring(1); }
	    else if (s.startsWith("<"))  { op = "<";   num = s.substring(1); }
	    else if (looksNumeric(s))    { op = "==";  num = s; }
	
	    if (op != null) {
	        // Spaces after the operator are allowed: "> 10" works.
	        Double v = safeToDouble(num.trim());
	        if (v != null) return new NumericFilter(op, v);
	    }
	    return null;
	}

    
	//
	// Resolve input
	//    
	private InputFile resolveParquetInputFileFromDS(DataSource ds) throws Exception {
		if (ds == null) {
			throw new IllegalArgumentException("DataSource is null.");
		}

		// use getProperty("dataURL")
		String dataURL = ds.getProperty("dataURL");
		// Uses the DataSource's ID as the name in error messages.
		return resolveParquetInputFile(dataURL, ds.getID());
	}

	private InputFile resolveParquetInputFileFromDS() throws Exception {
		String dataURL = (String) dsConfig.get("dataURL");
		// dsName is only used for error messages and the blank check below.
		return resolveParquetInputFile(dataURL, dsName);
	}

	private InputFile resolveParquetInputFile(String dataURL, String dsId) throws Exception {

		dataURL = trimToNull(dataURL);
		dsId = trimToNull(dsId);

		if (dsId == null) {
			// Resolution fails without a DataSource name even when dataURL is set.
			throw new IllegalArgumentException("No DataSource id/name provided (dsId is null/blank).");
		}
		if (dataURL == null) {
			throw new IllegalArgumentException("No dataURL provided for DataSource: " + dsId
					+ ". Expected dataURL like file:/examples/... or https://...");
		}

		// Accept:
		// - webRoot-relative: file:/examples/... or /examples/... or examples/...
		// - remote:           https://host/...
		return resolveInputFileFromDataURL(dataURL, dsId);
	}

	private static InputFile resolveInputFileFromDataURL(String dataURL, String dsId) throws IOException {

		String s = trimToNull(dataURL);
		if (s == null) {
			throw new IOException("Missing dataURL for DataSource: " + dsId);
		}

		// If no scheme -> treat as webRoot-relative local path
		if (!hasScheme(s)) {
			File f = resolveWebRootRelativeFile(s, dsId);
			return openLocalParquetInputFile(f);
		}

		URI uri;
		try {
			uri = new URI(s);
		} catch (Exception e) {
			throw new IOException("Invalid dataURL URI for DataSource " + dsId + ": " + s, e);
		}

		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();

		if ("https".equalsIgnoreCase(scheme)) {
			// IMPORTANT: require host for https to avoid misreading "https:/..." weirdness.
			if (host == null || host.trim().isEmpty()) {
				// "https:/file.parquet" parses with no host and is rejected here rather than
				// treated as a local path.
				throw new IOException("Invalid https dataURL (missing host) for DataSource " + dsId + ": " + s);
			}
			// This already copies the network stream into memory (fully)
			return openHttpParquetInputFile(uri.toURL().toString());
		}

		// Any scheme other than https or file is rejected, including plain http.
		if ("file".equalsIgnoreCase(scheme)) {
			/**
			 * We support both: 
			 * 
			 * <ul>
			 * <li>file://examples/... -> host="examples", path="/..."</li>
			 * <li>file:/examples/..  -> host=null/empty, path="/examples/..."</li>
			 * </ul> 
			 * If host is present (file://examples/...), stitch host+path to preserve
			 * webRoot-relative intent.
			 * 
			 */
			String rel;
			if (host != null && !host.isEmpty()) {
				String p = (path == null ? "" : path);
				if (p.startsWith("/")) {
					p = p.substring(1);
				}
				rel = host + (p.isEmpty() ? "" : ("/" + p));
			} else {
				rel = path == null ? "" : path;
			}

			File f = resolveWebRootRelativeFile(rel, dsId);
			return openLocalParquetInputFile(f);
		}

		throw new IOException("Unsupported dataURL scheme '" + scheme + "' for DataSource " + dsId
				+ ". Allowed: https:// or file:// (webRoot-relative) or plain relative path. Got: " + s);
	}

	/**
	 * Resolves a local path to a file under webRoot; leading slashes are stripped,
	 * so absolute-looking paths are also treated as webRoot-relative.
	 * <p>
	 * The local path is treated as trusted: no extra allow-root/prefix policy
	 * checks are applied here.
	 */
	private static File resolveWebRootRelativeFile(String relOrAbsLike, String dsId) throws IOException {

		String p = trimToNull(relOrAbsLike);
		if (p == null) {
			throw new IOException("Empty file path for DataSource: " + dsId);
		}

		// Strip leading slashes so "/foo.parquet" and "foo.parquet" both become webRoot-relative.
		while (p.startsWith("/")) {
			p = p.substring(1);
		}

		// Always resolve under server webRoot
		Object wr = Config.getGlobal().get("webRoot");
		String webRoot = (wr == null ? "" : String.valueOf(wr));
		// Also rejects the literal text "null" that String.valueOf produces for some null-like
		// values.
		if (webRoot.isEmpty() || "null".equals(webRoot)) {
			throw new IOException("Config webRoot is not set; cannot resolve local dataURL for DataSource: " + dsId);
		}

		File base = new File(webRoot);
		// The path is joined onto webRoot as given; "." and ".." segments are left in.
		return new File(base, p);
	}

	private static InputFile openLocalParquetInputFile(File file) throws IOException {

		if (file == null) {
			throw new IOException("Local file is null");
		}
		// Checks run in order so the message names the first failing condition.
		if (!file.exists()) {
			throw new FileNotFoundException("Parquet file not found: " + file.getAbsolutePath());
		}
		if (!file.isFile()) {
			throw new IOException("Not a file: " + file.getAbsolutePath());
		}
		if (!file.canRead()) {
			throw new IOException("Cannot read file: " + file.getAbsolutePath());
		}
		return new LocalParquetInputFile(file);
	}
	
	/**
	 * Opens a remote file over HTTP by downloading the entire file to a byte array
	 * in memory. This is less efficient for very large files but needs no
	 * external libraries.
	 */
    public static InputFile openHttpParquetInputFile(String url) throws IOException {
        return new HttpParquetInputFile(new URL(url));
    }

	/**
	 * Shared read(ByteBuffer) and readFully(...) implementations built on
	 * read(byte[], int, int), for consistent behavior across stream implementations.
	 */
	private static abstract class AbstractSeekableInputStream extends SeekableInputStream {
	    @Override
	    public int read(ByteBuffer buf) throws IOException {
	        if (!buf.hasRemaining()) return 0;
	        if (buf.hasArray()) {
	            int off = buf.arrayOffset() + buf.position();
	            int len = buf.remaining();
	            // Reads straight into the buffer's backing array, offset by both arrayOffset and
	            // position.
	            int r = this.read(buf.array(), off, len);
	            // A read of -1 (end of stream) leaves the buffer position unchanged and is passed
	            // back to the caller.
	            if (r > 0) buf.position(buf.position() + r);
	            return r;
	        } else {
	            // Direct buffers have no array, so bytes go through a temporary copy.
	            byte[] tmp = new byte[buf.remaining()];
	            int r = this.read(tmp, 0, tmp.length);
	            if (r > 0) buf.put(tmp, 0, r);
	            return r;
	        }
	    }
	    @Override
	    public void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }

	    @Override
	    public void readFully(byte[] b, int off, int len) throws IOException {
	        int n = 0;
	        while (n < len) {
	            int r = this.read(b, off + n, len - n);
	            // A short read just loops; only end of stream before len bytes is an error.
	            if (r < 0) throw new IOException("EOF while reading fully");
	            n += r;
	        }
	    }

	    @Override
	    public void readFully(ByteBuffer buf) throws IOException {
	        while (buf.hasRemaining()) {
	            int r = this.read(buf);
	            // Loops until the buffer is full; end of stream first is an error.
	            if (r < 0) throw new IOException("EOF while reading fully");
	        }
	    }    
	}

    /**
     * Class providing a seekable, on-demand stream for a local file.
     * Implements the org.apache.parquet.io.InputFile interface.
     */
    private static final class LocalParquetInputFile implements InputFile {
        private final File file;
        LocalParquetInputFile(File file) { this.file = file; }
        
        @Override
        public long getLength() throws IOException {
            // The length is read from the file system on each call.
            return Files.size(file.toPath());
        }

        @Override
        public SeekableInputStream newStream() throws IOException {
            // We use a RandomAccessFile to allow seeking.
            final RandomAccessFile raf = new RandomAccessFile(this.file, "r");
            return new AbstractSeekableInputStream() {
                @Override
                public long getPos() throws IOException {
                    return raf.getFilePointer();
                }
                @Override
                public void seek(long newPos) throws IOException {
                    raf.seek(newPos);
                }
                @Override
                public int read() throws IOException {
                    return raf.read();
                }
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return raf.read(b, off, len);
                }
                @Override
                public void close() throws IOException {
                    raf.close();
                }
            };
        }
    }

    /**
     * Class to read a remote HTTP file.
     * Downloads the entire file to a byte array in memory to support seeking.
     */
    private static final class HttpParquetInputFile implements InputFile {
        private final byte[] data;

        HttpParquetInputFile(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 15 s to connect, 60 s between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);

            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the whole response in 64 KiB chunks; the entire file is held in memory.
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) != -1) {
                    baos.write(buf, 0, r);
                }
                // Assigned only after the full download, so a failure leaves no half-built object.
                this.data = baos.toByteArray();
            } finally {
                // Disconnects whether the read succeeded or failed.
                conn.disconnect();
            }
        }

        @Override
        public long getLength() {
            return data.length;
        }

        @Override
        public SeekableInputStream newStream() {
            // Return a ByteArrayInputStream wrapper that is also a SeekableInputStream.
            return new AbstractSeekableInputStream() {
                private final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                
                @Override
                public long getPos() {
                    // The position is derived from the bytes left: with 1000 bytes and 200
                    // available, pos is 800.
                    return data.length - bais.available();
                }

                @Override
                public void seek(long pos) throws IOException {
                    // Seeking exactly to the end is allowed; beyond it is an error.
                    if (pos < 0 || pos > data.length) {
                        throw new IOException("Invalid seek: " + pos);
                    }
                    // ByteArrayInputStream's mark is at 0 unless mark() is called, so reset goes
                    // back to the start before skipping forward.
                    bais.reset();
                    long skipped = 0;
                    while (skipped < pos) {
                        long s = bais.skip(pos - skipped);
                        // skip returns 0 at end of data, so the loop cannot spin forever.
                        if (s <= 0) break;
                        skipped += s;
                    }
                    if (skipped != pos) {
                        throw new IOException("Failed to seek to: " + pos);
                    }
                }

                @Override public int read() { return bais.read(); }
                @Override public int read(byte[] b, int off, int len) { return bais.read(b, off, len); }
                @Override public void close() throws IOException { bais.close(); }
            };
        }
    }
  
    public final class CreateSQLDSResult {
        private final String dsId;
        private final String tableName;
        private final String recordTag;
        private final String dataURL;
        private final String dsXmlPath;
        private final String dataXmlPath;
        private final long rowsWritten;

        public CreateSQLDSResult(String dsId, String tableName, String recordTag, String dataURL,
                                 String dsXmlPath, String dataXmlPath, long rowsWritten) {
            this.dsId = dsId;
            this.tableName = tableName;
            this.recordTag = recordTag;
            this.dataURL = dataURL;
            this.dsXmlPath = dsXmlPath;
            this.dataXmlPath = dataXmlPath;
            this.rowsWritten = rowsWritten;
        }

        public String getDsId() { return dsId; }
        public String getTableName() { return tableName; }
        public String getRecordTag() { return recordTag; }
        public String getDataURL() { return dataURL; }
        public String getDsXmlPath() { return dsXmlPath; }
        public String getDataXmlPath() { return dataXmlPath; }
        public long getRowsWritten() { return rowsWritten; }

        @Override
        public String toString() {
            return "CreateSQLDSResult{" +
                    "dsId='" + dsId + '\'' +
                    ", tableName='" + tableName + '\'' +
                    ", recordTag='" + recordTag + '\'' +
                    ", dataURL='" + dataURL + '\'' +
                    ", dsXmlPath='" + dsXmlPath + '\'' +
                    ", dataXmlPath='" + dataXmlPath + '\'' +
                    ", rowsWritten=" + rowsWritten +
                    '}';
        }
    }
 
    public CreateSQLDSResult createSQLDS() throws Exception {
        String url = trimToNull((String) dsConfig.get("dataURL"));
        if (url == null) {
            throw new IllegalArgumentException("dataURL is required");
        }
        return createSQLDS(url, null, null, null, null, null);
    }


    public CreateSQLDSResult createSQLDS(String dataURL,
            String explicitDsId,
            String explicitTableName,
            String dsOutputRelDir,
            String dataOutputRelDir,
            Integer maxRows) throws Exception {
		
		// build ctx (recordTag, baseName, etc.) but explicitDataFileName is null
		SqlDsContext ctx = buildSqlDsContext(dataURL, explicitDsId, explicitTableName, null);
		// buildSqlDsContext is passed a null file name, so the recordTag-based name is always used
		// here, e.g. "sales.data.xml".
		String dataFileName = (ctx.dataFileName != null) ? ctx.dataFileName : (ctx.recordTag + ".data.xml");
		
		Object wr = Config.getGlobal().get("webRoot");
		String webRoot = trimToNull(wr == null ? null : String.valueOf(wr));
		if (webRoot == null) {
			throw new IllegalStateException("Config webRoot is not set; cannot write generated files");
		}
		
		String dsDirRel = trimToNull(dsOutputRelDir);
		if (dsDirRel == null) {
			dsDirRel = "examples/shared/ds";
		}
		String dataDirRel = trimToNull(dataOutputRelDir);
		if (dataDirRel == null) {
			dataDirRel = "examples/shared/ds/test_data";
		}
		
		String dsFileName = ctx.dsId + ".ds.xml";
		
		// Output directories are always under webRoot, with leading slashes removed.
		File dsDir = new File(new File(webRoot), stripLeadingSlashes(dsDirRel));
		File dataDir = new File(new File(webRoot), stripLeadingSlashes(dataDirRel));
		if (!dsDir.exists() && !dsDir.mkdirs()) {
			throw new IOException("Failed to create output dir: " + dsDir.getAbsolutePath());
		}
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			throw new IOException("Failed to create output dir: " + dataDir.getAbsolutePath());
		}
		
		File dsOut = new File(dsDir, dsFileName);
		File dataOut = new File(dataDir, dataFileName);
		
		// Resolve and REUSE the exact same InputFile object for schema+rows.
		InputFile input = resolveInputFileFromDataURL(ctx.dataURL, ctx.dsId);
		
		ParquetReadOptions options = createDefaultParquetReadOptions();
		MessageType schema = readParquetSchema(input, options);
		
		String dsXml = getSQLDSXML(ctx.dsId, ctx.tableName, dataFileName, schema);
		// The .ds.xml is written before the data, so a failed row copy still leaves it in place.
		writeUtf8(dsOut, dsXml);
		
		// Always XML, so the data file matches the testFileName named in the .ds.xml.
		long written = writeParquetDataFile(dataOut, CopyDataFormat.XML, ctx.recordTag, schema, input, options, maxRows);
		
		return new CreateSQLDSResult(ctx.dsId, ctx.tableName, ctx.recordTag, dataURL,
		dsOut.getAbsolutePath(), dataOut.getAbsolutePath(), written);
	}


    /**
     * Generate an SQLDataSource XML template (datasource.xml-like) for the configured Parquet {@code dataURL}.
     *
     * <p>
     * The emitted XML can be copied into a real {@code .ds.xml} file and then tweaked as needed (types,
     * titles, hidden flags, etc.).
     * </p>
     *
     * <p>
     * Notes:
     * <ul>
     * <li>The emitted schema is derived from the Parquet footer (schema-only; no row scan).</li>
     * <li>Types are conservatively mapped: INT32/INT64 -> integer; FLOAT/DOUBLE -> float; BOOLEAN -> boolean;
     *     INT96 -> datetime; otherwise -> text.</li>
     * <li>No XML validation is performed.</li>
     * </ul>
     * </p>
     *
     * @return datasource.xml-like XML string (not necessarily canonical/normalized)
     * @throws Exception if {@code dataURL} is missing or the schema cannot be read
     */
    public String getSQLDSXML() throws Exception {
        String url = trimToNull((String) dsConfig.get("dataURL"));
		// The DataSource name is used as the ID; a null dataURL throws from buildSqlDsContext.
		return getSQLDSXML(url, this.dsName, null);
    }
    
    /**
     * Overload for getSQLDSXML that takes a dataURL to a Parquet file and uses any explicitly specified
     * DataSource ID or table name to derive the XML string.
     */
	public String getSQLDSXML(String dataURL, String explicitDsId, String explicitTableName) throws Exception {

         SqlDsContext ctx = buildSqlDsContext(dataURL, explicitDsId, explicitTableName, null);

		// Resolve ONCE, reuse for schema + output context.
		InputFile input = resolveInputFileFromDataURL(ctx.dataURL, ctx.dsId);

		ParquetReadOptions options = createDefaultParquetReadOptions();
		MessageType schema = readParquetSchema(input, options);

		// ctx.dataFileName is always null here, so no testFileName attribute is written.
		return getSQLDSXML(ctx.dsId, ctx.tableName, ctx.dataFileName, schema);
	}

	/**
	 * Builds the SQLDataSource XML for the given ID, table name, optional test file
	 * name and Parquet schema. A hidden sequence primary key field "pk" is emitted
	 * first, followed by one field per top-level Parquet column.
	 */
	public static String getSQLDSXML(String dsId, String tableName, String testFileName, MessageType schema) {
		StringBuilder xml = new StringBuilder();
		xml.append("<DataSource\n")
				.append("    ID=\"").append(xmlEscape(dsId)).append("\"\n")
				.append("    serverType=\"sql\"\n")
				.append("    tableName=\"").append(xmlEscape(tableName)).append("\"\n");

		testFileName = trimToNull(testFileName);
		if (testFileName != null) {
			// testFileName is written only when given and not blank.
			xml.append("    testFileName=\"").append(xmlEscape(testFileName)).append("\"\n");
		}
		xml.append(">\n");
		xml.append("    <fields>\n");
		// A hidden sequence key named "pk" is always added, so a Parquet column also named "pk"
		// would produce a second field with that name.
		xml.append("        <field name=\"pk\" type=\"sequence\" hidden=\"true\" primaryKey=\"true\" />\n");

		for (Type f : schema.getFields()) {
			String name = f.getName();
			String title = formatTitle(name);
			String type = "text";
			if (f.isPrimitive()) {
				PrimitiveType.PrimitiveTypeName pt = f.asPrimitiveType().getPrimitiveTypeName();
				type = mapType(pt);
			}
			xml.append("        <field name=\"").append(toSafeIdentifier(name)).append("\"")
					.append(" type=\"").append(xmlEscape(type)).append("\"")
					.append(" title=\"").append(xmlEscape(title)).append("\"")
					.append(" />\n");
		}

		xml.append("    </fields>\n");
		xml.append("</DataSource>\n");
		return xml.toString();
	}

	/**
	 * Output format for parquet data copied to a data file.
	 */
	public enum CopyDataFormat {
		XML, JSON
	}
	
	/**
	 * Minimal sink abstraction so parquet -> data-file writers can delegate
	 * record emission (XML vs JSON, delimiting, etc) cleanly.
	 * 
	 * <p>
	 * It takes a Writer and the current parquet Group, and emits one record
	 * element (INCLUDING any required delimiters for JSON arrays).
	 * 
	 */
	private static final class ParquetDataFileWriter {
	    private boolean firstJsonRecord;
        private final CopyDataFormat format;
        private final String recordTag;
        private final MessageType schema;

        private ParquetDataFileWriter(CopyDataFormat format, String recordTag, MessageType schema) {
            this.firstJsonRecord = true;
            // A null format means XML.
            this.format = (format == null ? CopyDataFormat.XML : format);
            this.recordTag = recordTag;
            this.schema = schema;
        }

        static ParquetDataFileWriter create(CopyDataFormat format, String recordTag, MessageType schema) {
            return new ParquetDataFileWriter(format, recordTag, schema);
        }

        void start(Writer w) throws IOException {
            if (format == CopyDataFormat.JSON) {
                w.write("[\n");
                // Resetting here lets start() begin a fresh array with no leading comma.
                firstJsonRecord = true;
            } else {
                w.write("<List>\n\n");
            }
        }

        void writeRecord(Writer w, Group g) throws IOException {
            if (format == CopyDataFormat.JSON) {
                // The comma goes before each record except the first, so no trailing comma is left
                // before "]".
                if (!firstJsonRecord) w.write(",\n");
                firstJsonRecord = false;
                writeJsonRecord(w, schema, g);
            } else {
                writeXmlRecord(w, recordTag, schema, g);
            }
        }

        void finish(Writer w) throws IOException {
            // Null-tolerant so it can be called after a failed open.
            if (w == null) return;
            if (format == CopyDataFormat.JSON) {
                w.write("\n]\n");
            } else {
                w.write("\n</List>\n");
            }
        }
	}
	
	/**
	 * Generic parquet -> data-file (XML list or JSON array) writer.
	 *
	 * <ul>
	 * <li>Schema-driven conversion (Group -> XML element or JSON object)</li>
	 * <li>Streaming write (no row materialization)</li>
	 * <li>No validation (no XSD / no "smart" schema logic)</li>
	 * </ul>
	 *
	 * @return the number of records written
	 */
	private static long writeParquetDataFile(File out, CopyDataFormat format, String recordTag, MessageType schema,
			InputFile input, ParquetReadOptions options, Integer maxRows) throws Exception {

        ParquetDataFileWriter dfw = ParquetDataFileWriter.create(format, recordTag, schema);

        // try-with-resources flushes and closes the file even when a row fails; the file is then
        // left without its closing tag.
        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {

            dfw.start(w);
            // start must come before rows and finish after, or the list or array is not closed.
            long written = forEachParquetRow(input, schema, options, maxRows, g -> dfw.writeRecord(w, g));
            dfw.finish(w);
            return written;
        }
     }

	/**
	 * Writes one record as an XML element named by {@code recordTag}.
	 * <ul>
	 * <li>field names are made XML names, as the fields of getSQLDSXML; values are XML-escaped</li>
	 * <li>only non-null fields are written (missing fields omitted)</li>
	 * <li>values are written as text</li>
	 * </ul>
	 */
	private static void writeXmlRecord(Writer w, String recordTag, MessageType schema, Group g) throws IOException {
		w.write("<");
		// recordTag is written without escaping; it comes from an identifier built by
		// toSafeIdentifier unless an explicit ID was given.
		w.write(recordTag);
		w.write(">\n");
		for (Type t : schema.getFields()) {
			String fld = t.getName();
			int idx = schema.getFieldIndex(fld);
			Object value;
			try {
				value = convertParquetValue(g, idx, t);
			} catch (Exception ignore) {
				value = null;
			}
			// Null or absent values are skipped, so the element is missing rather than empty.
			if (value == null)
				continue;
			w.write("    <");
			w.write(toSafeIdentifier(fld));
			w.write(">");
			w.write(xmlEscape(String.valueOf(value)));
			w.write("</");
			w.write(toSafeIdentifier(fld));
			w.write(">\n");
		}
		w.write("</");
		w.write(recordTag);
		w.write(">\n");
	}

	private static void writeJsonRecord(Writer w, MessageType schema, Group g) throws IOException {
		w.write("{");
		boolean first = true;
		for (Type t : schema.getFields()) {
			String fld = t.getName();
			int idx = schema.getFieldIndex(fld);
			Object value;
			try {
				value = convertParquetValue(g, idx, t);
			} catch (Exception ignore) {
				value = null;
			}
			if (value == null)
				continue;
			// A comma only between written fields, since skipped nulls must not leave a stray
			// separator.
			if (!first)
				w.write(",");
			first = false;
			w.write("\"");
			w.write(jsonEscape(fld));
			w.write("\":");
			writeJsonValue(w, value);
		}
		w.write("}");
	}

	private static void writeJsonValue(Writer w, Object v) throws IOException {
		if (v == null) {
			w.write("null");
			return;
		}
		// Numbers and booleans are written bare; everything else, including INT96 timestamps, is quoted.
		if (v instanceof Number || v instanceof Boolean) {
			w.write(String.valueOf(v));
			return;
		}
		w.write("\"");
		w.write(jsonEscape(String.valueOf(v)));
		w.write("\"");
	}

	private static String jsonEscape(String s) {
		if (s == null)
			return "";
		// Backslash must be replaced first, or the backslashes added by later replacements would
		// be doubled.
		return s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("\t", "\\t");
	}

    /** Immutable projection of normalized/derived inputs used to build SQLDS XML artifacts. */
    private static final class SqlDsContext {
        final String dataURL;
        final String dsId;
        final String tableName;
        final String recordTag;
        final String dataFileName; // nullable

        SqlDsContext(String dataURL, String dsId, String tableName, String recordTag, String dataFileName) {
            this.dataURL = dataURL;
            this.dsId = dsId;
            this.tableName = tableName;
            this.recordTag = recordTag;
            this.dataFileName = dataFileName;
        }
    }    
 

    /**
     * Build a normalized SQLDS context from an explicit dataURL, derive baseName/dsId/tableName/recordTag,
     * and normalize the optional explicit dataFileName. No IO is performed.
     */
    private static SqlDsContext buildSqlDsContext(String dataURL,
            String explicitDsId,
            String explicitTableName,
            String explicitDataFileName) {

        String url = trimToNull(dataURL);
        if (url == null) {
            throw new IllegalArgumentException("dataURL is required");
        }

        String baseName = deriveBaseNameFromDataURL(url);
        if (baseName == null) {
            baseName = "ParquetExport";
        }

        String dsId = trimToNull(explicitDsId);
        if (dsId == null) {
            // "sales-2020.parquet" gives "sales-2020DS" and then "sales_2020DS".
            dsId = toSafeIdentifier(baseName + "DS");
        }

        String tableName = trimToNull(explicitTableName);
        if (tableName == null) {
            // The table name defaults to the DataSource ID.
            tableName = dsId;
        }

        // "sales_2020DS" gives the record tag "sales_2020".
        String recordTag = deriveRecordTag(dsId);

        String dataFileName = trimToNull(explicitDataFileName);

        return new SqlDsContext(url, dsId, tableName, recordTag, dataFileName);
    }

	// ==================================================================================
	// === INTERNAL HELPERS ======================================================
	// ==================================================================================
	
	/** Lightweight schema + rowcount snapshot derived from Parquet footer metadata. */
	private static final class ParquetMeta {
	    final MessageType schema;
	    final long totalRows;
	
	    ParquetMeta(MessageType schema, long totalRows) {
	        this.schema = schema;
	        this.totalRows = totalRows;
	    }
	}

    /** Row-by-row Parquet callback used to keep all iteration paths DRY. */
    private interface ParquetRowVisitor {
        void visit(Group g) throws Exception;
    }
	
	/**
	 * Creates default options for reading a Parquet file.
	 * 
	 * @return ParquetReadOptions to read a file
	 */
	private static ParquetReadOptions createDefaultParquetReadOptions() {
		return new ParquetReadOptions.Builder(new PlainParquetConfiguration()).build();
	}
	
	/**
	 * Read ONLY the Parquet schema (footer metadata), without scanning any row
	 * data.
	 *
	 * @param input Parquet input
	 * @return MessageType representing the Parquet schema
	 */	
	private static MessageType readParquetSchema(InputFile input) throws Exception {
		return readParquetSchema(input, createDefaultParquetReadOptions());
	}

	private static MessageType readParquetSchema(InputFile input, ParquetReadOptions options) throws Exception {
		try (ParquetFileReader r = ParquetFileReader.open(input, options)) {
			ParquetMetadata meta = r.getFooter();
			return meta.getFileMetaData().getSchema();
		}
	}	
	
	/**
	 * Single-pass metadata read: schema + total rows from Parquet footer.
	 */
	private static ParquetMeta readParquetMeta(InputFile input, ParquetReadOptions options) throws Exception {
	    try (ParquetFileReader r = ParquetFileReader.open(input, options)) {
	        ParquetMetadata meta = r.getFooter();
	        MessageType schema = meta.getFileMetaData().getSchema();
	        long totalRows = 0;
	        // Total rows is the sum over row groups, e.g. groups of 500 and 300 give 800.
	        for (BlockMetaData b : meta.getBlocks()) totalRows += b.getRowCount();
	        return new ParquetMeta(schema, totalRows);
	    }
	}
	
	/**
	 * Iterate each parquet row group and record once, invoking the visitor for each
	 * Group record.
	 * 
	 * @param input - Parquet input   
	 * @param schema - Parquet schema
	 * @param options - Parquet read options
	 * @param maxRows - maximum number of records to visit (null = no limit)
	 * @param visitor - callback to process each record
	 * @return the number of records visited
	 */
    private static long forEachParquetRow(InputFile input, MessageType schema, ParquetReadOptions options, Integer maxRows, ParquetRowVisitor visitor) throws Exception {
    
		// -1 stands for no limit; maxRows of 0 visits nothing.
		long limit = (maxRows == null ? -1 : maxRows.longValue());
		long visited = 0;

        // === Row scan ===
		
		try (ParquetFileReader reader = ParquetFileReader.open(input, options)) {
			PageReadStore pages;
			while ((pages = reader.readNextRowGroup()) != null) {
				long groupRowCount = pages.getRowCount();
				// Column readers are rebuilt for every row group because each group has its own
				// pages.
				MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
				RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));

				for (long i = 0; i < groupRowCount; i++) {
					// The limit is checked before reading, so no record past the limit is decoded.
					if (limit >= 0 && visited >= limit) {
						return visited;
					}
					Group g = recordReader.read();
					visitor.visit(g);
					visited++;
				}				
			}
			return visited;
		}
	}
	
	private static void writeUtf8(File out, String content) throws IOException {
		try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
			w.write(content);
		}
	}	
	
	/**
	 * Derive a base name from dataURL:
	 * 
	 * <ul>
	 * <li>takes the filename (no path)</li>
	 * <li>strips trailing .parquet (if present)</li>
	 * </ul>
	 */
	private static String deriveBaseNameFromDataURL(String dataURL) {
		try {
			String s = dataURL;
			// strip query/fragment
			int q = s.indexOf('?');
			// Query and fragment are cut off first so "a.parquet?x=1" still gives "a".
			if (q >= 0)
				s = s.substring(0, q);
			int h = s.indexOf('#');
			if (h >= 0)
				s = s.substring(0, h);

			String path;
			if (hasScheme(s)) {
				URI uri = new URI(s);
				path = uri.getPath();
				// Keeps the whole text when the URI has no path part.
				if (path == null)
					path = s;
			} else {
				path = s;
			}
			if (path == null)
				return null;
			int slash = path.lastIndexOf('/');
			String name = (slash >= 0 ? path.substring(slash + 1) : path);
			// Only a lower-case ".parquet" suffix is removed.
			if (name.endsWith(".parquet")) {
				name = name.substring(0, name.length() - ".parquet".length());
			}
			name = trimToNull(name);
			return name;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Default record tag naming convention: strip a trailing "DS" and lower-case
	 * the first character:
	 * 
	 * <ul>
	 * <li>Product -> product</li>
	 * <li>ProductDS -> product</li>
	 * </ul>
	 */
	private static String deriveRecordTag(String dsId) {
		String s = dsId;
		// The length check keeps an ID of exactly "DS" unchanged, which then becomes "dS".
		if (s.endsWith("DS") && s.length() > 2) {
			s = s.substring(0, s.length() - 2);
		}
		// A one-character name is simply lower-cased.
		if (s.length() == 1) {
			return s.toLowerCase();
		}
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	private static String toSafeIdentifier(String s) {
		if (s == null)
			return null;
		// conservative: letters, digits, underscore
		String out = s.replaceAll("[^A-Za-z0-9_]", "_");
		// avoid leading digit
		if (out.matches("^[0-9].*")) {
			// "2020sales" becomes "_2020sales" so the ID does not start with a digit.
			out = "_" + out;
		}
		return out;
	}
	
	private static String stripLeadingSlashes(String p) {
		if (p == null)
			return null;
		while (p.startsWith("/"))
			p = p.substring(1);
		return p;
	}
	
	private static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		// A colon at position 0 or no colon means no scheme.
		if (colon <= 0)
			return false;

		int slash = s.indexOf('/');
		return slash == -1 || colon < slash;
	}
	
	private static String trimToNull(String s) {
		if (s == null)
			return null;
		s = s.trim();
		return s.isEmpty() ? null : s;
	}

	private static String xmlEscape(String s) {
		if (s == null)
			return "";
		// "&" must be replaced first, or the ampersands of the other entities would be escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}	

}
