package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.servlet.ServletTools;

import jakarta.servlet.ServletContext;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Configuration;

/**
 * Readies the framework before its servlets start: the server config, the Spring Boot flag, and
 * whether the isc_userSkin DataSource that the skin tools use is available. Every servlet bean
 * depends on this bean by its name.
 */
@Configuration("SmartClientSpringBootServletContextInitializer")
public class SmartClientSpringBootServletContextInitializer implements ServletContextInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        // The global config is fetched before the flag is set and before the DataSource lookup
        // below.
        Config.getGlobal();
        Config.setSpringBootApp(true);
        try {
            // Any failure to load the DataSource counts as unavailable, so startup goes on and
            // hasUserSkinDS is never left null.
            ServletTools.hasUserSkinDS = DataSourceManager.getDataSource("isc_userSkin") != null;
        } catch (Exception e) {
            ServletTools.hasUserSkinDS = false;
        }
    }
}
