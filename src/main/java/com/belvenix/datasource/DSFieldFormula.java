package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites SQL-style function calls in a field formula from a caller-supplied map, and detects
 * whether a formula calls a date/time function. Text inside single- or double-quoted literals is
 * never matched or rewritten.
 */
public class DSFieldFormula {

    private static Logger log = new Logger(DSFieldFormula.class);


    /**
     * Names matched by timeZoneSensitivePattern below. Matching is case-insensitive, so "NOW(" and
     * "Year (" also count.
     */
    private static final List<String> timeZoneSensitiveFunctions = new ArrayList<String>() {{
        add("now");
        add("year");
        add("month");
        add("day");
        add("hour");
        add("minute");
    }};

    /**
     * Matches a listed name as a whole word followed by optional whitespace and "(". For example,
     * "year(x)" and "now ()" match, but "anniversary(" and a bare "now" do not.
     */
    private static final Pattern timeZoneSensitivePattern = getPattern("\\b(?:("+ String.join("|",timeZoneSensitiveFunctions)+"))\\s*\\(");

    /**
     * Built on first use and shared by every caller. Keys are the exact pattern strings, so equal
     * replacement maps reuse one compiled Pattern. It is a plain HashMap with no locking.
     */
    private static Map<String, Pattern> patternCache;


    /**
     * Makes every replacement for a function that takes arguments end with an opening parenthesis.
     * The matched text includes the "(", so the replacement has to supply it. For example, {"now":
     * "SYSDATE"} becomes {"now": "SYSDATE("}. Keys ending in "()" are left as they are, because
     * their match already consumed the empty argument list. Null is accepted and ignored. The map
     * is changed in place.
     */
    private static void validateReplacementsMap(Map<String, String> replacements){
        if(replacements != null) {
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                if(e.getKey().trim().endsWith("()")) continue;
                String value = e.getValue().trim();
                if(!value.contains("(")){
                    // Replaces the value for a key that already exists, so the map's structure
                    // does not change during iteration.
                    replacements.put(e.getKey(), value  + "(");
                }
            }
        }
    }


    /**
     * Compiles every pattern case-insensitively, so formula function names match whatever their
     * case.
     */
    private static Pattern getPattern(String patternString){
        if(patternCache == null) {
            patternCache = new HashMap<>();
        }

        Pattern pattern = patternCache.get(patternString);
        if(pattern == null){
            // Compiled only on a cache miss. Repeated createPattern calls with the same map reuse
            // this Pattern.
            pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
            patternCache.put(patternString, pattern);
        }
        return pattern;
    }


    //we break it down into 2 patterns, 1 for functions with no args and 1 for functions with args.
    // This is
    //  1. So that replacement works correctly without needling to account for braces
    //  2. So that if the whole formula is just 'now' without the paranthesis, it leaves it as is.
    public static Pattern createPattern(Map<String, String> replacements){

        // Runs first so the values used for substitution already end in "(" where the pattern
        // leaves the parenthesis in the match.
        validateReplacementsMap(replacements);

        String no_arg_functions = "";
        String functions = "";
        // Keys ending in "()" go into the no-argument alternation, and all other keys go into the
        // with-arguments alternation. Each name is quoted, so regex metacharacters in a key match
        // literally.
        for (String f : replacements.keySet()) {
            if(f.endsWith("()")){
                no_arg_functions +=  (no_arg_functions.isEmpty()? "" : "|") + Pattern.quote(f.substring(0,f.indexOf("(")).trim());
            } else {
                // A key such as "year(" is cut back to "year". A key without "(" is used as it is.
                functions += (functions.isEmpty()? "" : "|") + Pattern.quote(f.contains("(") ? f.substring(0,f.indexOf("(")).trim() : f);
            }
        }


        // Alternatives are joined with "|" only when both lists are non-empty. For keys {"now()",
        // "year"}, the result is \b(?:(now)\s*\(\s*\))|\b(?:(year))\s*\(. Here group 1 is a
        // no-argument name and group 2 a with-arguments name. When only one kind exists, its names
        // are in group 1. An empty map gives an empty pattern, which processFormula treats as "no
        // match".
        String patternString = (no_arg_functions.trim().isEmpty()? "" : "\\b(?:(" + no_arg_functions +")\\s*\\(\\s*\\))") +
                               (functions.trim().isEmpty()? "" : (no_arg_functions.trim().isEmpty()? "" : "|") + "\\b(?:(" + functions  + "))\\s*\\("); //case-insensitive
        return getPattern(patternString);
    }


    //  transform formula by replacing the given dml functions with those specified in replacements.
    //
    //  If all that's desired is to verify if the formula has a function specified in the pattern, use isFormulaTimeZoneSensitive method below.
    public static String transformFormula(String formula, Pattern pattern, Map<String, String> replacements){

        // Null means nothing was rewritten. This covers a null or empty formula, a null or empty
        // pattern or map, or no match outside quotes. Callers must keep the original formula in
        // that case.
        Result res = processFormula(formula, pattern, replacements, false);
        return res != null? res.transformedFormula : null;
    }



    /**
     * Result of one pass over a formula. transformedFormula is null for a check-only pass.
     */
    private static class Result {
        String transformedFormula;
        boolean matches;
        Result(String t, boolean m) {
            transformedFormula = t;
            matches = m;
        }
    }


    /**
     * Copies the formula into a new string, skipping quoted literals unchanged and applying the
     * pattern only to the text between them. With justCheck, it returns at the first match and
     * needs no replacements map.
     */
    private static Result processFormula(String formula, Pattern pattern, Map<String, String> replacements, boolean justCheck) {
        if (formula == null || formula.isEmpty()) return null;
        if (pattern == null || pattern.pattern().isEmpty()) return null;
        if ((replacements == null || replacements.isEmpty()) && !justCheck) return null;

        Matcher m0 = pattern.matcher(formula);
        // Quick exit when the pattern does not occur anywhere, even inside quotes. A match found
        // here may still fall inside a literal, so the scan below decides the result.
        if (!m0.find()) return null;

        StringBuilder out = new StringBuilder(formula.length() + 16);
        int n = formula.length();
        int i = 0;
        boolean transformed = false;

        while (i < n) {
            char c = formula.charAt(i);

            // Handle SQL-style string literal: '...' with '' escape
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    char cj = formula.charAt(j);
                    if (cj == '\'') {
                        // A doubled quote inside a literal is an escaped quote, not the end. For
                        // example, 'it''s now()' stays one literal and is not rewritten.
                        if (j + 1 < n && formula.charAt(j + 1) == '\'') {
                            // escaped single quote -> skip both
                            j += 2;
                            continue;
                        } else {
                            j += 1; // consume closing '
                            break;
                        }
                    }
                    j += 1;
                }
                // Must exist (even if unterminated). If unterminated, consume to end.
                out.append(formula, i, Math.min(j, n));
                i = Math.min(j, n);
                continue;
            }

            // Handle double-quoted string: "..." with "" escape, treated as a literal (never transform inside).
            if (c == '"') {
                int j = i + 1;
                while (j < n) {
                    char cj = formula.charAt(j);
                    if (cj == '"') {
                        if (j + 1 < n && formula.charAt(j + 1) == '"') { // escaped "
                            j += 2;
                            continue;
                        } else {
                            j += 1; // consume closing "
                            break;
                        }
                    }
                    j += 1;
                }
                out.append(formula, i, Math.min(j, n));
                i = Math.min(j, n);
                continue;
            }

            // Normal region until next string start
            int nextQuote = indexOfEither(formula, i, '\'', '"');
            int end = (nextQuote == -1) ? n : nextQuote;

            if (end > i) {
                CharSequence slice = formula.subSequence(i, end);
                Matcher m = pattern.matcher(slice);

                int last = 0;
                while (m.find()) {
                    if(justCheck){
                        // The first match outside quotes is enough for a check, so the rest of the
                        // formula is not scanned.
                        return new Result(null, true);
                    }

                    transformed = true;
                    // append untouched piece before match
                    out.append(slice, last, m.start());

                    String rep = null;
                    if (m.group(1) != null) {
                        // Lookup lowercases the matched name, so replacement keys must be
                        // lowercase to be found.
                        String name = m.group(1).trim().toLowerCase();
                        rep = replacements.get(name);
                        // A function without arguments is keyed with its "()", one with arguments
                        // may be keyed with its "(".
                        if (rep == null) rep = replacements.get(name + "()");
                        if (rep == null) rep = replacements.get(name + "(");
                    } else if (m.group(2) != null) {
                        String func = m.group(2);
                        // strip "(" or "()" robustly
                        int p = func.indexOf("(");
                        // p > 0 leaves a name that starts with "(" unchanged.
                        if (p > 0) func = func.substring(0, p);
                        rep = replacements.get(func.trim().toLowerCase());
                        if (rep == null) rep = replacements.get(func.trim().toLowerCase() + "(");
                    }

                    // When no replacement is found, the matched text is copied back as it is, so
                    // unknown names pass through unchanged.
                    if (rep == null) rep = m.group(); // fallback
                    out.append(rep);

                    last = m.end();
                }

                // tail of slice
                out.append(slice, last, slice.length());
            }

            // Hands the quote, if any, to the literal handling at the top of the loop on the next
            // pass.
            i = end; // could be at ' or " or EOF
        }

        // Null also covers a formula whose only matches were inside quotes.
        if(!transformed){
            return null;
        }
        return new Result(out.toString(), true);
    }

    /**
     * Returns the first index at or after "from" of either character, or -1 if neither occurs.
     */
    private static int indexOfEither(String s, int from, char a, char b) {
        int ia = s.indexOf(a, from);
        int ib = s.indexOf(b, from);
        if (ia == -1) return ib;
        if (ib == -1) return ia;
        return Math.min(ia, ib);
    }




    //Returns a flag indicating whether the given field's formula is sensitive to the time zone. i.e if it uses functions like 'now',
    // 'year' etc. that use the user's browser local time instead of the server time.
    public static boolean isFormulaTimeZoneSensitive(DSField field){
        if(field != null) {
            // A field with no "formula" value gives null here and so counts as not sensitive. The
            // null replacements map is allowed because this is a check-only pass.
            Result res = processFormula(field.getString("formula"), timeZoneSensitivePattern, null, true);
            return res != null && res.matches;
        }
        return false;
    }

}
