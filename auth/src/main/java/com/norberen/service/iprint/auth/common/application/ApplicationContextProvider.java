/*
 * Gives static code access to the Spring ApplicationContext. Spring passes the context to
 * setApplicationContext, which stores it in a static field, and postInit records this bean so the
 * static applicationContext() can reach it.
 */
package com.norberen.service.iprint.auth.common.application;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * Provides static access to the Spring {@link ApplicationContext}
 *
 */
@Configuration
public class ApplicationContextProvider implements ApplicationContextAware {
	private static ApplicationContext context;
	private static ApplicationContextProvider instance;

	@PostConstruct
	public void postInit() throws Exception {
		instance = this;
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	public static ApplicationContext applicationContext() {
		// Works only after Spring has run postInit on this bean; before that, instance is null.
		return instance.getApplicationContext();
	}

	@Override
	public void setApplicationContext(ApplicationContext ac) throws BeansException {
		context = ac;
	}
}
