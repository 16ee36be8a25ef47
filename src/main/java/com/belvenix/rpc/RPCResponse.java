package com.belvenix.rpc;

/** The answer to a plain RPC request. */
public class RPCResponse extends BaseResponse {

    public RPCResponse(Object data) {
        // Status stays at the inherited 0; data may be null.
        setData(data);
    }
}
