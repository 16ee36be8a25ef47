/*
 * Template helper that looks up DataSources by ID through DataSourceManager. Each lookup passes
 * along the request the helper was built with.
 */
package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;

/** $dataSources in a template: $dataSources.get("ID") is that DataSource. */
public class DataSourcesHandler {

    private final DSRequest request;

    public DataSourcesHandler(DSRequest request) {
        this.request = request;
    }

    /**
     * Any exception from the lookup reaches the template caller.
     */
    public DataSource get(String id) throws Exception {
        return DataSourceManager.getDataSource(id, request);
    }
}
