/*
 * Registers the AppConfigs singleton from getInstance() as a Spring bean, so injected and static
 * callers share one object.
 */
package com.norberen.service.iprint.auth.common;

import com.norberen.service.iprint.auth.common.config.AppConfigs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanConfigs {
	@Bean
	public AppConfigs appConfigs() {
		return AppConfigs.getInstance(); 
	}
}
