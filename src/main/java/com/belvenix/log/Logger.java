package com.belvenix.log;

import org.apache.logging.log4j.LogManager;
import org.slf4j.LoggerFactory;

/**
 * Logs through SLF4J when the system property iscUseSlf4j is "true" (the Spring Boot starter sets
 * it), else through the Log4j 2 API.
 */
public class Logger {

    private final org.slf4j.Logger slf4j;
    private final org.apache.logging.log4j.Logger log4j;

    public Logger(String name) {
        // Chosen once per instance; setting the property later affects only Loggers created after.
        // Exactly one of the two fields is non-null.
        if ("true".equals(System.getProperty("iscUseSlf4j"))) {
            slf4j = LoggerFactory.getLogger(name);
            log4j = null;
        } else {
            slf4j = null;
            log4j = LogManager.getLogger(name);
        }
    }

    public Logger(Class type) {
        this(type.getName());
    }

    public boolean isDebugEnabled() {
        // Every method tests slf4j first and relies on log4j being set whenever slf4j is null.
        return slf4j != null ? slf4j.isDebugEnabled() : log4j.isDebugEnabled();
    }

    public void debug(String message) {
        if (slf4j != null) slf4j.debug(message); else log4j.debug(message);
    }

    public void info(String message) {
        if (slf4j != null) slf4j.info(message); else log4j.info(message);
    }

    public void warn(String message) {
        if (slf4j != null) slf4j.warn(message); else log4j.warn(message);
    }

    /** The argument fills a "{}" in the message, or is logged as the exception if it is one. */
    public void warn(String message, Object argument) {
        if (slf4j != null) slf4j.warn(message, argument); else log4j.warn(message, argument);
    }

    public void error(String message, Throwable t) {
        if (slf4j != null) slf4j.error(message, t); else log4j.error(message, t);
    }
}
