package com.belvenix.util;

import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/** Static helpers; an instance is put in the Velocity context as $util. */
public class DataTools {

    public static String escapeHTML(String text) {
        // Null passes through as null.
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }

    /** "en", "en_US" or "en-US" as a Locale; null for a name of another form. */
    public static Locale deriveLocaleFromName(String name) {
        // Accepts a 2 or 3 letter language with an optional 2-letter region or 3-digit area, such
        // as "es_419". Underscores become hyphens for the language tag.
        if (name == null || !name.matches("[a-zA-Z]{2,3}([_-][a-zA-Z]{2}|[_-][0-9]{3})?")) return null;
        return Locale.forLanguageTag(name.replace('_', '-'));
    }

    public static String prettyPrint(Object object) {
        return JSTranslater.instance().enablePrettyPrinting(true).toJS(object);
    }

    public static String fileContentsAsString(ISCFile file, String charset) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file.getCanonicalPath())), Charset.forName(charset));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static List<String> commaSeparatedStringToList(String text) {
        List<String> list = new ArrayList<>();
        // Parts are trimmed and blank ones dropped, so " a, ,b " gives [a, b]. A null text throws.
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) list.add(part.trim());
        }
        return list;
    }

    public static Map buildMap(String key, Object value) {
        Map map = new LinkedHashMap();
        map.put(key, value);
        return map;
    }

    /** Copies into target each entry of source whose key target does not hold; returns target. */
    public static Map cascadeMaps(Map source, Map target) {
        for (Object key : source.keySet()) {
            // A key that target holds with a null value is kept, not overwritten.
            if (!target.containsKey(key)) target.put(key, source.get(key));
        }
        return target;
    }

    /** Puts value under key, joined into one list with what the key already holds. */
    public static void putCombinedList(Map map, String key, Object value) {
        Object existing = map.get(key);
        // A key holding null counts as absent, so the value is stored as is, not wrapped in a
        // list.
        if (existing == null) {
            map.put(key, value);
            return;
        }
        List combined = new ArrayList();
        for (Object part : new Object[] {existing, value}) {
            // Collections are flattened one level: existing [a, b] with value c gives [a, b, c].
            if (part instanceof Collection) combined.addAll((Collection) part); else combined.add(part);
        }
        map.put(key, combined);
    }
}
