package com.belvenix.rpc;

import java.util.LinkedHashMap;

/** A response: its status, data and other properties are the entries sent to the client. */
public class BaseResponse extends LinkedHashMap<String, Object> {

    public BaseResponse() {
        // Put first so status leads the output, LinkedHashMap keeping insertion order, and
        // getStatus always has a value to unbox.
        put("status", 0);
    }

    public int getStatus() {
        return ((Number) get("status")).intValue();
    }

    public void setStatus(int status) {
        put("status", status);
    }

    public Object getData() {
        return get("data");
    }

    public void setData(Object data) {
        put("data", data);
    }

    public void setProperty(String name, Object value) {
        put(name, value);
    }
}
