/*
 * Runs one HTTP request's operations: RPCManager parses them, a shared DSTransaction executes the
 * DSRequests together, then each request is answered in the original order.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Runs the DataSource operations of a request's transaction as one queue (DSTransaction) and
 * answers each, in order, with its queueStatus.
 */
public class IDACall extends BaseServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RPCManager rpc;
        try {
            rpc = new RPCManager(this, request, response);
        } catch (ClientMustResubmitException e) {
            // RPCManager has already answered 400, so nothing more is written.
            return;
        }
        DSTransaction transaction = new DSTransaction();
        try {
            for (Object rpcRequest : rpc.getRequests()) {
                if (rpcRequest instanceof DSRequest) {
                    ((DSRequest) rpcRequest).setDSTransaction(transaction);
                    transaction.registerRequest((DSRequest) rpcRequest);
                }
            }
            transaction.initiateRequestProcessing();
            transaction.processQueue();
            transaction.complete();
            for (Object rpcRequest : rpc.getRequests()) {
                if (rpcRequest instanceof DSRequest) {
                    // RPCManager writes the JSON array only once the last request has a response,
                    // so each one must be sent.
                    rpc.send(rpcRequest, transaction.getResponse((DSRequest) rpcRequest));
                } else {
                    DSResponse answer = new DSResponse();
                    answer.setStatus(-1);
                    // Non-DataSource requests still get a -1 answer, or the array would never be
                    // complete and nothing would be sent.
                    answer.setData("IDACall runs DataSource operations only; this request names no dataSource");
                    rpc.send(rpcRequest, answer);
                }
            }
        } catch (Exception e) {
            handleError(response, e);
        } finally {
            // Runs on success and failure alike, freeing everything the queue holds.
            transaction.freeAllResources();
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }
}
