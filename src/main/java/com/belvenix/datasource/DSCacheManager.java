package com.belvenix.datasource;

import java.util.Map;

/** Holds DataSource instances that may be reused while it lives. */
public interface DSCacheManager {
    /**
     * A DataSource taken from here may already have served earlier requests.
     */
    Map<String, DataSource> getCachedDataSourceInstances();
}
