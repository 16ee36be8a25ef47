/*
 * Checks each field's role lists against the request's user and marks the fields that fail in the
 * DataSource's annotated config.
 */
package com.belvenix.datasource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

public class DeclarativeSecurity {

    /**
     * Marks canView / canEdit false on each field whose viewRequiresRole / editRequiresRole names
     * no role of the request's user.
     */
    public static void annotateDataSourceFields(DataSource ds, HttpServletRequest request) {
        // Needs the annotated copy made first; without a fields list nothing changes.
        Object fields = ds.getAnnotatedConfig().get("fields");
        if (!(fields instanceof List)) return;
        for (Object field : (List) fields) {
            Map fieldConfig = (Map) field;
            if (!hasRole(request, fieldConfig.get("viewRequiresRole"))) fieldConfig.put("canView", false);
            if (!hasRole(request, fieldConfig.get("editRequiresRole"))) fieldConfig.put("canEdit", false);
        }
    }

    private static boolean hasRole(HttpServletRequest request, Object roles) {
        if (roles == null) return true;
        // A comma list such as "admin, editor" passes if any trimmed role matches; with no
        // request, any listed role fails.
        for (String role : roles.toString().split(",")) {
            if (request != null && request.isUserInRole(role.trim())) return true;
        }
        return false;
    }
}
