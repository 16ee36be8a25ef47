/*
 * Runs a request as a DSRequest and turns any exception into a failed response instead of letting
 * it escape.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;

/** Executes a DSRequest; an exception becomes a response with status -1 and its message. */
public class DefaultRequestHandler implements BaseRequestHandler<BaseRequest> {

    private static final Logger log = new Logger(DefaultRequestHandler.class);

    @Override
    public BaseResponse handleRequest(BaseRequest request) {
        try {
            // A request that is not a DSRequest fails the cast and is answered like any other
            // failure.
            return ((DSRequest) request).execute();
        } catch (Exception e) {
            log.warn("Request failed", e);
            DSResponse response = new DSResponse();
            response.setStatus(-1);
            // An exception without a message sends its toString instead.
            response.setData(e.getMessage() != null ? e.getMessage() : e.toString());
            return response;
        }
    }
}
