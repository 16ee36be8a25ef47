/*
 * Turns an HTTP request into one DataSource operation map, runs it through DefaultRequestHandler,
 * and writes the BaseResponse back as JSON under a "response" key. A request whose content type
 * mentions json supplies the whole operation in its body. Any other request supplies it as
 * parameters: names starting with an underscore are operation settings, and the rest are record
 * data. The DataSource ID falls back to the path after the servlet mapping, and GET is answered
 * exactly as POST.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DefaultRequestHandler;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.BaseResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One DataSource operation over REST: /isomorphic/RESTHandler/ID with _operationType (fetch by
 * default), _operationId, _startRow, _endRow, _sortBy and the other parameters as the data; or a
 * JSON body {"dataSource":..,"operationType":..,"data":{..}}. Answers {"response":{...}}.
 */
public class RESTHandler extends BaseServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> operation = new HashMap<>();
        String contentType = request.getContentType();
        if (contentType != null && contentType.contains("json")) {
            operation.putAll((Map) JSTranslater.instance().fromJS(new String(request.getInputStream().readAllBytes(), "UTF-8")));
        } else {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                String name = parameter.getKey();
                // Only the first value of a repeated parameter is kept, so "_startRow=0" becomes
                // operation key "startRow" and "name=x" goes into data.
                if (name.startsWith("_")) operation.put(name.substring(1), parameter.getValue()[0]);
                else data.put(name, parameter.getValue()[0]);
            }
            operation.put("data", data);
        }
        // A dataSource named in the JSON body wins over the path, and pathInfo "/orders" yields
        // "orders".
        if (operation.get("dataSource") == null && request.getPathInfo() != null) {
            operation.put("dataSource", request.getPathInfo().substring(1));
        }
        BaseResponse answer = new DefaultRequestHandler().handleRequest(new DSRequest(operation));
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSTranslater.strict().toJS(Map.of("response", answer)));
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }
}
