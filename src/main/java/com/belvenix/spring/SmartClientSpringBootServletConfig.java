/*
 * Registers the com.belvenix.servlet servlets with Spring Boot's embedded servlet container. Each
 * is wrapped in a ServletRegistrationBean at fixed URL patterns under /isomorphic, and the
 * file-download servlet also gets one under /docs. Each registration can be switched off with its
 * smartclient.*-servlet.enabled property. FeatureExplorerRPC is off by default, and every other
 * registration is on unless that property is set to something other than "true". Every bean method
 * depends on the bean named SmartClientSpringBootServletContextInitializer, so Spring creates that
 * bean before any of these registrations.
 */
package com.belvenix.spring;

import com.belvenix.log.Logger;
import com.belvenix.servlet.DataSourceLoader;
import com.belvenix.servlet.FeatureExplorerRPC;
import com.belvenix.servlet.FileDownload;
import com.belvenix.servlet.HttpProxyServlet;
import com.belvenix.servlet.IDACall;
import com.belvenix.servlet.ProjectLoaderServlet;
import com.belvenix.servlet.RESTHandler;
import com.belvenix.servlet.ScreenLoaderServlet;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class SmartClientSpringBootServletConfig {

    {
        // Instance initializer that runs each time Spring instantiates this configuration class,
        // printing the load time to stdout without using the logger.
        System.out.println("SmartClientSpringBootServletConfig loaded at: "+System.currentTimeMillis());
    }

    /**
     * Stays null until the first log call creates it; every bean method below shares it.
     */
    private Logger log;

    /**
     * When a bean named CustomIDACallServlet exists, this registration is skipped so the custom
     * bean takes the path instead. A missing property counts as enabled.
     */
    @Bean
    @ConditionalOnMissingBean(name = "CustomIDACallServlet")
    @ConditionalOnProperty(name = "smartclient.idacall-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<IDACall> IDACallServlet() {
        log("Mapping an instance of IDACall to '/isomorphic/IDACall'");
        return new ServletRegistrationBean<IDACall>(new IDACall(), "/isomorphic/IDACall/*");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomRESTHandlerServlet")
    @ConditionalOnProperty(name = "smartclient.resthandler-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<RESTHandler> RESTHandlerServlet() {
        log("Mapping an instance of RESTHandler to '/isomorphic/RESTHandler'");
        return new ServletRegistrationBean<RESTHandler>(new RESTHandler(), "/isomorphic/RESTHandler/*");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomDataSourceLoaderServlet")
    @ConditionalOnProperty(name = "smartclient.datasourceloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<DataSourceLoader> DataSourceLoaderServlet() {
        log("Mapping an instance of DataSourceLoader to '/isomorphic/DataSourceLoader'");
        System.out.println("Mapping an instance of DataSourceLoader to '/isomorphic/DataSourceLoader'");
        // With no wildcard, only the exact path /isomorphic/DataSourceLoader matches, so a request
        // to /isomorphic/DataSourceLoader/x does not reach this servlet.
        return new ServletRegistrationBean<DataSourceLoader>(new DataSourceLoader(), "/isomorphic/DataSourceLoader");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomProjectLoaderServlet")
    @ConditionalOnProperty(name = "smartclient.projectloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<ProjectLoaderServlet> ProjectLoaderServlet() {
        log("Mapping an instance of ProjectLoader to '/isomorphic/ProjectLoader'");
        // An exact, case-sensitive mapping: only /isomorphic/projectLoader with a lowercase p is
        // served.
        return new ServletRegistrationBean<ProjectLoaderServlet>(new ProjectLoaderServlet(), "/isomorphic/projectLoader");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomScreenLoaderServlet")
    @ConditionalOnProperty(name = "smartclient.screenloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<ScreenLoaderServlet> ScreenLoaderServlet() {
        log("Mapping an instance of ScreenLoader to '/isomorphic/ScreenLoader'");
        // An exact, case-sensitive mapping of /isomorphic/screenLoader.
        return new ServletRegistrationBean<ScreenLoaderServlet>(new ScreenLoaderServlet(), "/isomorphic/screenLoader");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomHttpProxyServlet")
    @ConditionalOnProperty(name = "smartclient.httpproxy-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<HttpProxyServlet> HttpProxyServlet() {
        log("Mapping an instance of HttpProxyServlet to '/isomorphic/HttpProxy'");
        // The wildcard sends every subpath under /isomorphic/HttpProxy to the proxy servlet.
        return new ServletRegistrationBean<HttpProxyServlet>(new HttpProxyServlet(), "/isomorphic/HttpProxy/*");
    }

    @Bean
    @ConditionalOnMissingBean(name = "CustomFileDownloadServlet")
    @ConditionalOnProperty(name = "smartclient.filedownload-servlet.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<FileDownload> FileDownloadServlet() {
        log("Mapping an instance of FileDownload to '/isomorphic/skins', etc");
        // Built with the no-argument constructor and setters because several URL patterns are
        // needed. A single FileDownload instance serves all seven prefixes.
        ServletRegistrationBean<FileDownload> registration = new ServletRegistrationBean<FileDownload>();
        registration.setServlet(new FileDownload());
        registration.setUrlMappings(Arrays.asList("/isomorphic/skins/*", "/isomorphic/locales/*", "/isomorphic/system/helpers/fonts/*", "/isomorphic/system/reference/skin/*",
                                          "/isomorphic/system/reference/exampleImages/*", "/isomorphic/system/reference/inlineExamples/*", "/docs/images/*"));
        return registration;
    }

    private void log(String message) {
        // Creates the Logger on first use, named after the runtime class, and reuses it for every
        // later message.
        if (log == null) {
            log = new Logger(getClass().getName());
        }
        log.info(message);
    }

    @Bean
    @ConditionalOnProperty(name = "smartclient.featureexplorerrpc-servlet.enabled", havingValue = "true", matchIfMissing = false)
    @DependsOn("SmartClientSpringBootServletContextInitializer")
    public ServletRegistrationBean<FeatureExplorerRPC> FeatureExplorerRPCServlet() {
        log("Mapping an instance of FeatureExplorerRPC to '/isomorphic/FeatureExplorerRPC/*'");
        System.out.println("Mapping an instance of FeatureExplorerRPC to '/isomorphic/FeatureExplorerRPC/*'");
        return new ServletRegistrationBean<FeatureExplorerRPC>(new FeatureExplorerRPC(), "/isomorphic/FeatureExplorerRPC/*");
    }
}
