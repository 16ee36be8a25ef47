package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSTransaction;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;

/** Evaluates the Velocity templates of operation bindings. */
public class Velocity {

    /**
     * One engine, initialised once when the class loads, serves every evaluation.
     */
    private static final VelocityEngine engine = new VelocityEngine();
    static {
        engine.init();
    }

    /**
     * The context of a request's templates: responseData, the transaction's template context
     * (currentDate, transactionDate), criteria, values and dsRequest.
     */
    public static Map getStandardContextMap(DSRequest request) {
        Map context = new HashMap();
        DSTransaction transaction = request.getDSTransaction();
        // The template context goes in first, so the four entries put after it win on a name
        // clash. Without a transaction, responseData still exists and answers null.
        if (transaction != null) context.putAll(transaction.getTemplateContext());
        context.put("responseData", new ResponseData(transaction));
        context.put("criteria", request.getCriteria());
        context.put("values", request.getValues());
        context.put("dsRequest", request);
        return context;
    }

    /**
     * Puts as masterId the value of the field that fieldName's foreignKey ("ds.field") points to,
     * in the last earlier response on that DataSource; without one, masterId is removed.
     */
    public static void setMasterIdHandler(Map context, DSRequest request, String fieldName) throws Exception {
        // Removed up front so a masterId from an earlier call never survives when no field
        // matches.
        context.remove("masterId");
        DSTransaction transaction = request.getDSTransaction();
        if (transaction == null || fieldName == null || request.getDataSource() == null) return;
        Object fields = request.getDataSource().getConfig().get("fields");
        // A missing or non-List fields entry means no field matches and masterId stays absent.
        for (Object field : fields instanceof List ? (List) fields : List.of()) {
            Map config = (Map) field;
            Object foreignKey = config.get("foreignKey");
            if (fieldName.equals(config.get("name")) && foreignKey != null && foreignKey.toString().contains(".")) {
                // Limit 2 splits at the first dot only: "order.line.id" gives "order" and
                // "line.id".
                String[] target = foreignKey.toString().split("\\.", 2);
                Object master = new ResponseData(transaction).last(target[0], null);
                // If several fields share the name, the last match wins; a non-Map response leaves
                // masterId absent.
                if (master instanceof Map) context.put("masterId", ((Map) master).get(target[1]));
            }
        }
    }

    /**
     * Evaluates the template in the context. When asObject is set and the template is a single
     * reference ("$a.b" or "${a.b}"), the referenced object itself is returned, not its text.
     */
    public static Object evaluate(String template, Map context, String name, Object defaultValue,
                                  boolean logErrors, boolean asObject) {
        // Evaluated over a copy, so a #set in a template, $__result included, never writes into
        // the caller's map.
        VelocityContext velocityContext = new VelocityContext(new HashMap(context));
        String reference = template.trim();
        // Exactly one "$", at the start, and no directive: "$a.b" qualifies, "$a - $b" and "$a
        // #if" do not.
        if (asObject && reference.startsWith("$") && reference.lastIndexOf('$') == 0 && !reference.contains("#")) {
            try {
                engine.evaluate(velocityContext, new StringWriter(), name,
                        "#set($__result = " + reference.replaceFirst("^\\$!?\\{(.*)}$", "\\$$1") + ")");
                Object result = velocityContext.get("__result");
                // defaultValue applies only here; the text path returns whatever the template
                // renders.
                return result != null ? result : defaultValue;
            } catch (ParseErrorException e) {
                // not a single reference after all: evaluated as text below
            }
        }
        StringWriter writer = new StringWriter();
        engine.evaluate(velocityContext, writer, name, template);
        return writer.toString();
    }

    /** $responseData: the data of an earlier response in the queue. */
    public static class ResponseData {

        private final DSTransaction transaction;

        ResponseData(DSTransaction transaction) {
            this.transaction = transaction;
        }

        public Object first(String dataSource, String operationType) {
            return single(transaction == null ? null : transaction.findResponseData("first", dataSource, operationType));
        }

        public Object last(String dataSource, String operationType) {
            return single(transaction == null ? null : transaction.findResponseData("last", dataSource, operationType));
        }

        /** A list of one record stands for that record. */
        private static Object single(Object data) {
            // Only a one-element List is unwrapped; empty and longer lists, and null, pass
            // through.
            return data instanceof List && ((List) data).size() == 1 ? ((List) data).get(0) : data;
        }
    }
}
