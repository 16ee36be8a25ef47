package com.belvenix.datasource;

import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.BaseResponse;

/** Runs one request of a queue and answers it. */
public interface BaseRequestHandler<T extends BaseRequest> {
    /**
     * T limits a handler to one request type.
     */
    BaseResponse handleRequest(T request);
}
