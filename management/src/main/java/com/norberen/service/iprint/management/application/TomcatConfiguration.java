/*
 * Customizes the embedded Tomcat server: Spring Boot applies the customizer bean to the factory
 * before the server starts, giving it a fixed base directory and an extra AJP connector alongside
 * the default one.
 */
package com.norberen.service.iprint.management.application;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatConfiguration {

    private static String tomcatBaseDir = "/var/opt/novell/iprint/management/tomcat";

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> servletContainer() {
        return factory -> {
            if (factory instanceof TomcatServletWebServerFactory) {

                factory.setBaseDirectory(new File(tomcatBaseDir));
                factory.addAdditionalTomcatConnectors(ajpConnector());
            }
        };
    }

    // AJP connector bound to localhost only
    private Connector ajpConnector() {
        Connector ajpConnector = new Connector("AJP/1.3");
        // Requests arriving over AJP are reported with scheme http and as non-secure, and TRACE is
        // refused.
        ajpConnector.setScheme("http");
        ajpConnector.setPort(18093);
        ajpConnector.setSecure(false);
        ajpConnector.setAllowTrace(false);
        ajpConnector.setProperty("address", "localhost");
        // Lets AJP clients connect without presenting a shared secret.
        ajpConnector.setProperty("secretRequired", String.valueOf(false));
        return ajpConnector;
    }
}
