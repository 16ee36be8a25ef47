package com.belvenix.spring;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;

import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SmartClientSpringBootLog4jConfig  {

    /** Runs once when the app starts. */
    @PostConstruct
    public void init() {
        System.out.println("In SmartClientSpringBootLog4jConfig.init()");
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("log4j2.isc.config.xml");
            if (is != null) {
                ConfigurationSource source = new ConfigurationSource(is);
                // Replaces the configuration of the context that Spring Boot has already started;
                // the stream stays open after this call.
                Configurator.reconfigure(ConfigurationFactory.getInstance().getConfiguration(null, source));
                System.out.println("SmartClient Log4j config loaded");
            } else {
                System.out.println("SmartClient Log4j config NOT found on classloader");
            }
        } catch (Exception e) {
            // Load errors are printed, not rethrown, so startup continues with the existing
            // logging setup.
            e.printStackTrace();
        }
    }
}
