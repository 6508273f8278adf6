/*
 * Customizes the embedded Tomcat server by pointing its base and document-root directories at one
 * fixed path and adding an AJP/1.3 connector alongside the default HTTP connector. Spring Boot
 * applies the customizer bean to the Tomcat factory before the server starts.
 */
package com.norberen.service.iprint.auth.application;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatConfiguration {

	private static String tomcatBaseDir = "/var/opt/novell/iprintauth/tomcat";

	@Bean
	public WebServerFactoryCustomizer<TomcatServletWebServerFactory> servletContainer() {
		return factory -> {
			if (factory instanceof TomcatServletWebServerFactory) {
				factory.setBaseDirectory(new File(tomcatBaseDir));
				factory.setDocumentRoot(new File(tomcatBaseDir));
				factory.addAdditionalTomcatConnectors(ajpConnector());
			}
		};
	}

	private Connector ajpConnector() {
		Connector ajpConnector = new Connector("AJP/1.3");
		ajpConnector.setScheme("http");
		ajpConnector.setPort(18091);
		ajpConnector.setSecure(false);
		ajpConnector.setAllowTrace(false);
		// The connector listens only on localhost, port 18091, reports the http scheme, rejects
		// TRACE requests and accepts AJP requests without a shared secret.
		ajpConnector.setProperty("address", "localhost");
		ajpConnector.setProperty("secretRequired", String.valueOf(Boolean.FALSE));
		return ajpConnector;
	}
}
