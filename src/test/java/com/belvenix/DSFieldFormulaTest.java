/*
 * Unit tests for DSFieldFormula's rewriting of function calls and its time-zone check; they need
 * no server.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSFieldFormula;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DSFieldFormulaTest {

    @Test
    void rewritesFunctionCallsOutsideQuotes() {
        Map<String, String> replacements = new HashMap<>(Map.of("now()", "CURRENT_TIMESTAMP", "year", "EXTRACT_YEAR"));
        Pattern pattern = DSFieldFormula.createPattern(replacements);
        // Matching ignores case and any whitespace before the parenthesis. YEAR( and year( both
        // become EXTRACT_YEAR(, and now ( ) becomes CURRENT_TIMESTAMP while the space after year(
        // stays. Text inside single or double quotes is left untouched.
        assertEquals("EXTRACT_YEAR(orderDate) - EXTRACT_YEAR( CURRENT_TIMESTAMP) || 'now() year(x)' || \"year(y)\"",
                DSFieldFormula.transformFormula("YEAR(orderDate) - year( now ( )) || 'now() year(x)' || \"year(y)\"",
                        pattern, replacements));
        // yearly(x) only begins with a key and is not itself a known function, so the whole result
        // is null even though the quoted now() would match.
        assertNull(DSFieldFormula.transformFormula("'now()' || yearly(x)", pattern, replacements));
        // A key may already end in the opening parenthesis; it is still matched and replaced as a
        // call.
        Map<String, String> keyedWithParenthesis = new HashMap<>(Map.of("day(", "DAY_OF"));
        assertEquals("DAY_OF(d) + 1", DSFieldFormula.transformFormula("day(d) + 1",
                DSFieldFormula.createPattern(keyedWithParenthesis), keyedWithParenthesis));
    }

    @Test
    void findsTimeZoneSensitiveFormulas() {
        // Month (d) counts as time-zone sensitive despite its case and space. anniversary(d) and a
        // quoted now() do not count, and neither does a field with no formula.
        assertTrue(DSFieldFormula.isFormulaTimeZoneSensitive(new DSField(Map.of("formula", "price * Month (d)"))));
        assertFalse(DSFieldFormula.isFormulaTimeZoneSensitive(new DSField(Map.of("formula", "'now()' || anniversary(d)"))));
        assertFalse(DSFieldFormula.isFormulaTimeZoneSensitive(new DSField(Map.of("name", "plain"))));
    }
}
