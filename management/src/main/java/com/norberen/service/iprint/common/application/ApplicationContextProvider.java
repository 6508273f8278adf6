/*
 * Keeps the Spring ApplicationContext in a static field so that code outside injection can reach
 * it through applicationContext(). Spring supplies the context through setApplicationContext, and
 * postInit stores the bean itself as the static instance.
 */
package com.norberen.service.iprint.common.application;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationContextProvider implements ApplicationContextAware {

	private static ApplicationContext context;
	private static ApplicationContextProvider instance;

	@PostConstruct
	public void postInit() throws Exception
	{
		instance = this;
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * Works only after postInit has run; before that instance is null and this call throws a
	 * NullPointerException.
	 */
	public static ApplicationContext applicationContext()
	{
		return instance.getApplicationContext();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		ApplicationContextProvider.context = applicationContext;
	}
}
