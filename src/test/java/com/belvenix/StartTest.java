/*
 * Starts the app with the HTTP proxy servlet disabled and checks exactly which servlets get
 * registered, by each servlet class's simple name, then checks that the proxy path answers 404.
 */
package com.belvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.spring.Application;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "smartclient.httpproxy-servlet.enabled=false")
class StartTest extends WebTest {

    @Autowired
    ApplicationContext context;

    @Test
    void mapsEachServletThatIsOn() throws Exception {
        Set<String> mapped = new TreeSet<>();
        // The TreeSet drops duplicate names, so the comparison is on the distinct set of servlet
        // classes.
        for (ServletRegistrationBean<?> bean : context.getBeansOfType(ServletRegistrationBean.class).values()) {
            mapped.add(bean.getServlet().getClass().getSimpleName());
        }
        // FeatureExplorerRPC is off unless its property is true; HttpProxy is switched off here.
        assertEquals(Set.of("DispatcherServlet", "IDACall", "RESTHandler", "DataSourceLoader", "ProjectLoaderServlet",
                "ScreenLoaderServlet", "FileDownload"), mapped);
        // With no servlet mapped at this path, the request answers 404.
        assertEquals(404, send(request("/isomorphic/HttpProxy")).statusCode());
    }
}
