package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.js.JSTranslater;
import com.belvenix.servlet.RequestContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the request's "_transaction" ({"operations": [...]}) into DSRequests (operations with a
 * dataSource) and plain RPC requests, and answers them with a JSON array, one response per
 * operation in order, once each has its response.
 */
public class RPCManager {

    private final HttpServletResponse response;
    private final List<Object> requests = new ArrayList<>();
    private final BaseResponse[] responses;
    private boolean customResponse;

    public RPCManager(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws ClientMustResubmitException {
        this.response = response;
        String transaction = request.getParameter("_transaction");
        List operations;
        try {
            // An unparsable value, a non-object top level or a non-list "operations" all end as
            // null and a 400 answer.
            operations = transaction == null ? null : (List) ((Map) JSTranslater.instance().fromJS(transaction)).get("operations");
        } catch (IOException | ClassCastException e) {
            operations = null;
        }
        if (operations == null) {
            // The exception below is thrown whether or not the error could be sent.
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No valid _transaction parameter in the request");
            } catch (IOException ignored) {
                // the client is gone
            }
            throw new ClientMustResubmitException();
        }
        RequestContext context = RequestContext.instance(servlet, request, response);
        for (Object operation : operations) {
            // Every operation must be an object; anything else throws ClassCastException out of
            // the constructor.
            Map map = (Map) operation;
            if (map.get("dataSource") != null) {
                DSRequest dsRequest = new DSRequest(map);
                dsRequest.setContext(context);
                requests.add(dsRequest);
            } else {
                requests.add(map);
            }
        }
        // One slot per request at the same index; null means not yet answered.
        responses = new BaseResponse[requests.size()];
    }

    /** The requests in order: each a DSRequest, or a plain RPC request as the Map the client sent. */
    public List<Object> getRequests() {
        return requests;
    }

    /** The data of the first plain RPC request. */
    public Object getData() {
        for (Object request : requests) {
            if (request instanceof Map) return ((Map) request).get("data");
        }
        return null;
    }

    /** Answers the first request that has no response yet. */
    public void send(RPCResponse rpcResponse) throws IOException {
        int index = Arrays.asList(responses).indexOf(null);
        // When every request already has its response nothing happens.
        if (index >= 0) send(requests.get(index), rpcResponse);
    }

    public void send(Object request, BaseResponse rpcResponse) throws IOException {
        for (int i = 0; i < requests.size(); i++) {
            // Matched by identity, so an equal but different Map does not match.
            if (requests.get(i) == request) responses[i] = rpcResponse;
        }
        // Nothing is written until every slot is filled: with three requests, only the third
        // answer sends the array.
        if (!customResponse && !Arrays.asList(responses).contains(null)) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSTranslater.strict().toJS(responses));
            response.flushBuffer();
        }
    }

    /** The caller writes the HTTP answer itself; nothing is sent from here. */
    public void doCustomResponse() {
        customResponse = true;
    }

    /** A name="value" pair for a header such as Content-Disposition. */
    public String encodeParameter(String name, String value) {
        // Backslashes are escaped before quotes so the quote escapes are not doubled: a"b gives
        // name="a\"b".
        return name + "=\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
