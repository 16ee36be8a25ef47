package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class LoggingTest {

    @Test
    void loadsTheIscConfigAndLogsThroughTheChosenBackend() {
        new SmartClientSpringBootLog4jConfig().init();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        assertEquals("isc", context.getConfiguration().getName());

        List<String> callers = new ArrayList<>();
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                callers.add(event.getLoggerFqcn());
            }
        };
        capture.start();
        context.getConfiguration().getRootLogger().addAppender(capture, Level.ALL, null);
        context.updateLoggers();

        System.setProperty("iscUseSlf4j", "true");
        new Logger("slf4j").warn("through SLF4J");
        System.setProperty("iscUseSlf4j", "false");
        new Logger("log4j").warn("through the Log4j API");
        assertEquals(List.of("org.apache.logging.slf4j.Log4jLogger", "org.apache.logging.log4j.spi.AbstractLogger"), callers);
    }
}
