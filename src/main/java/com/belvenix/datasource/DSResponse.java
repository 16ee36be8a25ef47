package com.belvenix.datasource;

import com.belvenix.rpc.BaseResponse;

import java.util.List;
import java.util.Map;

public class DSResponse extends BaseResponse {

    /** The data if it is one record, or the first record of a list; else null. */
    public Map getDataMap() {
        Object data = getData();
        // An empty list gives null, as does a first element that is not a Map.
        if (data instanceof List) data = ((List) data).isEmpty() ? null : ((List) data).get(0);
        return data instanceof Map ? (Map) data : null;
    }

    public void setStartRow(long startRow) {
        put("startRow", startRow);
    }

    public void setEndRow(long endRow) {
        put("endRow", endRow);
    }

    public void setTotalRows(long totalRows) {
        put("totalRows", totalRows);
    }
}
