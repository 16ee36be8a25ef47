/*
 * Serializes Java values as JavaScript, or as JSON in strict mode, through one recursive write
 * that dispatches on the value's runtime type. writeEntries handles maps, collections and arrays,
 * and quote escapes every string. Settings live on each instance, built through the static
 * factories and chained setters. fromJS goes the other way through a shared lenient Jackson
 * mapper.
 */
package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IType;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Writes Java values as JavaScript: Maps as objects, Lists and arrays as arrays, Dates as
 * "new Date(millis)", DataSources and simple types as their isc create calls. A strict translater
 * writes plain JSON instead.
 */
public class JSTranslater {

    /**
     * Lenient parsing accepts unquoted keys and single-quoted strings, so loose JavaScript object
     * literals parse as well as JSON.
     */
    private static final ObjectMapper parser = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .build();

    private boolean strict;
    private boolean prettyPrinting;
    private boolean obfuscation;
    private Locale locale;

    /**
     * Each factory call returns a new instance, so flags set on one never reach another.
     */
    public static JSTranslater get() {
        return new JSTranslater();
    }

    public static JSTranslater instance() {
        return new JSTranslater();
    }

    public static JSTranslater strict() {
        JSTranslater translater = new JSTranslater();
        translater.strict = true;
        return translater;
    }

    public JSTranslater enablePrettyPrinting(boolean value) {
        prettyPrinting = value;
        return this;
    }

    public void setObfuscation(boolean value) {
        obfuscation = value;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Collects the output in memory; an IOException is rethrown as UncheckedIOException.
     */
    public String toJS(Object object) {
        StringWriter writer = new StringWriter();
        try {
            toJS(object, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    /** A DataSource or simple type is written as a statement, ending in ";". */
    public void toJS(Object object, Writer writer) throws IOException {
        write(object, writer, 0);
        // Only the top-level call adds the ";", so a DataSource nested in a map stays a bare
        // expression.
        if (!strict && (object instanceof DataSource || object instanceof IType)) writer.write(";\n");
    }

    public Object fromJS(String js) throws IOException {
        return parser.readValue(js, Object.class);
    }

    private void write(Object object, Writer out, int depth) throws IOException {
        if (object == null) {
            out.write("null");
        } else if (object instanceof CharSequence || object instanceof Character || object instanceof Enum) {
            quote(object.toString(), out);
        } else if (object instanceof Number || object instanceof Boolean) {
            out.write(String.valueOf(object));
        } else if (object instanceof java.sql.Date) {
            quote(object.toString(), out);
        } else if (object instanceof Date) {
            long millis = ((Date) object).getTime();
            // Example: millis 0 writes new Date(0), or "1970-01-01T00:00:00Z" when strict.
            if (strict) quote(Instant.ofEpochMilli(millis).toString(), out);
            else out.write("new Date(" + millis + ")");
        } else if (object instanceof DataSource) {
            Map config = ((DataSource) object).getAnnotatedConfig();
            if (strict) {
                write(config, out, depth);
            } else {
                // Non-strict output wraps the annotated config in a create call; strict output is
                // the bare config.
                out.write("isc.DataSource.create(");
                write(config, out, depth);
                out.write(")");
            }
        } else if (object instanceof Map) {
            // A SimpleType is a Map, so it lands here and gets the create wrapper only when not
            // strict.
            if (object instanceof IType && !strict) out.write("isc.SimpleType.create(");
            writeEntries(((Map<?, ?>) object).entrySet().iterator(), true, out, depth);
            if (object instanceof IType && !strict) out.write(")");
        } else if (object instanceof Collection) {
            writeEntries(((Collection<?>) object).iterator(), false, out, depth);
        } else if (object.getClass().isArray()) {
            // Array.get boxes primitive elements, so int[] and Object[] are written alike.
            Object[] items = new Object[Array.getLength(object)];
            for (int i = 0; i < items.length; i++) items[i] = Array.get(object, i);
            writeEntries(java.util.Arrays.asList(items).iterator(), false, out, depth);
        } else {
            quote(object.toString(), out);
        }
    }

    private void writeEntries(Iterator<?> entries, boolean isMap, Writer out, int depth) throws IOException {
        out.write(isMap ? "{" : "[");
        boolean first = true;
        while (entries.hasNext()) {
            Object entry = entries.next();
            // Writes the comma before every entry but the first, so there is never a trailing
            // comma.
            if (!first) out.write(",");
            first = false;
            newLine(out, depth + 1);
            if (isMap) {
                Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) entry;
                // Keys are always quoted via String.valueOf, so a null key becomes "null".
                quote(String.valueOf(mapEntry.getKey()), out);
                out.write(prettyPrinting ? ": " : ":");
                entry = mapEntry.getValue();
            }
            write(entry, out, depth + 1);
        }
        // An empty container closes inline as {} or []; otherwise, with pretty printing, {a:1} at
        // depth 0 becomes {, newline, four spaces, "a": 1, newline, }.
        if (!first) newLine(out, depth);
        out.write(isMap ? "}" : "]");
    }

    private void newLine(Writer out, int depth) throws IOException {
        // Indents four spaces per depth level; without pretty printing nothing is written.
        if (prettyPrinting) out.write("\n" + "    ".repeat(depth));
    }

    private static void quote(String text, Writer out) throws IOException {
        StringBuilder quoted = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': quoted.append("\\\""); break;
                case '\\': quoted.append("\\\\"); break;
                case '\n': quoted.append("\\n"); break;
                case '\r': quoted.append("\\r"); break;
                case '\t': quoted.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') quoted.append(String.format("\\u%04x", (int) c));
                    else quoted.append(c);
            }
        }
        out.write(quoted.append('"').toString());
    }
}
