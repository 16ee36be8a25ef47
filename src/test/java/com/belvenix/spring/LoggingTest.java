/*
 * Boots the app while capturing standard output, then logs one message under a com.belvenix logger
 * and one under another package, to check the line pattern and the level split between them.
 */
package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.log.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The started app logs through SLF4J under log4j2.isc.config.xml. */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = Application.class)
class LoggingTest {

    @Test
    void theStartedAppLogsInTheIscPattern(CapturedOutput output) {
        // The starter's ApplicationContextInitializer picks the Logger's backend.
        assertEquals("true", System.getProperty("iscUseSlf4j"));
        new Logger("com.belvenix.Shown").info("com.belvenix at INFO");
        new Logger("org.example.Hidden").info("others at WARN");
        // (?s) lets .* span lines; the expected line shows only the last segment of the logger
        // name, Shown, not the full name.
        assertTrue(output.getOut().matches("(?s).*\n=== [-0-9]+ [0-9:.]+ \\[main\\] INFO  Shown - com.belvenix at INFO\n.*"),
                output.getOut());
        assertFalse(output.getOut().contains("others at WARN"));
    }
}
