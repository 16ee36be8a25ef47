/*
 * Copies iscUseSlf4j from the Spring environment into a JVM system property during context
 * initialization, defaulting to "true" when the environment lacks it.
 */
package com.belvenix.spring;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class SmartClientSpringBootSlf4jConfig implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    static {
        System.out.println("SmartClientSpringBootSlf4jConfig loaded at: " + System.currentTimeMillis());
    }

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        System.out.println("In SmartClientSpringBootSlf4jConfig.initialize()");
        // A value already set on the JVM, for example with -D, wins and is left untouched.
        if (System.getProperty("iscUseSlf4j") == null) {
            System.out.println("Setting iscUseSlf4j to " + context.getEnvironment().getProperty("iscUseSlf4j", "true"));
            System.setProperty("iscUseSlf4j", context.getEnvironment().getProperty("iscUseSlf4j", "true"));
        } else {
            System.out.println("NOT setting iscUseSlf4j - it is already set to " + System.getProperty("iscUseSlf4j"));
        }
    }

}
