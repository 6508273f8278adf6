/*
 * Boots the Spring application for the management service, scanning servlet components under the
 * management packages and Spring components across all iprint packages, then configures logging
 * and logs readiness once the context has started.
 */
package com.norberen.service.iprint.management.application;

import com.norberen.service.iprint.common.config.AppConfigs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;

@ServletComponentScan(basePackages={"com.norberen.service.iprint.management.**.*"})
@ComponentScan(basePackages={"com.norberen.service.iprint.**.*"})
@SpringBootApplication
public class MainApplication {

    protected static Logger logger = LoggerFactory.getLogger(MainApplication.class);


    public static void main(String[] args){
        // Set as a system property before run so the embedded server is created with this context
        // path.
        System.setProperty("server.servlet.context-path", "/iprintmanage/api/v1");
        SpringApplication.run(MainApplication.class, args);
        AppConfigs.configureLogger();
        logger.info("Application started and ready...");
    }
}
