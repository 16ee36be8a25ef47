package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/** The servlets' common state: the server config, a logger and the webRoot folder. */
public class BaseServlet extends HttpServlet {

    protected Config config = Config.getGlobal();
    /**
     * getClass() names the subclass, so each servlet logs under its own class name.
     */
    protected Logger log = new Logger(getClass().getName());
    /**
     * Field initializers run in order, so config is set before webRoot reads from it.
     */
    protected String webRoot = config.getPath("webRoot");

    /** Logs the error and, unless the answer has begun, answers 500 with its message. */
    protected void handleError(HttpServletResponse response, Throwable t) {
        log.error("Error handling request", t);
        if (!response.isCommitted()) {
            try {
                // String.valueOf sends "null" when the exception has no message.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(t.getMessage()));
            } catch (IOException e) {
                log.warn("Could not send the error: " + e);
            }
        }
    }
}
