/*
 * Boots the auth service as a Spring Boot application with the banner turned off, scanning every
 * package under the auth root for beans and servlet-annotated classes, then configures logging and
 * logs a ready message.
 */
package com.norberen.service.iprint.auth.application;

import com.norberen.service.iprint.auth.common.config.AppConfigs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;

@ServletComponentScan(basePackages = { "com.norberen.service.iprint.auth.**.*" })
@ComponentScan(basePackages = { "com.norberen.service.iprint.auth.**.*" })
@SpringBootApplication
public class MainApplication {

	protected static Logger logger = LoggerFactory.getLogger(MainApplication.class);

	public static void main(String[] args) {
		setSystemProperties();
		SpringApplication springApp = new SpringApplication(MainApplication.class);
		springApp.setBannerMode(Banner.Mode.OFF);
		springApp.run(args);
		// Logger setup runs only after run returns, that is once the Spring context has started,
		// so earlier startup output uses the default logging setup.
		AppConfigs.configureLogger();
		logger.info("Application started and ready...");
	}

	private static void setSystemProperties() {
	}
}
