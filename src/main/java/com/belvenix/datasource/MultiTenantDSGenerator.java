package com.belvenix.datasource;

public class MultiTenantDSGenerator {

    /** The tenant that the request acts for, or null. */
    public static String getRequestTenantId(DSRequest request) {
        // A null request means no tenant.
        return request == null ? null : request.getTenantId();
    }
}
