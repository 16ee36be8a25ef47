/*
 * Records the wall-clock start time at construction, and on stop() logs the request URI with the
 * elapsed milliseconds.
 */
package com.belvenix.servlet;

import com.belvenix.log.Logger;

import jakarta.servlet.http.HttpServletRequest;

/** Logs, at debug level, how long a request took. */
public class RequestTimer {

    private static final Logger log = new Logger(RequestTimer.class);

    private final String uri;
    private final long start = System.currentTimeMillis();

    public RequestTimer(HttpServletRequest request) {
        this.uri = request.getRequestURI();
    }

    public void stop() {
        log.debug("Request " + uri + " took " + (System.currentTimeMillis() - start) + "ms");
    }
}
