package com.belvenix.spring;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

// automatically set some default property values, unless supplied by user in standard properties files
@Configuration
@PropertySource("classpath:/smartclient-defaults.properties")
public class SmartClientSpringBootStarterAutoConfiguration {
}
